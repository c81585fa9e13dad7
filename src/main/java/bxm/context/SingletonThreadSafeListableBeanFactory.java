/*
 * Extends Spring's default listable bean factory so that several threads can share one
 * application's singletons. The singleton registry, dependency and destroy operations run under a
 * lock object supplied by the constructor. Until initialized(true) is called, several of them use
 * the initialization lock or take no lock, and after that they use the singleton lock. When the
 * system property beantype.usemetadata is true, each registered definition's class, superclasses
 * and interfaces are indexed in typeInfos, and getBeanNamesForType reads that index instead of
 * scanning every definition. Bean property values are not applied here; they are handed to the
 * delegate set through setRefBeanFactory, which must be set before any bean's properties are
 * applied.
 */
package bxm.context;

import bxm.app.Application;
import bxm.app.ApplicationResourceInitializer;
import bxm.common.util.StringUtils;
import bxm.context.das.session.MapperFactoryBean;
import bxm.context.das.session.SqlSessionFactoryBean;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.ClassMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * 这个context是线程安全的，可以接受多线程访问它的单例Bean
 *
 */
public class SingletonThreadSafeListableBeanFactory extends DefaultListableBeanFactory{
    
    /**
     * Used only for the debug line in destroySingletons; the warnings about invalid beans go to
     * ApplicationResourceInitializer's logger.
     */
    private Logger logger = LoggerFactory.getLogger(SingletonThreadSafeListableBeanFactory.class);
    
    /**Singleton的同步对象*/
    private Object singletonLock;
    /**初始化的同步对象*/
    private Object initializationLock;
    /**应用名称*/
    private String applicationName;
    /**是否初始化结束*/
    private boolean initialized;
    /**是否允许预先加载类*/
    private boolean allowEagerClassLoading = true;
    /**处理引用属性的BeanFactory*/
    private ConfigurableListableBeanFactoryDelegate refBeanFactory;
    /**Bean的注册Listener*/
    private List<BeanRegisterationListener> beanDefinitionRegistrationListeners = new ArrayList<BeanRegisterationListener>();
    /**
     * Supplies the ResourceLoader whose class metadata is read when a registered definition is
     * indexed in typeInfos.
     */
    private ClassLoaderRef loaderRef;
    /**
     * Chooses how getBeanNamesForType works: false scans every definition, true reads the
     * typeInfos index. It is read from the system property once per construction.
     */
    private boolean beantypeUseMetadata = false;
    /**
     * Maps a fully qualified class or interface name to the names of beans whose class is that
     * type or extends or implements it. Single get and put calls on the map are synchronized, but
     * iterating its values needs the map's own monitor, which removeBeanDefinition takes.
     */
    private Map<String, Set<String>> typeInfos = Collections.synchronizedMap(new HashMap<String, Set<String>>());
    
    //-----------------------------------------------------------------------------------------------
    
    SingletonThreadSafeListableBeanFactory(Application application, 
                                           Object singletonLock, 
                                           Object initializationLock){
        
        // Same setup as the parent-aware constructor below, except that no parent factory is given
        // to the superclass.
        this.applicationName    = application.getApplicationName();
        this.singletonLock      = singletonLock;
        this.initializationLock = initializationLock;
        // Boolean.valueOf gives true only for the text "true" in any letter case, so an unset
        // property (null) or any other text leaves the metadata index off.
        this.beantypeUseMetadata = Boolean.valueOf(System.getProperty("beantype.usemetadata"));
        this.loaderRef = application.getClassLoaderRef();
    }
    
    //-----------------------------------------------------------------------------------------------
    
