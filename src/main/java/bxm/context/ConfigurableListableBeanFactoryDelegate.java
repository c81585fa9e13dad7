/*
 * Lets one application's bean factory see the beans of applications it references. A wrapper
 * answers bean queries from the wrapped factory first and then from each reference context's
 * original factory, while most configuration and registration calls go only to the wrapped
 * factory. The getBean variants and isFactoryBean push a GetBeanTask onto the head of a shared
 * queue while they run, remove it afterwards and then wake a thread waiting on the deployer lock;
 * the FromDeployer variants do neither. Singletons are created eagerly by
 * preInstantiateSingletons, or one at a time for a queued task by deferredInstantiateSingletons,
 * and container-managed services among them are registered with the application. The constructor
 * links the wrapped factory back to this wrapper, so the wrapped factory must be a
 * SingletonThreadSafeListableBeanFactory.
 */
package bxm.context;

import bxm.app.Application;
import bxm.app.ApplicationResourceInitializer;
import bxm.app.GetBeanTask;
import bxm.common.util.CollectionUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.service.ContainerManagedService;

import java.beans.PropertyEditor;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.SmartFactoryBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanExpressionResolver;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.Scope;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AutowireCandidateResolver;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.AliasRegistry;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.util.StringValueResolver;

/**
 * Wraps an application's own bean factory (the delegate) and forwards nearly every call to it.
 * Lookups by name or type fall back to the reference contexts, in the order they were given, so
 * the first that answers wins. The inherited DefaultListableBeanFactory state is mostly
 * unused; only methods that explicitly call super touch it.
 */