    SingletonThreadSafeListableBeanFactory(Application application, 
                                           BeanFactory parentBeanFactory, 
                                           Object singletonLock, 
                                           Object initializationLock){
        
        // Bean lookups that find nothing locally can fall through to this parent factory, as in
        // the Spring superclass.
        super(parentBeanFactory);
        
        this.applicationName    = application.getApplicationName();
        this.singletonLock      = singletonLock;
        this.initializationLock = initializationLock;
        this.beantypeUseMetadata = Boolean.valueOf(System.getProperty("beantype.usemetadata"));
        this.loaderRef = application.getClassLoaderRef();
    }
    
    //-----------------------------------------------------------------------------------------------
    
    void initialized(boolean initialized) {
        // Switches the locking of the overrides below. While false, several of them lock
        // initializationLock or take no lock. Once true, they lock singletonLock.
        this.initialized = initialized;
    }
    
    //-----------------------------------------------------------------------------------------------
    
    boolean isBeantypeUseMetadata() {
        // Lets package code know which getBeanNamesForType path is in use.
        return this.beantypeUseMetadata;
    }

    //-----------------------------------------------------------------------------------------------

    void addBeanDefinitionRegistrationListener(BeanRegisterationListener listener) {
        // Listeners are called in the order they were added, after each definition has been stored
        // in the superclass.
        this.beanDefinitionRegistrationListeners.add(listener);
    }

    //-----------------------------------------------------------------------------------------------
    
    void setRefBeanFactory(ConfigurableListableBeanFactoryDelegate refBeanFactory) {
        // Must be set before any bean is created, because applyPropertyValues calls it without a
        // null check.
        this.refBeanFactory = refBeanFactory;
    }
    
    //-----------------------------------------------------------------------------------------------

    @Override
    public void registerCustomEditors(PropertyEditorRegistry registry) {
        // Only delegates; the override adds no behaviour of its own.
        super.registerCustomEditors(registry);
    }

    //-----------------------------------------------------------------------------------------------
    
    /**
     * 并发访问型的merger
     */
    public RootBeanDefinition getMergedLocalBeanDefinitionConcurrently(String beanName) throws BeansException{
        
        // Calls the superclass merge directly and so skips both locks taken by the
        // getMergedLocalBeanDefinition override below.
        return super.getMergedLocalBeanDefinition(beanName);
    }
    
    //=====================================================================================

    /**
     * 重写以支持容器初始化的线程安全性，即容器初始化的过程中线程是安全的
     * 
     * @see org.springframework.beans.factory.support.AbstractBeanFactory#getMergedLocalBeanDefinition(java.lang.String)
     */
    @Override
    public RootBeanDefinition getMergedLocalBeanDefinition(String beanName) throws BeansException {
        
        // The lock is chosen on each call from the current initialized flag: initializationLock
        // during startup, singletonLock afterwards.
        if(!initialized) {
            synchronized (initializationLock) {
                return super.getMergedLocalBeanDefinition(beanName);
            }
        }
        
        synchronized (singletonLock) {
            return super.getMergedLocalBeanDefinition(beanName);
        }
    }
    
    //=====================================================================================

    @Override
    public RootBeanDefinition getMergedBeanDefinition(String name, BeanDefinition bd,
            BeanDefinition containingBd) throws BeanDefinitionStoreException {
        // Delegates unchanged; merging of parent and child definitions is left to the superclass.
        return super.getMergedBeanDefinition(name, bd, containingBd);
    }
    
    //=======================================================================================
    
    @Override
    public void setAllowEagerClassLoading(boolean allowEagerClassLoading) {
        
        // The local copy is read by the scanning path of getBeanNamesForType, and the superclass
        // still gets the same setting.
        this.allowEagerClassLoading = allowEagerClassLoading;
        
        super.setAllowEagerClassLoading(allowEagerClassLoading);
    }
    
    //=======================================================================================

    private boolean requiresEagerInitForType(String factoryBeanName) {
        
        // True when the bean comes from a factory bean that is a FactoryBean with no singleton
        // instance yet. The scan skips such definitions when eager init is not allowed, because
        // asking their type would create the factory.
        return (factoryBeanName != null && isFactoryBean(factoryBeanName) && !containsSingleton(factoryBeanName));
    }
    
    //=======================================================================================
    
    /**
     * 在本Application中注册Bean的定义
     */
    @Override
    public void registerBeanDefinition(String beanName, BeanDefinition beanDefinition) throws BeanDefinitionStoreException {
        
        // The definition is stored first, so listeners, and a removal after a failed indexing,
        // always find it registered.
        super.registerBeanDefinition(beanName, beanDefinition);
        
        for (BeanRegisterationListener listener : this.beanDefinitionRegistrationListeners) {
            listener.beanDefinitionRegistered(beanName, beanDefinition);
        }
        
        if (this.beantypeUseMetadata) {
            // Abstract definitions are never indexed, so the metadata lookup in
            // getBeanNamesForType never returns them. Nor are those without a class name (a
            // factory method's or a child's), which have no class metadata to read.
            if (!beanDefinition.isAbstract() && beanDefinition.getBeanClassName() != null) {
                try {
                    // Example: class C extends B, B extends java.lang.Object, and C implements I.
                    // Then the bean name is added under C, B, java.lang.Object and I.
                    createBeanTypesInfo(beanDefinition.getBeanClassName(), beanName, loaderRef.getResourceLoader());
                } catch (Throwable th) {
                    // Any failure, such as unreadable class metadata, removes the definition
                    // again, and that also removes the name from every index set it was already
                    // added to. Listeners have already been told about the registration at this
                    // point.
                    ApplicationResourceInitializer.logger.warn("invalid bean[{}] detected. this bean will be removed.", beanName, th);
                    removeBeanDefinition(beanName);
                }
            }
        }
    }
    
    //=======================================================================================

    protected void createBeanTypesInfo(String beanClassName, String beanName, ResourceLoader loader) throws Exception {
    	// Sets hold each name once, so reaching a type a second time, for example an interface
    	// inherited along two paths, does not duplicate the entry.
    	Set<String> beanNames = typeInfos.get(beanClassName);
    	if (beanNames != null) {
    		beanNames.add(beanName);
    	} else {
    		beanNames = new HashSet<String>();
    		beanNames.add(beanName);
    		typeInfos.put(beanClassName, beanNames);
    	}
    	
    	// Any exception from reading metadata goes up through every recursive call to the catch in
    	// registerBeanDefinition.
    	ClassMetadata classMetadata = loader.getMetadataReader(beanClassName).getClassMetadata();
    	
    	String superClass = classMetadata.getSuperClassName();
    	// Recursion stops at a missing superclass name, so java.lang.Object is the last key
    	// indexed, and a lookup of Object finds every indexed bean.
    	if (StringUtils.hasText(superClass)) {
    		createBeanTypesInfo(superClass, beanName, loader);
    	}
    	
    	// Each interface is indexed recursively, so interfaces that the listed interfaces extend
    	// are indexed as well.
    	String[] infs = classMetadata.getInterfaceNames();
    	if (infs != null && infs.length > 0) {
    		for (String inf : infs) {
    			createBeanTypesInfo(inf, beanName, loader);
    		}
    	}
    }
    
    //=======================================================================================

    @Override
    protected <T> T doGetBean(String name, Class<T> requiredType,
            Object[] args, boolean typeCheckOnly) throws BeansException {
        
        // Plain delegation; bean creation and type checking stay as the superclass does them.
        return super.doGetBean(name, requiredType, args, typeCheckOnly);
    }
    
    //=======================================================================================