public class ConfigurableListableBeanFactoryDelegate extends DefaultListableBeanFactory implements
    ConfigurableListableBeanFactory,
    BeanDefinitionRegistry,
    Serializable
{
	private static final long serialVersionUID = -594666926831576975L;
	
	/**
	 * Verbose trace output goes through this logger only when SystemUtils.isFactoryVerbse() is
	 * true; pre-instantiation failures are logged through ApplicationResourceInitializer.logger
	 * instead.
	 */
	private Logger logger = LoggerFactory.getLogger(ConfigurableListableBeanFactoryDelegate.class);
	/**
	 * Owning application; its name labels queued tasks and log lines, and it is the identity the
	 * containing-factory searches use to avoid visiting an application twice.
	 */
	private Application application;
	/**
	 * Holds this application's own definitions and singletons; casts throughout assume it is a
	 * SingletonThreadSafeListableBeanFactory, and some calls also cast it to
	 * BeanDefinitionRegistry or AliasRegistry.
	 */
	private ConfigurableListableBeanFactory delegate;
	/**
	 * Null until setReferenceContexts runs; the fallback lookups treat null the same as an empty
	 * map, so they then consult the wrapped factory alone.
	 */
	private Map<String, SpringLightweightApplicationContext> refCtxs;
	/**
	 * Shared record of bean requests in progress; each guarded lookup adds its task at the head
	 * and removes it in finally, always while holding the queue's own monitor. When null, nothing
	 * is recorded.
	 */
	private LinkedList<GetBeanTask> pqueue;
	/**
	 * Monitor signalled after each guarded lookup finishes, so a thread waiting on it wakes once a
	 * request has completed; when null, no signal is sent.
	 */
	private Object deployerLock;
	
	/**
	 * The cast fails with ClassCastException unless delegate is a
	 * SingletonThreadSafeListableBeanFactory; setRefBeanFactory hands the wrapped factory a
	 * reference back to this wrapper.
	 */
	public ConfigurableListableBeanFactoryDelegate(Application application, ConfigurableListableBeanFactory delegate)
	{
		this.application = application;
		this.delegate = delegate;
		((SingletonThreadSafeListableBeanFactory)delegate).setRefBeanFactory(this);
	}
	
	public ConfigurableListableBeanFactory getDelegate()
	{
		return delegate;
	}
	
	/**
	 * Only a DefaultListableBeanFactory delegate takes the resolver; any other delegate ignores
	 * the call silently, and the resolver inherited by this wrapper is left as it was.
	 */
	public void setAutowireCandidateResolver(AutowireCandidateResolver autowireCandidateResolver)
	{
		if (delegate instanceof DefaultListableBeanFactory)
			((DefaultListableBeanFactory)delegate).setAutowireCandidateResolver(autowireCandidateResolver);
	}
	
	/**
	 * The queue object is shared with the caller; every access here locks on the queue itself, so
	 * other code reading it should lock on the same object.
	 */
	public void setPqueue(LinkedList<GetBeanTask> pqueue)
	{
		this.pqueue = pqueue;
	}
	
	public void setDeployerLock(Object deployerLock)
	{
		this.deployerLock = deployerLock;
	}
	
	/**
	 * Contexts are keyed by application name, in the order given. A duplicate name keeps the last
	 * one given. A null or empty array leaves an empty map, not null.
	 */
	public void setReferenceContexts(SpringLightweightApplicationContext[] refCtxs)
	{
		// A fresh map replaces any earlier one, so a second call drops the previous references
		// instead of adding to them.
		this.refCtxs = new LinkedHashMap<String, SpringLightweightApplicationContext>();
		if (refCtxs != null && refCtxs.length > 0)
			for (SpringLightweightApplicationContext refCtx : refCtxs)
				this.refCtxs.put(refCtx.getApplicationName(), refCtx);
	}
	
	public SpringLightweightApplicationContext[] getReferenceContexts()
	{
		// The array follows the map's insertion order, which is also the order in which every
		// fallback lookup tries the reference contexts.
		return refCtxs.values().toArray(new SpringLightweightApplicationContext[refCtxs.values().size()]);
	}
	
	/**
	 * Singleton registry calls act only on the wrapped factory; singletons of reference contexts
	 * are not visible through getSingleton, getSingletonNames, getSingletonCount or
	 * containsSingleton.
	 */
	public void registerSingleton(String beanName, Object singletonObject)
	{
		delegate.registerSingleton(beanName, singletonObject);
	}
	
	public String[] getSingletonNames()
	{
		return delegate.getSingletonNames();
	}
	
	public int getSingletonCount()
	{
		return delegate.getSingletonCount();
	}
	
	public Object getSingleton(String beanName)
	{
		return delegate.getSingleton(beanName);
	}
	
	public boolean containsSingleton(String beanName)
	{
		return delegate.containsSingleton(beanName);
	}
	
	/**
	 * The parent is the wrapped factory's parent; reference contexts are not parents and are
	 * consulted separately by the lookup methods.
	 */
	public BeanFactory getParentBeanFactory()
	{
		return delegate.getParentBeanFactory();
	}
	
	/**
	 * Only the wrapped factory is checked, unlike containsBean, which also asks the reference
	 * contexts.
	 */
	public boolean containsLocalBean(String name)
	{
		return delegate.containsLocalBean(name);
	}
	
	public void setTypeConverter(TypeConverter typeConverter)
	{
		delegate.setTypeConverter(typeConverter);
	}
	
	public void setTempClassLoader(ClassLoader tempClassLoader)
	{
		delegate.setTempClassLoader(tempClassLoader);
	}
	
	public void setParentBeanFactory(BeanFactory parentBeanFactory) throws IllegalStateException
	{
		delegate.setParentBeanFactory(parentBeanFactory);
	}
	
	public void setConversionService(ConversionService conversionService)
	{
		delegate.setConversionService(conversionService);
	}
	
	public void setCacheBeanMetadata(boolean cacheBeanMetadata)
	{
		delegate.setCacheBeanMetadata(cacheBeanMetadata);
	}
	
	public void setBeanExpressionResolver(BeanExpressionResolver resolver)
	{
		// Set on the inherited state as well, since inherited code reached through super, such as
		// applyPropertyValuesRefs, reads this wrapper's own resolver rather than the wrapped
		// factory's.
		super.setBeanExpressionResolver(resolver);
		delegate.setBeanExpressionResolver(resolver);
	}
	
	protected void registerCustomEditors(PropertyEditorRegistry registry)
	{
		// Editors from the inherited registrars are applied first and the wrapped factory's
		// second, so when both register an editor for the same type the wrapped factory's is the
		// one left in the registry.
		super.registerCustomEditors(registry);
		((SingletonThreadSafeListableBeanFactory)delegate).registerCustomEditors(registry);
	}
	
	public void setBeanClassLoader(ClassLoader beanClassLoader)
	{
		delegate.setBeanClassLoader(beanClassLoader);
	}
	
	public String resolveEmbeddedValue(String value)
	{
		return delegate.resolveEmbeddedValue(value);
	}
	
	public void resolveAliases(StringValueResolver valueResolver)
	{
		delegate.resolveAliases(valueResolver);
	}
	
	public void registerScope(String scopeName, Scope scope)
	{
		delegate.registerScope(scopeName, scope);
	}
	
	public void registerDependentBean(String beanName, String dependentBeanName)
	{
		delegate.registerDependentBean(beanName, dependentBeanName);
	}
	
	public void registerCustomEditor(Class<?> requiredType, Class<? extends PropertyEditor> propertyEditorClass)
	{
		delegate.registerCustomEditor(requiredType, propertyEditorClass);
	}
	
	public void registerAlias(String name, String alias) throws BeanDefinitionStoreException
	{
		delegate.registerAlias(name, alias);
	}
	
	public boolean isFactoryBean(String name) throws NoSuchBeanDefinitionException
	{
		// Like the other queries, the wrapped factory is tried first; here any exception, not only
		// a missing definition, moves on to the next factory, and if all fail the last error is
		// replaced by NoSuchBeanDefinitionException.
		GetBeanTask task = null;
		try
		{
			if (pqueue != null)
			{
				// Task kind 1 with the bean name and no type or arguments; offerFirst puts it at
				// the head, so the most recent request is first in the queue.
				task = new GetBeanTask(application.getApplicationName(), 1, name, null, (Object[])null);
				synchronized (pqueue)
				{
					pqueue.offerFirst(task);
				}
			}
			
			try
			{
				return delegate.isFactoryBean(name);
			} catch (Exception e)
			{
				if (refCtxs != null && refCtxs.size() > 0)
				{
					for (SpringLightweightApplicationContext refCtx : refCtxs.values())
					{
						try
						{
							// The first reference context that answers without throwing decides
							// the result, even if its answer is false.
							return refCtx.getOriginalBeanFactory().isFactoryBean(name);
						} catch (Exception e1)
						{
						}
					}
				}
				throw new NoSuchBeanDefinitionException(name);
			}
		} finally
		{
			// Runs on every exit, including a thrown exception, so a finished request does not
			// stay in the queue.
			if (task != null && pqueue != null)
				synchronized (pqueue)
				{
					pqueue.remove(task);
				}
			if (deployerLock != null)
				synchronized (deployerLock)
				{
					// notifyAll wakes every waiter on the deployer lock, whereas the getBean
					// variants call notify, which wakes only one.
					deployerLock.notifyAll();
				}
		}
	}
	
	/**
	 * Gives the same result as isFactoryBean but records no task and sends no signal;
	 * deferredInstantiateSingletons uses it.
	 */
	public boolean isFactoryBeanFromDeployer(String name) throws NoSuchBeanDefinitionException
	{
		try
		{
			return delegate.isFactoryBean(name);
		} catch (Exception e)
		{
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						return refCtx.getOriginalBeanFactory().isFactoryBean(name);
					} catch (Exception e1)
					{
					}
				}
			}
			throw new NoSuchBeanDefinitionException(name);
		}
	}
	
	public boolean isCurrentlyInCreation(String beanName)
	{
		return delegate.isCurrentlyInCreation(beanName);
	}
	
	public boolean isCacheBeanMetadata()
	{
		return delegate.isCacheBeanMetadata();
	}
	
	public TypeConverter getTypeConverter()
	{
		return delegate.getTypeConverter();
	}
	
	public ClassLoader getTempClassLoader()
	{
		return delegate.getTempClassLoader();
	}
	
	public String[] getRegisteredScopeNames()
	{
		return delegate.getRegisteredScopeNames();
	}
	
	public Scope getRegisteredScope(String scopeName)
	{
		return delegate.getRegisteredScope(scopeName);
	}
	
	public BeanDefinition getMergedBeanDefinition(String name) throws NoSuchBeanDefinitionException
	{
		// Both an exception and a null result count as a miss here; the first non-null definition
		// found, local or from a reference context, is returned.
		BeanDefinition beanDef = null;
		try
		{
			beanDef = delegate.getMergedBeanDefinition(name);
		} catch (Exception e)
		{
		}
		
		if (beanDef != null)
			return beanDef;
		
		if (refCtxs != null && refCtxs.size() > 0)
		{
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					beanDef = refCtx.getOriginalBeanFactory().getMergedBeanDefinition(name);
				} catch (Exception e1)
				{
				}
				
				if (beanDef != null)
					return beanDef;
			}
		}
		throw new NoSuchBeanDefinitionException(name);
	}
	
	protected RootBeanDefinition getMergedBeanDefinition(String beanName, BeanDefinition bd, BeanDefinition containingBd)
		throws BeanDefinitionStoreException
	{
		// Inherited code that merges definitions is sent to the wrapped factory rather than the
		// inherited implementation, so merged definitions are built from the wrapped factory's
		// state.
		return ((SingletonThreadSafeListableBeanFactory)delegate).getMergedBeanDefinition(beanName, bd, containingBd);
	}
	
	public String[] getDependentBeans(String beanName)
	{
		return delegate.getDependentBeans(beanName);
	}
	
	public String[] getDependenciesForBean(String beanName)
	{
		return delegate.getDependenciesForBean(beanName);
	}
	
	public ConversionService getConversionService()
	{
		return delegate.getConversionService();
	}
	
	public int getBeanPostProcessorCount()
	{
		return delegate.getBeanPostProcessorCount();
	}
	
	public BeanExpressionResolver getBeanExpressionResolver()
	{
		return delegate.getBeanExpressionResolver();
	}
	
	public ClassLoader getBeanClassLoader()
	{
		return delegate.getBeanClassLoader();
	}
	
	public AccessControlContext getAccessControlContext()
	{
		return delegate.getAccessControlContext();
	}
	
	public void destroySingletons()
	{
		delegate.destroySingletons();
	}
	
	public void destroyScopedBean(String beanName)
	{
		// Destruction calls go only to the wrapped factory; beans obtained from reference contexts
		// are not destroyed through this wrapper.
		if (SystemUtils.isFactoryVerbse())
			logger.info("destroyScopedBean[{}] of application [{}].", beanName, application.getApplicationName());
		delegate.destroyScopedBean(beanName);
	}
	
	public void destroyBean(String beanName, Object beanInstance)
	{
		if (SystemUtils.isFactoryVerbse())
			logger.info("destroyBean[{}] of application [{}].", beanName, application.getApplicationName());
		delegate.destroyBean(beanName, beanInstance);
	}
	
	public void copyRegisteredEditorsTo(PropertyEditorRegistry registry)
	{
		delegate.copyRegisteredEditorsTo(registry);
	}
	
	public void freezeConfiguration()
	{
		delegate.freezeConfiguration();
	}
	
	public boolean isConfigurationFrozen()
	{
		return delegate.isConfigurationFrozen();
	}
	
	public void copyConfigurationFrom(ConfigurableBeanFactory otherFactory)
	{
		delegate.copyConfigurationFrom(otherFactory);
	}
	
	public void addPropertyEditorRegistrar(PropertyEditorRegistrar registrar)
	{
		delegate.addPropertyEditorRegistrar(registrar);
	}
	
	public void addEmbeddedValueResolver(StringValueResolver valueResolver)
	{
		delegate.addEmbeddedValueResolver(valueResolver);
	}
	
	public void addBeanPostProcessor(BeanPostProcessor beanPostProcessor)
	{
		// The processor is stored in the wrapped factory, but a BeanFactoryAware processor
		// receives this wrapper, so bean lookups it makes also fall back to the reference
		// contexts.
		delegate.addBeanPostProcessor(beanPostProcessor);
		if (beanPostProcessor instanceof BeanFactoryAware)
			((BeanFactoryAware)beanPostProcessor).setBeanFactory(this);
	}
	
	public Object resolveDependency(DependencyDescriptor descriptor, String beanName) throws BeansException
	{
		// Delegates to the four-argument form with no autowired-name set and no type converter.
		return resolveDependency(descriptor, beanName, null, null);
	}
	
	/**
	 * Resolves locally first, then each reference context in turn, and returns the first non-null
	 * result. If every factory yields null without throwing, a descriptor marked not required
	 * resolves to null, and any other gets NoSuchBeanDefinitionException.
	 */
	public Object resolveDependency(DependencyDescriptor descriptor, String beanName, Set<String> autowiredBeanNames,
	                                TypeConverter typeConverter) throws BeansException
	{
		if (SystemUtils.isFactoryVerbse())
			logger.info("resolveDependency {}/{}/{}/{}/{}", application.getApplicationName(), beanName,
			            descriptor != null ? descriptor.getDependencyType() : "null", descriptor != null
			            	? descriptor.getDependencyName() : "null", autowiredBeanNames);
		
		// 1. Try to resolve from this application context
		Object dependency = null;
		// Local and reference failures are kept apart so that the local one can be reported in
		// preference when nothing resolves.
		Throwable beansException = null;
		Throwable refBeansException = null;

		// Metadata mode is decided by the wrapped factory here; each reference factory's own mode
		// is checked separately in the loop below.
		boolean beanTypeUseMetadata = delegate instanceof SingletonThreadSafeListableBeanFactory &&
		                              ((SingletonThreadSafeListableBeanFactory)delegate).isBeantypeUseMetadata();
		// Stays null unless the metadata branch computes it; the reference loop then computes it
		// at most once and reuses it for every later context.
		Class<?> dependencyType = null;
		
		try
		{
			if (!beanTypeUseMetadata)
			{
				dependency = delegate.resolveDependency(descriptor, beanName, autowiredBeanNames, typeConverter);
			} else
			{
				// The descriptor gets this wrapper's inherited parameter name discoverer before
				// its type is read, as in the reference branch.
				descriptor.initParameterNameDiscovery(getParameterNameDiscoverer());
				dependencyType = descriptor.getDependencyType();
				
				// In metadata mode, the reference contexts' candidates are checked by element type
				// before resolving. An array uses its component type, and a Collection or Map
				// interface uses its element or value type. A concrete collection class such as
				// ArrayList keeps its own type.
				if (dependencyType.isArray())
				{
					dependencyType = dependencyType.getComponentType();
				} else if (Collection.class.isAssignableFrom(dependencyType) && dependencyType.isInterface())
				{
					dependencyType = descriptor.getCollectionType();
				} else if (Map.class.isAssignableFrom(dependencyType) && dependencyType.isInterface())
				{
					dependencyType = descriptor.getMapValueType();
				}
				
				// The local factory is asked whatever the index lists for the type: it also resolves
				// values (@Value) and its own objects (its ApplicationContext, BeanFactory), which
				// the index does not hold. Its failure falls through to the reference contexts.
				dependency = delegate.resolveDependency(descriptor, beanName, autowiredBeanNames,
				                                        typeConverter);
			}
		} catch (Throwable e)
		{
			// Any Throwable, Errors included, is captured so that the reference contexts still get
			// their turn.
			beansException = e;
			if (SystemUtils.isFactoryVerbse())
				logger.info("can not resolveDependency current beanFactory delegate. referenceContexts will be used. [{}/{}]",
				            application.getApplicationName(), beanName);
		}
		// A null result without an exception, such as an optional dependency the local factory
		// does not have, also falls through to the reference contexts.
		if (dependency != null)
			return dependency;

		if (refCtxs != null && refCtxs.size() > 0)
		{
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					ConfigurableListableBeanFactory refBeanFactory = refCtx.getOriginalBeanFactory();
					boolean refBeanTypeUseMetadata =
						refBeanFactory instanceof SingletonThreadSafeListableBeanFactory &&
							((SingletonThreadSafeListableBeanFactory)refBeanFactory).isBeantypeUseMetadata();
					// A reference factory not in metadata mode is asked directly, with no
					// candidate check.
					if (!refBeanTypeUseMetadata)
					{
						dependency =
							refCtx.getOriginalBeanFactory().resolveDependency(descriptor, beanName,
                                                                              autowiredBeanNames, typeConverter);
					} else
					{
						// Reached only when the wrapped factory was not in metadata mode, so the
						// element type was not yet derived; it is derived the same way as in the
						// local branch.
						if (dependencyType == null)
						{
							descriptor.initParameterNameDiscovery(getParameterNameDiscoverer());
							dependencyType = descriptor.getDependencyType();
							
							if (dependencyType.isArray())
							{
								dependencyType = dependencyType.getComponentType();
							} else if (Collection.class.isAssignableFrom(dependencyType) && dependencyType.isInterface())
							{
								dependencyType = descriptor.getCollectionType();
							} else if (Map.class.isAssignableFrom(dependencyType) && dependencyType.isInterface())
							{
								dependencyType = descriptor.getMapValueType();
							}
						}
						
						// The reference factory is asked to resolve only if it has at least one
						// bean name for the element type, counting non-singletons and allowing
						// eager init. For example, a List<Foo> dependency looks up names for Foo;
						// a context with no Foo bean is skipped without calling resolveDependency,
						// and the next context is tried.
						String[] candidates =
							((SingletonThreadSafeListableBeanFactory)refBeanFactory).getBeanNamesForType(
							                                                                             dependencyType,
							                                                                             true, true);
						if (candidates != null && candidates.length > 0)
							dependency = refCtx.getOriginalBeanFactory().resolveDependency(descriptor, beanName,
							                                                               autowiredBeanNames,
							                                                               typeConverter);
					}
				}
				catch(Throwable e)
				{
					if (SystemUtils.isFactoryVerbse())
						logger.info("{}/{}/{}", refCtx.getApplicationName(), beanName, e.getMessage());
					// Only the most recent reference failure is kept; failures from earlier
					// contexts are dropped.
					refBeansException = e;
				}
				if (dependency != null)
				{
					if (SystemUtils.isFactoryVerbse())
						logger.info("finded in refcontext {}/{}/{}", application.getApplicationName(),
						            refCtx.getApplicationName(), dependency);
					return dependency;
				}
			}
		}
		// Reached only when no factory produced a value; an exception from any factory turns the
		// outcome into BeanCreationException, even for a descriptor that is not required.
		if ((refBeansException != null || beansException != null))
		{
			// As in getBean, the local failure takes precedence over a reference context's. Either
			// way it is wrapped in a new BeanCreationException, with related causes copied over
			// when the cause is itself a BeanCreationException.
			Throwable cause = beansException != null ? beansException : refBeansException;
			Throwable[] relatedCauses = cause instanceof BeanCreationException
			                            ? ((BeanCreationException)cause).getRelatedCauses() : null;
			BeanCreationException be = new BeanCreationException("bean [" + beanName + "] creation is failed.", cause);
			if (relatedCauses != null)
				for (Throwable relatedCause : relatedCauses)
					be.addRelatedCause(relatedCause);
			throw be;
		}
		// Only when no factory threw does an optional descriptor resolve to null; a required one
		// gets NoSuchBeanDefinitionException naming the requesting bean.
		if (descriptor != null && !descriptor.isRequired())
			return null;
		throw new NoSuchBeanDefinitionException(beanName);
	}
	
	void applyPropertyValuesRefs(String beanName, BeanDefinition mbd, BeanWrapper bw, PropertyValues pvs)
	{
		// Package-visible entry to the inherited applyPropertyValues, which resolves values
		// against this wrapper, so bean references in pvs go through this wrapper's getBean and
		// may be satisfied from reference contexts.
		super.applyPropertyValues(beanName, mbd, bw, pvs);
	}
	
	public Object initializeBean(Object existingBean, String beanName) throws BeansException
	{
		if (SystemUtils.isFactoryVerbse())
			logger.info("initializeBean[{}] of application[{}].", beanName, application.getApplicationName());
		return delegate.initializeBean(existingBean, beanName);
	}
	
	public <T> T createBean(Class<T> beanClass) throws BeansException
	{
		// Creation, configuration, autowiring and post-processing helpers run entirely in the
		// wrapped factory, not in this wrapper.
		return delegate.createBean(beanClass);
	}
	
	public Object createBean(Class beanClass, int autowireMode, boolean dependencyCheck) throws BeansException
	{
		return delegate.createBean(beanClass, autowireMode, dependencyCheck);
	}
	
	public Object configureBean(Object existingBean, String beanName) throws BeansException
	{
		return delegate.configureBean(existingBean, beanName);
	}
	
	public void autowireBeanProperties(Object existingBean, int autowireMode, boolean dependencyCheck)
		throws BeansException
	{
		delegate.autowireBeanProperties(existingBean, autowireMode, dependencyCheck);
	}
	
	public void autowireBean(Object existingBean) throws BeansException
	{
		delegate.autowireBean(existingBean);
	}
	
	public Object autowire(Class beanClass, int autowireMode, boolean dependencyCheck) throws BeansException
	{
		return delegate.autowire(beanClass, autowireMode, dependencyCheck);
	}
	
	public void applyBeanPropertyValues(Object existingBean, String beanName) throws BeansException
	{
		delegate.applyBeanPropertyValues(existingBean, beanName);
	}
	
	public Object applyBeanPostProcessorsBeforeInitialization(Object existingBean, String beanName)
		throws BeansException
	{
		return delegate.applyBeanPostProcessorsBeforeInitialization(existingBean, beanName);
	}
	
	public Object applyBeanPostProcessorsAfterInitialization(Object existingBean, String beanName)
		throws BeansException
	{
		return delegate.applyBeanPostProcessorsAfterInitialization(existingBean, beanName);
	}
	
	public boolean isTypeMatch(String name, Class<?> targetType) throws NoSuchBeanDefinitionException
	{
		// Only an exception moves on to the reference contexts; a false from the wrapped factory
		// is final, and the first reference context that answers without throwing decides, even
		// with false.
		try
		{
			return delegate.isTypeMatch(name, targetType);
		}catch(Exception e)
		{
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						return refCtx.getOriginalBeanFactory().isTypeMatch(name, targetType);
					}
					catch(Exception e1)
					{
						
					}
				}
			}
			// The exception names both the required type and the bean name, as the
			// NoSuchBeanDefinitionException(Class, String) constructor takes them.
			throw new NoSuchBeanDefinitionException(targetType, name);
		}
	}
	
	public boolean isSingleton(String name) throws NoSuchBeanDefinitionException
	{
		// As with isTypeMatch, only an exception moves to the next factory; the first answer
		// given, true or false, is returned.
		try
		{
			return delegate.isSingleton(name);
		} catch (Exception e)
		{
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						return refCtx.getOriginalBeanFactory().isSingleton(name);
					} catch (Exception e1)
					{
					}
				}
			}
			throw new NoSuchBeanDefinitionException(name);
		}
	}
	
	/**
	 * As the other queries, this factory is asked first, then the reference contexts.
	 */
	public boolean isPrototype(String name) throws NoSuchBeanDefinitionException
	{
		try
		{
			return delegate.isPrototype(name);
		} catch (Exception e)
		{
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
					try
					{
						return refCtx.getOriginalBeanFactory().isPrototype(name);
					} catch (Exception e1)
					{
					}
			}
			throw new NoSuchBeanDefinitionException(name);
		}
	}
	
	public Class<?> getType(String name) throws NoSuchBeanDefinitionException
	{
		// Unlike isTypeMatch, a null type counts as a miss as well as an exception, so a bean
		// whose type the wrapped factory cannot determine is looked up in the reference contexts;
		// a name no factory can type gives NoSuchBeanDefinitionException rather than null.
		Class<?> type = null;
		
		try
		{
			type = delegate.getType(name);
		} catch (Exception e)
		{
		}
		
		if (type != null)
			return type;
		
		if (refCtxs != null && refCtxs.size() > 0)
		{
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					type = refCtx.getOriginalBeanFactory().getType(name);
				} catch (Exception e)
				{
				}
				if (type != null)
					return type;
			}
		}
		throw new NoSuchBeanDefinitionException(name);
	}
	
	public Object getBean(String name, Object... args) throws BeansException
	{
		GetBeanTask task = null;
		try
		{
			if (pqueue != null)
			{
				// This task records the constructor or factory arguments as well as the name.
				task = new GetBeanTask(application.getApplicationName(), 1, name, null, args);
				synchronized (pqueue)
				{
					pqueue.offerFirst(task);
				}
			}
			
			Object bean = null;
			
			BeansException beansException = null;
			BeansException refBeansException = null;
			// Only BeansException counts as a miss; any other exception escapes at once, skipping
			// the remaining factories, while the finally block still removes the task and signals
			// the lock.
			try
			{
				bean = delegate.getBean(name, args);
			} catch (BeansException e)
			{
				beansException = e;
			}
			
			if (bean != null)
				return bean;
			
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						bean = refCtx.getOriginalBeanFactory().getBean(name, args);
					} catch (BeansException e)
					{
						refBeansException = e;
					}
					if (bean != null)
						return bean;
				}
			}
			
			// The local failure wins over any reference failure. For example, local throws
			// NoSuchBeanDefinitionException, the first reference throws BeanCreationException and
			// the second returns a bean: the bean is returned; had the second also thrown, the
			// local NoSuchBeanDefinitionException would be thrown and both reference errors lost.
			if (beansException != null)
				throw beansException;
			
			if (refBeansException != null)
				throw refBeansException;
			
			throw new NoSuchBeanDefinitionException(name);
		} finally
		{
			if (task != null && pqueue != null)
				synchronized (pqueue)
				{
					pqueue.remove(task);
				}
			if (deployerLock != null)
				synchronized (deployerLock)
				{
					// notify wakes a single thread waiting on the deployer lock.
					deployerLock.notify();
				}
		}
	}
	
	public <T> T getBean(String name, Class<T> requiredType) throws BeansException
	{
		GetBeanTask task = null;
		try
		{
			if (pqueue != null)
			{
				// Same search order and error rules as getBean(String, Object...); the task
				// carries the required type instead of arguments.
				task = new GetBeanTask(application.getApplicationName(), 1, name, requiredType, (Object[])null);
				synchronized (pqueue)
				{
					pqueue.offerFirst(task);
				}
			}
			
			T bean = null;
			
			BeansException beansException = null;
			BeansException refBeansException = null;
			try
			{
				bean = delegate.getBean(name, requiredType);
			} catch (BeansException e)
			{
				beansException = e;
			}
			
			if (bean != null)
				return bean;
			
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						bean = refCtx.getOriginalBeanFactory().getBean(name, requiredType);
					} catch (BeansException e)
					{
						refBeansException = e;
					}
					if (bean != null)
						return bean;
				}
			}
			
			if (beansException != null)
				throw beansException;
			
			if (refBeansException != null)
				throw refBeansException;
			
			throw new NoSuchBeanDefinitionException(name);
		} finally
		{
			if (task != null && pqueue != null)
				synchronized (pqueue)
				{
					pqueue.remove(task);
				}
			if (deployerLock != null)
				synchronized (deployerLock)
				{
					deployerLock.notify();
				}
		}
	}
	
	/**
	 * Each factory resolves the type on its own, so when one bean of the type is local and another
	 * is in a reference context, the local bean is returned without a uniqueness error.
	 */
	public <T> T getBean(Class<T> requiredType) throws BeansException
	{
		GetBeanTask task = null;
		try
		{
			if (pqueue != null)
			{
				// The task has no bean name, only the required type.
				task = new GetBeanTask(application.getApplicationName(), 1, null, requiredType, (Object[])null);
				synchronized (pqueue)
				{
					pqueue.offerFirst(task);
				}
			}
			
			
			if (SystemUtils.isFactoryVerbse())
				logger.info("getBean [{}] of application [{}]/", requiredType, application.getApplicationName());
			
			T bean = null;
			
			BeansException beansException = null;
			BeansException refBeansException = null;
			try
			{
				bean = delegate.getBean(requiredType);
			} catch (BeansException e)
			{
				beansException = e;
				if (SystemUtils.isFactoryVerbse())
					logger.info("can not getBean(Type) current beanFactory delegate. referenceContexts will be used. [{}/{}]",
					            application.getApplicationName(), requiredType);
			}
			
			if (bean != null)
			{
				if (SystemUtils.isFactoryVerbse())
					logger.info("finded in currentContext {}/{}/{}", application.getApplicationName(), requiredType,
					            bean);
				return bean;
			}
			
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						bean = refCtx.getOriginalBeanFactory().getBean(requiredType);
					} catch (BeansException e)
					{
						if (SystemUtils.isFactoryVerbse())
							logger.info("{}/{}/{}", refCtx.getApplicationName(), requiredType, e.getMessage());
						refBeansException = e;
					}
					if (bean != null)
					{
						if (SystemUtils.isFactoryVerbse())
							logger.info("finded in refcontext {}/{}/{}/{}", application.getApplicationName(),
							            refCtx.getApplicationName(), requiredType, bean);
						return bean;
					}
				}
			}
			
			if (beansException != null)
				throw beansException;
			
			if (refBeansException != null)
				throw refBeansException;
			
			// No bean name exists on this path, so the exception names the required type.
			throw new NoSuchBeanDefinitionException(requiredType);
		} finally
		{
			if (task != null && pqueue != null)
				synchronized (pqueue)
				{
					pqueue.remove(task);
				}
			if (deployerLock != null)
				synchronized (deployerLock)
				{
					deployerLock.notify();
				}
		}
	}
	
	public Object getBean(String name) throws BeansException
	{
		GetBeanTask task = null;
		try
		{
			if (pqueue != null)
			{
				// Task kind 1 with the name only, no type and no arguments.
				task = new GetBeanTask(application.getApplicationName(), 1, name, null, (Object[])null);
				synchronized (pqueue)
				{
					pqueue.offerFirst(task);
				}
			}
			
			if (SystemUtils.isFactoryVerbse())
				logger.info("getBean [{}] of application [{}]", name, application.getApplicationName());
			
			Object bean = null;
			
			BeansException beansException = null;
			BeansException refBeansException = null;
			try
			{
				bean = delegate.getBean(name);
			} catch (BeansException e)
			{
				beansException = e;
				if (SystemUtils.isFactoryVerbse())
					logger.info("can not find current beanFactory delegate. referenceContexts will be used. [{}/{}]",
					            application.getApplicationName(), name);
			}
			
			if (bean != null)
			{
				if (SystemUtils.isFactoryVerbse())
					logger.info("finded in currentContext {}/{}/{}", application.getApplicationName(), name, bean);
				return bean;
			}
			
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						bean = refCtx.getOriginalBeanFactory().getBean(name);
					} catch (BeansException e)
					{
						if (SystemUtils.isFactoryVerbse())
							logger.info("{}/{}/{}", refCtx.getApplicationName(), name, e.getMessage());
						refBeansException = e;
					}
					if (bean != null)
					{
						if (SystemUtils.isFactoryVerbse())
							logger.info("finded in refcontext {}/{}/{}/{}", application.getApplicationName(),
							            refCtx.getApplicationName(), name, bean);
						return bean;
					}
				}
			}
			
			// If the wrapped factory threw, its exception is rethrown even when every reference
			// context also failed; otherwise the last reference failure is thrown, and if nothing
			// threw at all, NoSuchBeanDefinitionException.
			if (beansException != null)
				throw beansException;
			
			if (refBeansException != null)
				throw refBeansException;
			
			throw new NoSuchBeanDefinitionException(name);
		} finally
		{
			if (task != null && pqueue != null)
				synchronized (pqueue)
				{
					pqueue.remove(task);
				}
			if (deployerLock != null)
				synchronized (deployerLock)
				{
					deployerLock.notify();
				}
		}
	}
	
	/**
	 * Same search and error rules as getBean(String), but lookups made through it are never
	 * recorded in pqueue and never signal deployerLock.
	 */
	public Object getBeanFromDeployer(String name) throws BeansException
	{
		if (SystemUtils.isFactoryVerbse())
			logger.info("getBean [{}] of application [{}]", name, application.getApplicationName());
		
		Object bean = null;
		
		BeansException beansException = null;
		BeansException refBeansException = null;
		try
		{
			bean = delegate.getBean(name);
		} catch (BeansException e)
		{
			beansException = e;
			if (SystemUtils.isFactoryVerbse())
				logger.info("can not find current beanFactory delegate. referenceContexts will be used. [{}/{}]", application.getApplicationName(), name);
		}
		
		if (bean != null)
		{
			if (SystemUtils.isFactoryVerbse())
				logger.info("finded in currentContext {}/{}/{}", application.getApplicationName(), name, bean);
			return bean;
		}
		
		if (refCtxs != null && refCtxs.size() > 0)
		{
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					bean = refCtx.getOriginalBeanFactory().getBean(name);
				} catch (BeansException e)
				{
					if (SystemUtils.isFactoryVerbse())
						logger.info("{}/{}/{}", refCtx.getApplicationName(), name, e.getMessage());
					refBeansException = e;
				}
				if (bean != null)
				{
					if (SystemUtils.isFactoryVerbse())
						logger.info("finded in refcontext {}/{}/{}/{}",
						            application.getApplicationName(), refCtx.getApplicationName(), name, bean);
					return bean;
				}
			}
		}
		if (beansException != null)
			throw beansException;
		
		if (refBeansException != null)
			throw refBeansException;
		
		throw new NoSuchBeanDefinitionException(name);
	}
	
	public String[] getAliases(String name)
	{
		// Aliases from every factory are concatenated, local first, and duplicates are kept; a
		// failing reference context is skipped, but a failure of the wrapped factory propagates.
		List<String> aliases = new ArrayList<String>();
		aliases.addAll(CollectionUtils.arrayToList(delegate.getAliases(name)));
		if (refCtxs != null && refCtxs.size() > 0)
		{
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				try
				{
					aliases.addAll(CollectionUtils.arrayToList(refCtx.getOriginalBeanFactory().getAliases(name)));
				} catch (Exception e)
				{
				}
		}
		return StringUtils.toStringArray(aliases);
	}
	
	public ConfigurableListableBeanFactoryDelegate getContainingBeanFactory(String name)
	{
		// Depth-first search over the reference graph starting here, returning the wrapper whose
		// own wrapped factory holds the name, or null; a fresh skip set per call breaks cycles
		// between applications that reference each other.
		return getContainingBeanFactory(this, name, new HashSet<String>());
	}
	
	private ConfigurableListableBeanFactoryDelegate getContainingBeanFactory(ConfigurableListableBeanFactoryDelegate factory, String name, Set<String> toSkips)
	{
		SpringLightweightApplicationContext[] refs = null;
		
		// Applications are identified by name, so two wrappers with the same application name
		// count as one visit.
		if (toSkips.contains(factory.application.getApplicationName()))
			return null;
		
		toSkips.add(factory.application.getApplicationName());
		
		// The wrapped factory is checked rather than this wrapper, so a hit means the bean belongs
		// to this application and not to one it references.
		if (factory.delegate.containsBean(name))
			return factory;
		
        // References are read from the factory being visited, so the search follows each
        // application's own references, not only this wrapper's.
        if ((refs = factory.getReferenceContexts()) != null && refs.length > 0)
			for (SpringLightweightApplicationContext ref : refs)
			{
				// Each reference context's getBeanFactory must return a
				// ConfigurableListableBeanFactoryDelegate. For example, if A references B and B
				// references A and C, a search from A for a bean held in C visits A, then B,
				// passes over A when it comes up again, and returns C's wrapper.
				ConfigurableListableBeanFactoryDelegate refFactory = (ConfigurableListableBeanFactoryDelegate)ref.getBeanFactory();
				if (toSkips.contains(refFactory.application.getApplicationName()))
					continue;
				
				ConfigurableListableBeanFactoryDelegate containingFactory = null;
				if ((containingFactory = getContainingBeanFactory(refFactory, name, toSkips)) != null)
					return containingFactory;
			}
		return null;
	}
	
	public ConfigurableListableBeanFactoryDelegate[] getContainingBeanFactories(Class<?> requiredType)
	{
		// requiredType must have been loaded by an ApplicationClassLoader, or the cast fails; its
		// application and the applications that loader references form the candidate names.
		ApplicationClassLoader classLoader = (ApplicationClassLoader)requiredType.getClassLoader();
		
		Set<String> candidateNames = new LinkedHashSet<String>();
		candidateNames.add(classLoader.getApplicationName());
		String[] referencedNames = classLoader.getReferencedApplicationNames();
		if (referencedNames != null && referencedNames.length > 0)
			for (String referencedName : referencedNames)
				candidateNames.add(referencedName);
		
		List<ConfigurableListableBeanFactoryDelegate> factories = new ArrayList<ConfigurableListableBeanFactoryDelegate>();
		// The result lists every wrapper reachable from here whose application is a candidate, in
		// depth-first visit order, with a fresh visited set per call.
		getContainingBeanFactories(this, candidateNames, factories, new HashSet<String>());
		
		return factories.toArray(new ConfigurableListableBeanFactoryDelegate[factories.size()]);
	}
	
	private void getContainingBeanFactories(ConfigurableListableBeanFactoryDelegate factory,
	                                        Set<String> candidates,
	                                        List<ConfigurableListableBeanFactoryDelegate> factories,
	                                        Set<String> checked)
	{
		// Unlike getContainingBeanFactory, the search does not stop at the first match; the whole
		// reachable graph is walked, since several factories can match.
		if (checked.contains(factory.application.getApplicationName()))
			return;
		
		checked.add(factory.application.getApplicationName());
		
		if (candidates.contains(factory.application.getApplicationName()))
			factories.add(factory);
		
		// The result is used without a null check, so every wrapper reached must already have had
		// setReferenceContexts called.
		SpringLightweightApplicationContext[] refs = factory.getReferenceContexts();
		for (SpringLightweightApplicationContext ref : refs)
		{
			ConfigurableListableBeanFactoryDelegate refFactory = (ConfigurableListableBeanFactoryDelegate)ref
				.getBeanFactory();
			getContainingBeanFactories(refFactory, candidates, factories, checked);
		}
	}
	
	public boolean containsBean(String name)
	{
		// An exception from the wrapped factory is not caught here and propagates; only reference
		// context failures are skipped.
		if (delegate.containsBean(name))
			return true;
		
		if (refCtxs != null && refCtxs.size() > 0)
		{
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					if (refCtx.getOriginalBeanFactory().containsBean(name))
						return true;
				} catch (Exception e)
				{
				}
			}
		}
		return false;
	}
	
	public Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType)
		throws BeansException
	{
		// Reference results go in first and the local result last, so on a name clash the local
		// bean replaces a reference bean, and later references replace earlier ones. With
		// LinkedHashMap the name keeps its first position: if reference R has "ds" mapped to x and
		// local has "ds" mapped to y, the result maps "ds" to y at R's position.
		Map<String, Object> beans = new LinkedHashMap<String, Object>();
		if (refCtxs != null && refCtxs.size() > 0)
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					Map<String, Object> refBeans =
						refCtx.getOriginalBeanFactory().getBeansWithAnnotation(annotationType);
					beans.putAll(refBeans);
				} catch (BeansException be)
				{
				}
			}
		
		// A failure of the wrapped factory propagates, discarding whatever the reference contexts
		// returned.
		Map<String, Object> delegateBeans = delegate.getBeansWithAnnotation(annotationType);
		beans.putAll(delegateBeans);
		return beans;
	}
	
	public <T> Map<String, T> getBeansOfType(Class<T> type) throws BeansException
	{
		// Same merge rule as getBeansWithAnnotation: references first, the local result last, so
		// the local bean wins a name clash and a local failure propagates.
		Map<String, T> beans = new LinkedHashMap<String, T>();
		if (refCtxs != null && refCtxs.size() > 0)
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					Map<String, T> refBeans = refCtx.getOriginalBeanFactory().getBeansOfType(type);
					beans.putAll(refBeans);
				} catch (BeansException be)
				{
				}
			}
		
		Map<String, T> delegateBeans = delegate.getBeansOfType(type);
		beans.putAll(delegateBeans);
		return beans;
	}
	
	public <T> Map<String, T> getBeansOfType(Class<T> type, boolean includeNonSingletons, boolean allowEagerInit)
		throws BeansException
	{
		// Same merge and failure rules as the one-argument form, with the flags passed unchanged
		// to every factory.
		Map<String, T> beans = new LinkedHashMap<String, T>();
		if (refCtxs != null && refCtxs.size() > 0)
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				try
				{
					Map<String, T> refBeans =
						refCtx.getOriginalBeanFactory().getBeansOfType(type, includeNonSingletons, allowEagerInit);
					beans.putAll(refBeans);
				} catch (BeansException be)
				{
				}
			}
		
		Map<String, T> delegateBeans = delegate.getBeansOfType(type, includeNonSingletons, allowEagerInit);
		beans.putAll(delegateBeans);
		return beans;
	}
	
	public String[] getBeanNamesForType(Class type)
	{
		// Local names first, then each reference's in order; a name defined in more than one
		// factory appears more than once, a failing reference is skipped, and a local failure
		// propagates.
		List<String> names = new ArrayList<String>();
		names.addAll(CollectionUtils.arrayToList(delegate.getBeanNamesForType(type)));
		if (refCtxs != null && refCtxs.size() > 0)
		{
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				try
				{
					names.addAll(CollectionUtils.arrayToList(refCtx.getOriginalBeanFactory().getBeanNamesForType(type)));
				} catch (Exception e)
				{
				}
		}
		return StringUtils.toStringArray(names);
	}
	
	public String[] getBeanNamesForType(Class type, boolean includeNonSingletons, boolean allowEagerInit)
	{
		// Same concatenation as the one-argument form, with the flags passed unchanged to every
		// factory.
		List<String> names = new ArrayList<String>();
		names.addAll(CollectionUtils.arrayToList(delegate.getBeanNamesForType(type, includeNonSingletons, allowEagerInit)));
		
		if (refCtxs != null && refCtxs.size() > 0)
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				try
				{
					names.addAll(CollectionUtils.arrayToList(refCtx.getOriginalBeanFactory().getBeanNamesForType(
					                                                                                              type,
					                                                                                              includeNonSingletons,
					                                                                                              allowEagerInit)));
				} catch (Exception e)
				{
				}
		
		return StringUtils.toStringArray(names);
	}
	
	public String[] getBeanDefinitionNames()
	{
		// Only local definitions count here and in getBeanDefinitionCount, so these differ from
		// getBeanNamesForType, which also includes reference beans.
		return delegate.getBeanDefinitionNames();
	}
	
	public int getBeanDefinitionCount()
	{
		return delegate.getBeanDefinitionCount();
	}
	
	public <A extends Annotation> A findAnnotationOnBean(String beanName, Class<A> annotationType)
	{
		A ann = null;
		// This wrapper's getType is used, so the type may come from a reference context, and an
		// unknown name throws NoSuchBeanDefinitionException rather than yielding null.
		Class<?> beanType = getType(beanName);
		if (beanType != null)
		{
			ann = AnnotationUtils.findAnnotation(beanType, annotationType);
		}
		// The definition fallback runs only for a local definition, since containsBeanDefinition
		// checks only the wrapped factory.
		if (ann == null && containsBeanDefinition(beanName))
		{
			BeanDefinition bd = getMergedBeanDefinition(beanName);
			if (bd instanceof AbstractBeanDefinition)
			{
				AbstractBeanDefinition abd = (AbstractBeanDefinition)bd;
				if (abd.hasBeanClass())
				{
					ann = AnnotationUtils.findAnnotation(abd.getBeanClass(), annotationType);
				}
			}
		}
		return ann;
	}
	
	public boolean containsBeanDefinition(String beanName)
	{
		return delegate.containsBeanDefinition(beanName);
	}
	
	public void registerResolvableDependency(Class<?> dependencyType, Object autowiredValue)
	{
		delegate.registerResolvableDependency(dependencyType, autowiredValue);
	}
	
	public void preInstantiateSingletons() throws BeansException
	{
		// A null application means beans are created but no service instance is registered.
		preInstantiateSingletons(null);
	}
	
	public void preInstantiateSingletons(final Application application) throws BeansException
	{
		// Walks the local definition names only; each non-abstract, non-lazy singleton is fetched
		// through this wrapper's getBean, so its dependencies may come from reference contexts and
		// each fetch is recorded in pqueue.
		String[] beanNames = delegate.getBeanDefinitionNames();
		
        SingletonThreadSafeListableBeanFactory stfc = (SingletonThreadSafeListableBeanFactory)delegate;
		for (String beanName : beanNames)
		{
			// Class name used in the failure log when the definition cannot be read at all.
			String beanClassName = "Na";
			try
			{
				RootBeanDefinition bd = stfc.getMergedLocalBeanDefinition(beanName);
				// getMergedLocalBeanDefinition is declared to return RootBeanDefinition, so this
				// skips only a null result.
				if (!(bd instanceof RootBeanDefinition))
					continue;
				
				beanClassName = bd.getBeanClassName();
				if (bd.isAbstract() || !bd.isSingleton() || bd.isLazyInit())
				{
					continue;
				}

				if (isFactoryBean(beanName))
				{
					// The & prefix asks for the FactoryBean itself rather than the object it
					// produces.
					final FactoryBean factory = (FactoryBean)getBean("&" + beanName);
                    boolean isEagerInit;
                    // Under a SecurityManager, isEagerInit is called inside doPrivileged with the
                    // access control context of the wrapped factory.
                    if (System.getSecurityManager() != null && factory instanceof SmartFactoryBean) {
                        isEagerInit = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                            @Override
                            public Boolean run() {
                                return ((SmartFactoryBean) factory).isEagerInit();
                            }
                        }, getAccessControlContext());
                    }
                    else {
                        isEagerInit = (factory instanceof SmartFactoryBean &&
                                ((SmartFactoryBean) factory).isEagerInit());
                    }
                    // Only a SmartFactoryBean that reports eager init has its product created now;
                    // the products of other factory beans are created when first requested.
                    if (isEagerInit) {
                        Object bean = getBean(beanName);
						if (application != null) {
							// Only a product that implements ContainerManagedService is registered
							// with the application, under the bean name.
							if (bean instanceof ContainerManagedService)
								application.registerServiceInstance(beanName, (ContainerManagedService)bean);
						}
                    }
				}
				else {
					Object bean = getBean(beanName);
					if (application != null) {
						if (bean instanceof ContainerManagedService)
							application.registerServiceInstance(beanName, (ContainerManagedService)bean);
					}
				}
			} catch (Throwable th) {
				// A failure of one bean is logged and its definition removed from the wrapped
				// factory, so the name is no longer defined locally, and the loop goes on with the
				// next name.
				handlePreinstantiationFailed(beanName, beanClassName, application, th, true);
			}
		}
	}
	
	/**
	 * Instantiates only the bean named by the task, following the same steps as
	 * preInstantiateSingletons but through the FromDeployer lookups, which add no tasks and send
	 * no signal; on failure the definition is kept.
	 */
	public void deferredInstantiateSingletons(final Application application, GetBeanTask task) throws BeansException
	{
        SingletonThreadSafeListableBeanFactory stfc = (SingletonThreadSafeListableBeanFactory)delegate;
		String beanClassName = "Na";
		String beanName = task.beanName;
		try
		{
			RootBeanDefinition bd = stfc.getMergedLocalBeanDefinition(beanName);
			if (!(bd instanceof RootBeanDefinition))
				return;
			
			beanClassName = bd.getBeanClassName();
			if (bd.isAbstract() || !bd.isSingleton() || bd.isLazyInit())
			{
				return;
			}

			if (isFactoryBeanFromDeployer(beanName))
			{
				final FactoryBean factory = (FactoryBean)getBeanFromDeployer("&" + beanName);
                boolean isEagerInit;
                if (System.getSecurityManager() != null && factory instanceof SmartFactoryBean) {
                    isEagerInit = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                        @Override
                        public Boolean run() {
                            return ((SmartFactoryBean) factory).isEagerInit();
                        }
                    }, getAccessControlContext());
                }
                else {
                    isEagerInit = (factory instanceof SmartFactoryBean &&
                            ((SmartFactoryBean) factory).isEagerInit());
                }
                if (isEagerInit) {
                    Object bean = getBeanFromDeployer(beanName);
					if (application != null) {
						if (bean instanceof ContainerManagedService)
							application.registerServiceInstance(beanName, (ContainerManagedService)bean);
					}
                }
			}
			else {
				Object bean = getBeanFromDeployer(beanName);
				if (application != null) {
					if (bean instanceof ContainerManagedService)
						application.registerServiceInstance(beanName, (ContainerManagedService)bean);
				}
			}
		} catch (Throwable th) {
			handlePreinstantiationFailed(beanName, beanClassName, application, th, false);
		}
	}
	
	private void handlePreinstantiationFailed(String beanName, String beanClassName,
	                                           Application application,
	                                           Throwable th,
	                                           boolean removeIfFail)
	{
		// The removal note is appended only when removeIfFail is set; the throwable, passed after
		// the two placeholder values, is printed by SLF4J with its stack trace.
		ApplicationResourceInitializer.logger.warn("Pre-instantiating singleton [{}/{}] is failed." + (removeIfFail ? "this bean will be removed." : ""), beanName,
						 beanClassName, th);
		// Any error while removing the definition is ignored, so the warning above is the only
		// trace of the failure.
		try
		{
			if (removeIfFail)
				((BeanDefinitionRegistry)delegate).removeBeanDefinition(beanName);
		} catch (Throwable tx)
		{
		}
	}
	
	public boolean isAutowireCandidate(String beanName, DependencyDescriptor descriptor) throws NoSuchBeanDefinitionException
	{
		// Only an exception moves on to the reference contexts; a false from the wrapped factory
		// is final.
		try
		{
			return delegate.isAutowireCandidate(beanName, descriptor);
		} catch (Exception e)
		{
			if (refCtxs != null && refCtxs.size() > 0)
			{
				for (SpringLightweightApplicationContext refCtx : refCtxs.values())
				{
					try
					{
						return refCtx.getOriginalBeanFactory().isAutowireCandidate(beanName, descriptor);
					} catch (Exception e1)
					{
					}
				}
			}
			throw new NoSuchBeanDefinitionException(beanName);
		}
	}
	
	public BeanDefinition getBeanDefinition(String beanName) throws NoSuchBeanDefinitionException
	{
		// Definitions, aliases and registration are local only; a name that getBean would find in
		// a reference context is unknown here.
		return delegate.getBeanDefinition(beanName);
	}
	
	public boolean isAlias(String name)
	{
		return ((AliasRegistry)delegate).isAlias(name);
	}
	
	public void removeAlias(String name)
	{
		((AliasRegistry)delegate).removeAlias(name);
	}
	
	public void registerBeanDefinition(String beanName, BeanDefinition beandefinition)
		throws BeanDefinitionStoreException
	{
		((BeanDefinitionRegistry)delegate).registerBeanDefinition(beanName, beandefinition);
	}
	
	public void removeBeanDefinition(String beanName) throws NoSuchBeanDefinitionException
	{
		((BeanDefinitionRegistry)delegate).removeBeanDefinition(beanName);
	}
	
	public boolean isBeanNameInUse(String beanName)
	{
		return ((BeanDefinitionRegistry)delegate).isBeanNameInUse(beanName);
	}
	
	@Override
	public String toString()
	{
		// Reference names appear in the order they were given, numbered from 0.
		StringBuffer buffer = new StringBuffer();
		// For an application "app" with references "libA" and "libB" the result is
		// "[ConfigurableListableBeanFactoryDelegate:app {  refCtxs[0]: libA refCtxs[1]: libB } ]";
		// with no references the braces enclose only spaces.
		buffer.append("[ConfigurableListableBeanFactoryDelegate:");
		buffer.append(application.getApplicationName());
		buffer.append(" { ");
		if (refCtxs != null)
		{
			int i = 0;
			for (SpringLightweightApplicationContext refCtx : refCtxs.values())
			{
				buffer.append(" refCtxs[" + i++ +"]: ");
				buffer.append(refCtx.getApplicationName());
			}
		}
		buffer.append(" } ");
		buffer.append("]");
		return buffer.toString();
	}
}