    @Override
    public boolean isTypeMatch(String name, Class<?> targetType) throws NoSuchBeanDefinitionException {
        
        // transformedBeanName removes a leading factory prefix and resolves aliases, so the
        // definition checks below use the canonical name.
        String beanName         = transformedBeanName(name);
        // A null target type is treated as Object.
        Class<?> typeToMatch    = (targetType != null ? targetType : Object.class);
        boolean result          = false;
        RootBeanDefinition mbd  = null;
        PropertyValue pv        = null;
        // MapperFactoryBean definitions are matched only by their mapperInterface property, not by
        // the factory's product type. This needs the bean class to be resolved already, and it
        // goes through the locked merge override.
        if (containsBeanDefinition(beanName)
                && (mbd = getMergedLocalBeanDefinition(beanName)) != null
                && mbd.hasBeanClass()
                && MapperFactoryBean.class == mbd.getBeanClass()) { 
            
            // Match only if the property's value, turned into a string, equals the target type's
            // fully qualified name. Example: mapperInterface "a.UserMapper" matches a.UserMapper
            // but not Object or any superinterface. A definition without the property never
            // matches.
            if ((pv = mbd.getPropertyValues() != null ? mbd.getPropertyValues().getPropertyValue("mapperInterface") : null) != null
                    && pv.getValue().toString().equals(typeToMatch.getName())) {
                result = true;
            } else {
                result = false;
            }
        } else {
            // Every other bean, including names not defined locally, uses the standard superclass
            // type check.
            result = super.isTypeMatch(name, targetType);
        }
        
        return result;
    }
    
    //=======================================================================================
    
    @Override
    public String[] getBeanNamesForType(Class type, boolean includeNonSingletons, boolean allowEagerInit) {
        
        List<String> result = new ArrayList<String>();
        RootBeanDefinition mbd = null;
        boolean isFactoryBean = false;
        boolean matchFound = false;
        
        // Scanning path: each non-alias definition is merged with the unlocked superclass merge
        // and checked with isTypeMatch, so MapperFactoryBean definitions are matched by their
        // mapperInterface value.
        if (!beantypeUseMetadata) {
            String[] beanDefinitionNames = super.getBeanDefinitionNames();
            for (String beanName : beanDefinitionNames) {
                if (!super.isAlias(beanName)) {
                    try {
                        mbd = super.getMergedLocalBeanDefinition(beanName);
                        // Only check bean definition if it is complete.
                        if (!mbd.isAbstract() && (allowEagerInit
                                || ((mbd.hasBeanClass() || !mbd.isLazyInit() || this.allowEagerClassLoading)
                                        && !requiresEagerInitForType(mbd.getFactoryBeanName())))) {
                            // The flags follow the caller's rules. Without allowEagerInit, a
                            // FactoryBean is only checked once its singleton exists. Without
                            // includeNonSingletons, only singleton beans can match.
                            isFactoryBean = isFactoryBean(beanName, mbd);
                            matchFound = ((allowEagerInit || !isFactoryBean || containsSingleton(beanName)))
                                            && (includeNonSingletons || isSingleton(beanName))
                                            && isTypeMatch(beanName, type);
                            if (!matchFound && isFactoryBean) {
                                // In case of FactoryBean, try to match FactoryBean instance itself next.
                                beanName = FACTORY_BEAN_PREFIX + beanName;
                                // beanName now carries the FACTORY_BEAN_PREFIX, and it keeps that
                                // form in the result; the catch block removes the definition.
                                matchFound = (includeNonSingletons || mbd.isSingleton()) && isTypeMatch(beanName, type);
                            }
                            // A name enters the result at most once from this loop: either the
                            // product match or, if that failed, the prefixed factory match.
                            if (matchFound) {
                                result.add(beanName);
                            }
                        }
                    } catch (Throwable th) {
                        ApplicationResourceInitializer.logger.warn("invalid bean[{}] detected. this bean will be removed.", beanName, th);
                        // transformedBeanName removes a factory prefix added above, so the
                        // definition removed is the bean's own definition.
                        removeBeanDefinition(transformedBeanName(beanName));
                    }
                }
            }
        } else {
            // Index path: the allowEagerInit flag is not consulted, and includeNonSingletons only
            // affects the manual-singleton loop below.
            Class<?> typeToMatch 	= (type != null ? type : Object.class);
            
            Set<String> names;
            // Exact lookup by type name. Because every superclass and interface was indexed at
            // registration, asking for a supertype finds the subclasses' beans.
            if ((names = typeInfos.get(typeToMatch.getName())) != null && names.size() > 0)
                result.addAll(names);
            
            // If the requested type is SqlSessionFactory or one of its supertypes, every
            // SqlSessionFactoryBean bean is added by its plain name, which stands for its product.
            // For Object they can already be in the list from the exact lookup above, so the list
            // can hold a name twice.
            if (typeToMatch.isAssignableFrom(SqlSessionFactory.class)) {
            	Set<String> sfbs = typeInfos.get(SqlSessionFactoryBean.class.getName());
            	if (sfbs != null)
            		result.addAll(sfbs);
            } else if ((names = typeInfos.get(FactoryBean.class.getName())) != null && names.size() > 0) {
            	Set<String> sfbs = typeInfos.get(SqlSessionFactoryBean.class.getName());
            	for (String fname : names) {
            		// SqlSessionFactoryBean beans are handled only by the branch above, so they
            		// are skipped here.
            		if (sfbs != null && sfbs.contains(fname))
            			continue;
            		
            		mbd = null;
            		Class<?> productType = null;
                    // This uses the unlocked superclass merge, not this class's locked override. A
                    // factory bean whose product type is not known does not match.
                    if ((mbd = super.getMergedLocalBeanDefinition(fname)) != null
                            && (productType = getTypeForFactoryBean(fname, mbd)) != null
                            && typeToMatch.isAssignableFrom(productType)) {
                    	// The plain name is added, which stands for the factory's product, not for
                    	// the factory itself.
                    	result.add(fname);
                    }
            	}
            }
        }
        
        // Both paths end here. Singletons registered without a definition are checked by instance,
        // using the superclass name list rather than this class's locked override.
        for (String beanName : super.getSingletonNames()) {
            if (!containsBeanDefinition(beanName)) {
                // Only check manually registered singletons.
                if (isFactoryBean(beanName)) {
                    if ((includeNonSingletons || isSingleton(beanName)) && isTypeMatch(beanName, type)) {
                        result.add(beanName);
                        // Match found for this bean: do not match FactoryBean itself anymore.
                        continue;
                    }
                    // In case of FactoryBean, try to match FactoryBean itself next.
                    beanName = FACTORY_BEAN_PREFIX + beanName;
                }
                // Match raw bean instance (might be raw FactoryBean).
                if (isTypeMatch(beanName, type)) {
                    result.add(beanName);
                }
            }
        }

		// The order of the result is the order of discovery: definition matches first, then manual
		// singletons.
		return StringUtils.toStringArray(result);
    }
    
    //=======================================================================================
    
    public void registerSingletonConcurrently(String beanName, Object singletonObject) throws IllegalStateException {
        // Adds the instance through the superclass directly. This skips this class's lock choice
        // and the duplicate-name check that registerSingleton performs.
        super.addSingleton(beanName, singletonObject);
    }
    
    //=======================================================================================
    
    public Object getSingletonConcurrently(String beanName){
        // Returns an early reference from a registered singleton factory when the bean is still
        // being created, without taking singletonLock.
        return super.getSingleton(beanName, true);
    }
    
    //=======================================================================================

    @Override
    public void registerSingleton(String beanName, Object singletonObject) throws IllegalStateException {
        
        // Same lock rule as getMergedLocalBeanDefinition: initializationLock while starting up,
        // singletonLock afterwards.
        if(!initialized) {
            
            synchronized (initializationLock) {
                
                super.registerSingleton(beanName, singletonObject);
            }
        }else {
            
            synchronized (singletonLock){
            
                super.registerSingleton(beanName, singletonObject);
            }
        }
    }
    
    //=======================================================================================

    @Override
    protected void addSingleton(String beanName, Object singletonObject) {
        
        // Spring calls this once a singleton is fully created, so the lock follows the same
        // startup rule as registerSingleton.
        if(!initialized) {
            
            synchronized (initializationLock) {
                
                super.addSingleton(beanName, singletonObject);
            }
        }else {
            
            synchronized (singletonLock){
            
                super.addSingleton(beanName, singletonObject);
            }
        }
    }

    //=======================================================================================
    
    @Override
    protected void addSingletonFactory(String beanName, ObjectFactory singletonFactory) {
        
        // Early-reference factories for beans that are still being created are registered under
        // the same startup-dependent lock.
        if(!initialized) {
            
            synchronized (initializationLock) {
                
                super.addSingletonFactory(beanName, singletonFactory);
            }
        }else {
            
            synchronized (singletonLock){
            
                super.addSingletonFactory(beanName, singletonFactory);
            }
        }
    }
    
    //=======================================================================================

    @Override
    public Object getSingleton(String beanName) {
        
        // Always takes singletonLock, whatever the state of initialized. The superclass routes
        // this call into the overload below, which takes the same monitor again; Java monitors
        // allow that.
        synchronized (singletonLock) {
            
            return super.getSingleton(beanName);
        }
    }
    
    //=======================================================================================

    @Override
    protected Object getSingleton(String beanName, boolean allowEarlyReference) {
        
        synchronized (singletonLock) {
            
            // Guards reads of early references against concurrent registration on the same lock.
            return super.getSingleton(beanName, allowEarlyReference);
        }
    }

    //=======================================================================================
    
    @Override
    public Object getSingleton(String beanName, ObjectFactory singletonFactory) {
        
        // The factory creates the object while singletonLock is held. Threads that share this lock
        // therefore create singletons one after another, and a second caller waits and then sees
        // the finished instance.
        synchronized (singletonLock) {
            
            return super.getSingleton(beanName, singletonFactory);
        }
    }

    //=======================================================================================
    
    @Override
    protected void onSuppressedException(Exception ex) {
        
        // Suppressed exceptions are recorded during singleton creation, so they share the creation
        // lock.
        synchronized (singletonLock) {
            
            super.onSuppressedException(ex);
        }
    }

    //=======================================================================================

    @Override
    protected void removeSingleton(String beanName) {
        
        // Before initialization no lock is taken at all, unlike the add methods, which lock
        // initializationLock.
        if (!initialized) {
            
            super.removeSingleton(beanName);
        } else {
            
            synchronized (singletonLock) {
                
                super.removeSingleton(beanName);
            }
        }
    }

    //=======================================================================================
    
    @Override
    public boolean containsSingleton(String beanName) {
        
        // Not locked in this class.
        return super.containsSingleton(beanName);
    }

    //=======================================================================================

    @Override
    public String[] getSingletonNames() {
        
        // The returned array is taken while singletonLock is held, so it does not include a
        // registration that is only half done.
        synchronized (singletonLock) {
            
            return super.getSingletonNames();
        }
    }

    //=======================================================================================
    
    @Override
    public int getSingletonCount() {
        
        synchronized (singletonLock) {
            
            // The count is read under the same lock as the registration methods that change it.
            return super.getSingletonCount();
        }
    }

    //=======================================================================================
    
    @Override
    public void registerDisposableBean(String beanName, DisposableBean bean) {
        
        synchronized (singletonLock) {
            
            // Disposable beans are registered while singletonLock is held, so destroySingletons,
            // which also locks it after startup, does not run at the same time.
            super.registerDisposableBean(beanName, bean);
        }
    }

    //=======================================================================================
    
    @Override
    public void registerContainedBean(String containedBeanName, String containingBeanName) {
        
        synchronized (singletonLock) {
            
            // Inner-bean relations are recorded under the same lock as the other dependency maps.
            super.registerContainedBean(containedBeanName, containingBeanName);
        }
    }

    //=======================================================================================

    @Override
    public void registerDependentBean(String beanName, String dependentBeanName) {
        
        synchronized (singletonLock) {
            
            // Dependency links are written under singletonLock, so the lookups below, which take
            // the same lock, read them consistently.
            super.registerDependentBean(beanName,dependentBeanName);
        }
    }

    //=======================================================================================
    
    @Override
    protected boolean hasDependentBean(String beanName) {
        
        synchronized (singletonLock) {
            
            // Reads the dependency map under the lock that registerDependentBean writes it under.
            return super.hasDependentBean(beanName);
        }
    } 
    
    //=======================================================================================

    @Override
    public String[] getDependentBeans(String beanName) {
        
        synchronized (singletonLock) {
            
            // The names are read under singletonLock, so a concurrent registerDependentBean is not
            // seen half done.
            return super.getDependentBeans(beanName);
        }
    }

    //=======================================================================================
    
    @Override
    public String[] getDependenciesForBean(String beanName) {
        
        synchronized (singletonLock) {
            
            // Mirrors getDependentBeans in the opposite direction, under the same lock.
            return super.getDependenciesForBean(beanName);
        }
    }
    
    //=======================================================================================
    
    @Override
    protected void applyPropertyValues(String beanName, BeanDefinition mbd, BeanWrapper bw, PropertyValues pvs) {
        
        // The superclass property application is replaced completely: all values, references
        // included, are applied by the delegate.
        refBeanFactory.applyPropertyValuesRefs(beanName, mbd, bw, pvs);
    }
    
    //=======================================================================================

    @Override
    public void destroySingletons() {
        
        // The debug line is written before the lock is taken.
        logger.debug("destroySingletons.......");
        
        // Before initialization, destruction runs without a lock; afterwards it runs under
        // singletonLock, so destroying cannot overlap singleton creation.
        if (!initialized) {
            
            super.destroySingletons();
        } else {
            
            synchronized (singletonLock) {
                
                super.destroySingletons();
            }
        }
    }
    
    //=======================================================================================

    @Override
    public void destroySingleton(String beanName) {
        
        // Same rule as destroySingletons, for a single bean.
        if (!initialized) {
            
            super.destroySingleton(beanName);
        } else {
            
            synchronized (singletonLock) {
                
                super.destroySingleton(beanName);
            }
        }
    }

    //=======================================================================================

    @Override
    protected void destroyBean(String beanName, DisposableBean bean) {
        
        // Same rule again, for the destruction of one bean instance and the beans that depend on
        // it.
        if (!initialized) {
            
            super.destroyBean(beanName, bean);
        } else {
            
            synchronized (singletonLock) {
                
                super.destroyBean(beanName, bean);
            }
        }
    }

    //=======================================================================================
    
    @Override
    public String toString() {
        
        // Example: application name "orders" gives
        // "[SingletonThreadSafeListableBeanFactory:orders]".
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("[SingletonThreadSafeListableBeanFactory:");
        buffer.append(applicationName);
        buffer.append("]");
        
        return buffer.toString();
    }
    
    //=======================================================================================
    
    @Override
    public void removeBeanDefinition(String beanName) throws NoSuchBeanDefinitionException {
        
        // Always takes singletonLock. It is also reached from registerBeanDefinition and
        // getBeanNamesForType when a definition proves invalid. The name leaves the type index too.
        synchronized (singletonLock) {
            
            // The superclass throws NoSuchBeanDefinitionException for an unknown name, and then
            // the index is left unchanged.
            super.removeBeanDefinition(beanName);
            // The map's own monitor has to be held while its values are iterated. The lock order
            // is singletonLock first, then typeInfos.
            synchronized (typeInfos) {
                for (Set<String> names : typeInfos.values()) {
                    // The name is removed from every type's set; keys whose set becomes empty stay
                    // in the map, and lookups skip empty sets.
                    names.remove(beanName);
                }
            }
        }
    }
    
}
