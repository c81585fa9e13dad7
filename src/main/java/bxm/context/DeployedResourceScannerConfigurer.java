/*
 * Turns a prebuilt set of class metadata readers into Spring bean definitions, and then adds the
 * MyBatis session and batch beans that those definitions need. findCandidateComponents filters the
 * readers by annotation, profile and class shape. While it does so, it records which data-access
 * interfaces belong to each datasource and where their mapper files are, in mapperDefs and
 * mapperResources. doScan first runs the superclass scan, which calls findCandidateComponents,
 * postProcessBeanDefinition and checkCandidate. Only after that does it call
 * registerSqlSessionFactory, which reads those two maps, so the order of the two steps is what
 * fills them before they are used. When the batch-container system property is true, it also
 * registers the batch infrastructure beans.
 */
package bxm.context;

import bxm.app.ApplicationDataSource;
import bxm.app.ApplicationResourceInitializer;
import bxm.common.annotaion.BxmCategory;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainerLoader;
import bxm.container.das.DataAccessDefinitions;
import bxm.context.das.DasExceptionTranslator;
import bxm.context.das.session.MapperFactoryBean;
import bxm.context.das.session.SqlSessionFactoryBean;
import bxm.context.das.session.SqlSessionTemplate;
import bxm.instance.das.DataAccessContext;
import bxm.instance.das.TypeHandler;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.support.MetadataReader;
import bxm.service.ServiceDefinitions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.ibatis.logging.EsIBatisLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanMetadataAttribute;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.stereotype.Component;

/**
 * A classpath scanner whose candidates come from the injected beanCandidates set instead of a
 * package search, with extra registration of session-factory, mapper and batch beans after the
 * scan.
 */
public class DeployedResourceScannerConfigurer extends ClassPathBeanDefinitionScanner
{
	
	/**
	 * Property name set on each data-access interface definition to its own class name, read by
	 * MapperFactoryBean once registerSqlSessionFactory assigns that class.
	 */
	public static final String MAPPER_INTERFACE_ATTRIBUTE = "mapperInterface";

	public static final Logger dataAccessLogger = LoggerFactory.getLogger("bxm.context.das.logging");
	
	/**
	 * Metadata attribute key that findCandidateComponents puts on a definition and
	 * postProcessBeanDefinition reads back to force lazy init; both places must use this same key.
	 */
	private final String FORCEDLAZYINIT = "forcedLazyInit";
	
	/**
	 * Class used for the per-datasource query injector unless dasContext names another; compared
	 * by string in registerSqlSessionFactory to decide whether dasContext is injected.
	 */
	private final String DEFAULT_QUERYINJECTOR_BEAN_CLASSNAME="bxm.das.spi.mybatis.QueryInjector";
	
	private final String TIMEOUT_QUERYINJECTOR_BEAN_CLASSNAME="bxm.das.spi.mybatis.TimeOutInjector";
	
	private final String JOBREPOSITORY_FACTORYBEAN_CLASSNAME = "bxm.batch.core.repository.support.JobRepositoryFactory";
	
	private final String DEFAULT_ISOLATION_LEVEL = "ISOLATION_READ_COMMITTED";
	
	private final String DEFAULT_TABLE_PREFIX = "F_BATCH_";
	
	private final String JOBLAUNCHER_BEAN_CLASSNAME = "bxm.batch.core.launch.support.SyncJobLauncher";
	
	private final String JOBEXPLORER_FACTORYBEAN_CLASSNAME = "bxm.batch.core.explorer.support.JobExplorerFactory";
	
	private final String JOBLOCATOR_BEAN_CLASSNAME = "bxm.batch.core.configuration.support.ManagedJobRegistry";
	
	private final String BXM_BATCH_USE_EXTENSION_BEAN = "bxm.batch.use.extension.bean";
	
	private final String BXM_BATCH_DEFAULT_FILE_ENCODING = "UTF-8";
	
	private final String BXM_BATCH_ITEM_MAPPER_CLASSNAME="bxm.batch.item.file.mapping.ItemOmmMapper";
	
	private final String BXM_BATCH_ITEM_AGGREGATOR_CLASSNAME="bxm.batch.item.file.transform.ItemOmmAggregator";
	
	private final String BXM_BATCH_DEFAULT_TARGET_TYPE="bxm.omm.root.IOmmObject";
	
	private final String BXM_BATCH_IRFIXED_CLASSNAME = "bxm.batch.item.file.AsynchronousFlatFileItemReader";
	
	private final String BXM_BATCH_IWFIXED_CLASSNAME = "bxm.batch.item.file.TransactionalFlatFileItemWriter";
	
	private final String BXM_BATCH_IRDELIMITED_CLASSNAME = "bxm.batch.item.file.AsynchronousFlatFileItemReader";
	
	private final String BXM_BATCH_IWDELIMITED_CLASSNAME = "bxm.batch.item.file.TransactionalFlatFileItemWriter";
	
	private final String BXM_BATCH_LINE_MAPPER_CLASSNAME="bxm.batch.item.file.mapping.LineOmmMapper";
	
	private final String BXM_BATCH_LINE_AGGREGATOR_CLASSNAME="bxm.batch.item.file.transform.LineOmmAggregator";
	
	private final String BXM_BATCH_IRXML_CLASSNAME = "bxm.batch.item.file.AsynchronousStaxEventItemReader";
	
	private final String BXM_BATCH_IWXML_CLASSNAME = "bxm.batch.item.file.TransactionalStaxEventItemWriter";
	
	private final String BXM_BATCH_IWMULTIFILE_CLASSNAME = "bxm.batch.ext.bean.IWMultiFile";
	
	private final String BXM_BATCH_IWMULTILINE_CLASSNAME = "bxm.batch.ext.bean.MultiLineItemWriter";
	
	private final String BXM_BATCH_TASKLET_SINGLE_COMMAND_CLASSNAME = "bxm.batch.ext.bean.TaskletSingleCommand";
	
	/**
	 * Instance logger, kept apart from the public static dataAccessLogger.
	 */
	private Logger logger = LoggerFactory.getLogger(DeployedResourceScannerConfigurer.class);
	
	private DataSource containerDataSource;
	
	private DataAccessContext dasContext;
	
	/**
	 * Keyed by the datasource name that data-access annotations give in their "datasource"
	 * attribute; registerSqlSessionFactory creates one session factory per key.
	 */
	private Map<String,ApplicationDataSource> datasources = new HashMap<String,ApplicationDataSource>();
	
	/**
	 * Filled by initPredefinedTypes in the constructor.
	 */
	private Set<Class<?>> predefinedTypes = new HashSet<Class<?>>();
	
	/**
	 * Supplies the application class loader for type handlers and the session factory, its
	 * application name for bean names, and the resource loader passed to the lazy-init filter.
	 */
	private ClassLoaderRef loaderRef;
	
	private boolean sessionFactoryLazyInit;
	
	private LazyInitFilter lazyInitFilter;
	
	/**
	 * The only source of candidates: findCandidateComponents walks this whole set on every call.
	 */
	private Set<MetadataReader> beanCandidates;
	
	/**
	 * Datasource name, then data-access interface class name, then its mapper file; filled during
	 * the scan and passed as mapperLocations.
	 */
	private Map<String,Map<String,Resource>> mapperResources = new HashMap<String,Map<String,Resource>>();
	
	/**
	 * Datasource name to the data-access interface definitions found for it, in scan order; turned
	 * into mapper factory beans after the session factory is registered.
	 */
	private Map<String,List<GenericBeanDefinition>> mapperDefs = new HashMap<String,List<GenericBeanDefinition>>();
	
	/**
	 * A fresh StandardEnvironment, so checkProfile sees only the profiles that system properties
	 * or environment variables activate.
	 */
	private Environment environment;
	
	/**
	 * Filled once per class load with whichever JSR-250 and JSR-330 bean annotations the context
	 * class loader can find; it holds zero, one or two types, and isCandidateComponent checks
	 * each.
	 */
	private static Set<Class<?>> JSRTypes = new HashSet<Class<?>>();
	
	static{
		// A missing annotation class is simply left out, so scanning still works without those
		// APIs on the path.
		try {
			Class<?> type = Thread.currentThread().getContextClassLoader().loadClass("javax.annotation.ManagedBean");
			if(type != null){
				JSRTypes.add(type);
			}
		}catch(ClassNotFoundException ce){
			
		}
		try {
			Class<?> type = Thread.currentThread().getContextClassLoader().loadClass("javax.inject.Named");
			if(type != null){
				JSRTypes.add(type);
			}
		}catch(ClassNotFoundException ce){
			
		}
	}
	
	/**
	 * datasources replaces the field's default map. beanCandidates is the context's own set, which
	 * a refresh scans again.
	 */
	public DeployedResourceScannerConfigurer(Set<MetadataReader> beanCandidates,BeanDefinitionRegistry registry,DataSource containerDataSource,DataAccessContext dasContext,
			Map<String,ApplicationDataSource> datasources,ClassLoaderRef loaderRef,boolean useDefaultFilters,boolean sessionFactoryLazyInit,LazyInitFilter lazyInitFilter) 
	{
		// The superclass decides, from useDefaultFilters, whether its standard include filters are
		// installed.
		super(registry, useDefaultFilters);
		
		this.beanCandidates = beanCandidates;
		
		this.containerDataSource = containerDataSource;
		
		this.dasContext = dasContext;
		
		this.datasources = datasources;
		
		this.loaderRef = loaderRef;
		
		this.sessionFactoryLazyInit = sessionFactoryLazyInit;
		
		this.lazyInitFilter = lazyInitFilter;
		
		environment = new StandardEnvironment();
		
		//bypass log library
		try {
			// Points MyBatis's static logConstructor field at EsIBatisLogger's String constructor
			// by reflection, so MyBatis log output goes through that logger class. The field is
			// static, so the object passed to set is ignored. Any failure, such as a missing class
			// or field, is only logged and construction goes on with MyBatis's own logging.
			Class<?> fc = Thread.currentThread().getContextClassLoader().loadClass("org.apache.ibatis.logging.LogFactory");
			Field field = fc.getDeclaredField("logConstructor");
			field.setAccessible(true);
			field.set(fc, EsIBatisLogger.class.getConstructor(new Class[]{String.class}));
		}catch(Throwable th){
			logger.error(th.getMessage(),th);
		}
		
		// The exception translator for the container datasource is registered next, once per
		// scanner built.
		initPredefinedTypes();
		
		//register default exception translator.
		DasExceptionTranslator.dasExceptionTranslator(containerDataSource);
	}
	
	/**
	 * basePackage is not consulted; each call filters the whole beanCandidates set and returns the
	 * definitions in set order. Besides the result, it fills mapperResources and mapperDefs for
	 * data-access interfaces, which registerSqlSessionFactory reads later.
	 */
	public Set<BeanDefinition> findCandidateComponents(String basePackage) 
	{
		Set<BeanDefinition> candidates = new LinkedHashSet<BeanDefinition>();
		
		//doScan 하는 경우 아래와 같이 metadata factory를 생성해야 아래 type정보를 만들 수 있음
		CachingMetadataReaderFactory factory = new CachingMetadataReaderFactory(getResourceLoader());
		
		try 
		{
			//cast to url string
			for (MetadataReader reader : beanCandidates) 
			{
				// The class file's URL becomes the definition's resource and source and appears in
				// the error text if this reader fails.
				Resource resource = new UrlResource(reader.getResourceURL());
				
				try 
				{
					// Checks run cheapest-first and short-circuit: a reader with no managed
					// annotation is never profile-checked, and one rejected by profile never
					// reaches checkComponentType.
					if (isCandidateComponent(reader) && checkProfile(reader) && this.checkComponentType(reader)) 
					{
						GenericBeanDefinition bd = null;
						
						// A copy is needed because BxmCategory is removed before counting, and the
						// reader's own set must stay intact.
						Set<String> annotations = new HashSet<String>();
						annotations.addAll(reader.getAnnotationMetadata().getAnnotationTypes());
						annotations.remove(BxmCategory.class.getName());
						
						// With more than one remaining annotation, a ScannedGenericBeanDefinition
						// keeps the full annotation metadata, so the superclass can apply
						// annotation-driven scope, naming and common attributes. For example, a
						// class with only BxmCategory plus one other annotation counts as one and
						// gets a plain definition that carries just the class name.
						if(annotations != null && annotations.size() > 1 )
						{
							org.springframework.core.type.classreading.MetadataReader metadataReader = factory.getMetadataReader(resource);
							bd = new ScannedGenericBeanDefinition(metadataReader);
						}else
						{
							bd = new GenericBeanDefinition();
							bd.setBeanClassName(reader.getClassMetadata().getClassName());
						}

						bd.setResource(resource);
						bd.setSource(resource);
						
						// A null filter means no class is forced lazy; otherwise the filter
						// decides per class name with the application resource loader.
						if(lazyInitFilter != null && lazyInitFilter.checkLazyInitRuleFilter(reader.getClassMetadata().getClassName(),loaderRef.getResourceLoader()))
						{
							bd.addMetadataAttribute(new BeanMetadataAttribute(FORCEDLAZYINIT,true));
						}
						
						candidates.add(bd);
						
						//POJO DBIO인 경우 mapper 설정이 필요하다.
						Map<String,Object> attributes = reader.getAnnotationMetadata().getAnnotationAttributes(DataAccessDefinitions.AnnotatedConfig.DATAACCESS_OBJECT_ANNOTATION_CLASSNAME);
						
						if((attributes == null || attributes.size() == 0 ) )
						{
							attributes = reader.getAnnotationMetadata().getAnnotationAttributes(DataAccessDefinitions.AnnotatedConfig.DATAACCESS_OBJECT_METAANNOTATION_CLASSNAME);
						}
						
						if(attributes != null && attributes.size() != 0 )
						{	
							String datasource = (String)attributes.get("datasource");
							String mapper = (String)attributes.get("mapper");
							
							// Both attributes must have text; a data-access class lacking either
							// one stays a plain bean with no mapper wiring.
							if(StringUtils.hasText(datasource) && StringUtils.hasText(mapper))
							{
								//datasource가 유효하지 않으면 remove!!
								if(!this.datasources.containsKey(datasource)){
									// The definition is dropped from the returned candidates, so
									// the superclass will not register it. The steps below still
									// record its mapper resource and its entry under this
									// datasource name, but registerSqlSessionFactory only reads
									// entries for names in datasources.
									ApplicationResourceInitializer.logger.warn("invalid datasource name in DBIO [{}/{}], this DBIO will be removed in registry.",datasource,bd.getBeanClassName());
									candidates.remove(bd);
								}
								defineMapperResources(datasource, reader.getClassMetadata().getClassName(), mapper);
								// The same definition object placed in candidates is changed here
								// and later in registerSqlSessionFactory, so these properties and
								// the later bean class apply to the object the scan registers.
								bd.getPropertyValues().add(MAPPER_INTERFACE_ATTRIBUTE,bd.getBeanClassName());
								bd.getPropertyValues().add("addToConfig",true);
								
								// Groups definitions per datasource while keeping scan order; a
								// datasource seen for the first time gets a new list.
								if(this.mapperDefs.containsKey(datasource))
								{
									List<GenericBeanDefinition> defs = this.mapperDefs.get(datasource);
									defs.add(bd);
								}else
								{
									List<GenericBeanDefinition> defs = new ArrayList<GenericBeanDefinition>();
									defs.add(bd);
									mapperDefs.put(datasource, defs);
								}
							}
						}
					}
				}
				catch (Throwable th) 
				{
					// Any failure for one reader stops the whole scan and names the offending
					// resource.
					throw new BeanDefinitionStoreException("Failed to read candidate component class: " + resource,th);
				}
			}
			
			return candidates;
		}
		catch (Exception ex) 
		{
			// Also catches the per-reader exception above, so a failure comes out wrapped twice,
			// with the resource message as the cause.
			throw new BeanDefinitionStoreException("failure during classpath scanning",ex);
		}
	}
	
	
	/**
	 * Data-access classes must be interfaces, since they become mapper proxies; all other classes
	 * must be concrete. Both kinds must be independent, meaning top-level or static nested. Any
	 * error while reading metadata is logged and the class is rejected.
	 */
	private boolean checkComponentType(MetadataReader reader) 
	{
		try 
		{
			Set<String> annotationTypes = reader.getAnnotationMetadata().getAnnotationTypes();
			Set<String> metaAnnotationTypes = reader.getAnnotationMetadata().getMetaAnnotationTypes(DataAccessDefinitions.AnnotatedConfig.DATAACCESS_OBJECT_METAANNOTATION_CLASSNAME);
			
			//POJO의 경우도 지원
			if(annotationTypes != null && annotationTypes.contains(DataAccessDefinitions.AnnotatedConfig.DATAACCESS_OBJECT_ANNOTATION_CLASSNAME) || 
					(metaAnnotationTypes != null && metaAnnotationTypes.contains(DataAccessDefinitions.AnnotatedConfig.DATAACCESS_OBJECT_METAANNOTATION_CLASSNAME)))
			{
				// Example: a data-access interface declared as an inner member of another class
				// fails isIndependent and is rejected even though it is an interface.
				return reader.getClassMetadata().isInterface() && reader.getClassMetadata().isIndependent();
			}
			
			return reader.getClassMetadata().isConcrete() && reader.getClassMetadata().isIndependent();
				
		} catch (Throwable th) 
		{
			logger.warn("ignored invalid bean definition [{}].",reader,th);
		}
		
		return false;
	}

	/**
	 * Accepts a class in one of three cases, tried in order. First, it carries the managed-object,
	 * data-access or Spring Component annotation, directly or as a meta-annotation. Second, it has
	 * at least one method with the service-operation annotation. Third, it carries one of the JSR
	 * types directly. Any metadata error is logged as a warning and treated as not a candidate.
	 */
	private boolean isCandidateComponent(MetadataReader reader)  throws IOException 
	{
		try{
			boolean managedType =  reader.getAnnotationMetadata().hasAnnotation(ServiceDefinitions.AnnotatedConfig.MANAGED_OBJECT_ANNOTATION_CLASSNAME) ||
									reader.getAnnotationMetadata().hasMetaAnnotation(ServiceDefinitions.AnnotatedConfig.MANAGED_OBJECT_ANNOTATION_CLASSNAME)
						|| reader.getAnnotationMetadata().hasAnnotation(DataAccessDefinitions.AnnotatedConfig.DATAACCESS_OBJECT_ANNOTATION_CLASSNAME) ||
									reader.getAnnotationMetadata().hasMetaAnnotation(DataAccessDefinitions.AnnotatedConfig.DATAACCESS_OBJECT_METAANNOTATION_CLASSNAME)
						|| reader.getAnnotationMetadata().hasAnnotation(Component.class.getName()) 
						|| reader.getAnnotationMetadata().hasMetaAnnotation(Component.class.getName());
					
			//processing only managed type classes. 
			if(managedType)
			{
				return managedType;
			}
			
			boolean managedMethodContained = reader.getAnnotationMetadata().hasAnnotatedMethod(ServiceDefinitions.AnnotatedConfig.SERVICEOPERATION_ANNOTATION_CLASS.getName());
			
			if(managedMethodContained)
			{
				return managedMethodContained;
			}
			
			// The loop stops at the first JSR annotation found; with an empty JSRTypes it leaves
			// jsrType false.
			boolean jsrType = false;
			for(Class<?> type : JSRTypes)
			{
				jsrType = reader.getAnnotationMetadata().hasAnnotation(type.getName());
				if(jsrType) break;
			}
			
			if(jsrType)
			{
				return jsrType;
			}
			
		} catch (Throwable th) {
			ApplicationResourceInitializer.logger.warn("ignored invalid resource [{}].",reader.getResourceURL(),th);
		}
		
		return false;
	}
	
	/**
	 * Only a direct Profile annotation is examined. Without one the class is always accepted. With
	 * one, the class is kept when the environment accepts any listed profile; for example, a class
	 * marked "dev" passes only when "dev" is active.
	 */
	protected boolean checkProfile( MetadataReader reader ) 
	{
		if (!reader.getAnnotationMetadata().hasAnnotation(Profile.class.getName())) {
			return true;
		}
		Map<String, Object> attributes = reader.getAnnotationMetadata().getAnnotationAttributes(Profile.class.getName());
		return environment.acceptsProfiles((String[]) attributes.get("value"));
	}
	
	/**
	 * Registration order matters here. super.doScan registers the scanned beans and fills the
	 * mapper maps first. registerSqlSessionFactory then adds session factories and rewires mapper
	 * definitions using those maps. The batch beans, which need the container datasource, come
	 * last and only when the batch-container system property parses as true.
	 */
	@Override
	protected Set<BeanDefinitionHolder> doScan(String... basePackages) 
	{
		Set<BeanDefinitionHolder> beanDefinitions = super.doScan(basePackages);
		
		registerSqlSessionFactory();
		
		if(Boolean.valueOf(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH))){
			registerBatchComponents(getRegistry());
		}
		
		return beanDefinitions;
	}
	
	/**
	 * The superclass applies its default settings first. A definition then becomes lazy only if
	 * the forced-lazy attribute is present and its string form parses as true, ignoring case. It
	 * is never switched back to eager here.
	 */
	@Override
	protected void postProcessBeanDefinition(AbstractBeanDefinition beanDefinition, String beanName) 
	{
		super.postProcessBeanDefinition(beanDefinition, beanName);
		
		BeanMetadataAttribute metaAttr = beanDefinition.getMetadataAttribute(FORCEDLAZYINIT);

		if(metaAttr != null && metaAttr.getValue() != null && Boolean.valueOf(metaAttr.getValue().toString())){
			beanDefinition.setLazyInit(true);
		}
	}

	/**
	 * Registers repository, launcher, explorer and job registry in that order. The launcher
	 * receives the repository as a live object fetched by name, so the repository must already be
	 * registered. That fetch also needs the registry to be a BeanFactory, and it creates the
	 * repository during the scan.
	 */
	private void registerBatchComponents(BeanDefinitionRegistry registry) {
		GenericBeanDefinition beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(JOBREPOSITORY_FACTORYBEAN_CLASSNAME);
		beanDef.getPropertyValues().add("tablePrefix",DEFAULT_TABLE_PREFIX); 
		beanDef.getPropertyValues().add("isolationLevelForCreate",DEFAULT_ISOLATION_LEVEL);
		beanDef.getPropertyValues().add("dataSource",containerDataSource);
		// The repository is created with the container datasource, the table prefix and the create
		// isolation level set by the lines above.
		getRegistry().registerBeanDefinition("jobRepository", beanDef);
		logger.debug("jobRespository [{}] is registered.",beanDef);
		
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(JOBLAUNCHER_BEAN_CLASSNAME);
		beanDef.getPropertyValues().add("jobRepository",((BeanFactory)getRegistry()).getBean("jobRepository"));
		getRegistry().registerBeanDefinition("jobLauncher", beanDef);
		logger.debug("jobLauncher [{}] is registered.",beanDef);
		
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(JOBEXPLORER_FACTORYBEAN_CLASSNAME);
		beanDef.getPropertyValues().add("dataSource",containerDataSource);
		getRegistry().registerBeanDefinition("jobExplorer", beanDef);
		logger.debug("jobExplorer [{}] is registered.",beanDef);
		
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(JOBLOCATOR_BEAN_CLASSNAME);
		getRegistry().registerBeanDefinition("jobRegistry", beanDef);
		logger.debug("jobRegistry [{}] is registered.",beanDef);
		
		// The extension templates are added only when this system property is "true", ignoring
		// case; when it is absent, it defaults to false.
		if(Boolean.valueOf(System.getProperty(BXM_BATCH_USE_EXTENSION_BEAN,"false"))){
			registerExtensionBatchComponents(registry);
		}
	}
	
	/**
	 * Each definition here is abstract, so it serves only as a parent template that job
	 * configurations extend by bean name and override. It is never created on its own. Readers and
	 * writers that share a class differ only in the nested mapper or aggregator they carry.
	 */
	private void registerExtensionBatchComponents(BeanDefinitionRegistry registry) {
		//command
		GenericBeanDefinition beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName("bxm.batch.ext.bean.TaskletCommand");
		beanDef.setAbstract(true);
		getRegistry().registerBeanDefinition("TaskletCommand", beanDef);
		logger.debug("TaskletCommand [{}] is registered.",beanDef);
		
		//file delete
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName("bxm.batch.ext.bean.TaskletFileDelete");
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("strict", "false");
		getRegistry().registerBeanDefinition("TaskletFileDelete", beanDef);
		logger.debug("TaskletFileDelete [{}] is registered.",beanDef);
		
		//sleep
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName("bxm.batch.ext.bean.TaskletSleep");
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("sleepSeconds", "0");
		getRegistry().registerBeanDefinition("TaskletSleep", beanDef);
		logger.debug("TaskletSleep [{}] is registered.",beanDef);
		
		//irfixed
		beanDef = new GenericBeanDefinition();
		// Fixed-length and delimited readers use the same reader class. The nested itemMapper
		// here, versus lineMapper below, is what sets their line handling apart.
		beanDef.setBeanClassName(BXM_BATCH_IRFIXED_CLASSNAME);
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDef.getPropertyValues().add("strict", "true");
		
		// An inner definition: each child bean built from this template gets its own mapper
		// instance with UTF-8 encoding and the common target type.
		GenericBeanDefinition beanDefItemMapper = new GenericBeanDefinition();
		beanDefItemMapper.setBeanClassName(BXM_BATCH_ITEM_MAPPER_CLASSNAME);
		beanDefItemMapper.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDefItemMapper.getPropertyValues().add("targetType", BXM_BATCH_DEFAULT_TARGET_TYPE);
		
		beanDef.getPropertyValues().add("itemMapper", beanDefItemMapper);
		getRegistry().registerBeanDefinition("IRFixed", beanDef);
		logger.debug("IRFixed [{}] is registered.",beanDef);
		
		//iwfixed
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(BXM_BATCH_IWFIXED_CLASSNAME);
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDef.getPropertyValues().add("compressed", "false");
		
		GenericBeanDefinition beanDefItemAggregator = new GenericBeanDefinition();
		beanDefItemAggregator.setBeanClassName(BXM_BATCH_ITEM_AGGREGATOR_CLASSNAME);
		beanDefItemAggregator.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDefItemAggregator.getPropertyValues().add("targetType", BXM_BATCH_DEFAULT_TARGET_TYPE);
		
		beanDef.getPropertyValues().add("itemAggregator", beanDefItemAggregator);
		getRegistry().registerBeanDefinition("IWFixed", beanDef);
		logger.debug("IWFixed [{}] is registered.",beanDef);
		
		//irdelimited
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(BXM_BATCH_IRDELIMITED_CLASSNAME);
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDef.getPropertyValues().add("strict", "true");
		
		// Default comma delimiter; a child definition can override it along with the encoding.
		GenericBeanDefinition beanDefLineMapper = new GenericBeanDefinition();
		beanDefLineMapper.setBeanClassName(BXM_BATCH_LINE_MAPPER_CLASSNAME);
		beanDefLineMapper.getPropertyValues().add("delimiter", ",");
		beanDefLineMapper.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDefLineMapper.getPropertyValues().add("targetType", BXM_BATCH_DEFAULT_TARGET_TYPE);
		
		beanDef.getPropertyValues().add("lineMapper", beanDefLineMapper);
		getRegistry().registerBeanDefinition("IRDelimited", beanDef);
		logger.debug("IRDelimited [{}] is registered.",beanDef);
		
		//iwdelimited
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(BXM_BATCH_IWDELIMITED_CLASSNAME);
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDef.getPropertyValues().add("compressed", "false");
		
		GenericBeanDefinition beanDefLineAggregator = new GenericBeanDefinition();
		beanDefLineAggregator.setBeanClassName(BXM_BATCH_LINE_AGGREGATOR_CLASSNAME);
		beanDefLineAggregator.getPropertyValues().add("delimiter", ",");
		beanDefLineAggregator.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		beanDefLineAggregator.getPropertyValues().add("targetType", BXM_BATCH_DEFAULT_TARGET_TYPE);
		
		beanDef.getPropertyValues().add("lineAggregator", beanDefLineAggregator);
		getRegistry().registerBeanDefinition("IWDelimited", beanDef);
		logger.debug("IWDelimited [{}] is registered.",beanDef);
		
		//irxml
		beanDef = new GenericBeanDefinition();
		// Unlike the other readers and writers, the XML reader gets no encoding default here.
		beanDef.setBeanClassName(BXM_BATCH_IRXML_CLASSNAME);
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("strict", "true");
		getRegistry().registerBeanDefinition("IRXml", beanDef);
		logger.debug("IRXml [{}] is registered.",beanDef);
		
		//iwxml
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(BXM_BATCH_IWXML_CLASSNAME);
		beanDef.setAbstract(true);
		beanDef.getPropertyValues().add("encoding", BXM_BATCH_DEFAULT_FILE_ENCODING);
		getRegistry().registerBeanDefinition("IWXml", beanDef);
		logger.debug("IWXml [{}] is registered.",beanDef);
		
		//iwmultifile
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(BXM_BATCH_IWMULTIFILE_CLASSNAME);
		beanDef.setAbstract(true);
		getRegistry().registerBeanDefinition("IWMultiFile", beanDef);
		logger.debug("IWMultiFile [{}] is registered.",beanDef);

		//multiline item writer
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(BXM_BATCH_IWMULTILINE_CLASSNAME);
		beanDef.setAbstract(true);
		getRegistry().registerBeanDefinition("IWMultiLine", beanDef);
		logger.debug("IWMultiLine [{}] is registered.",beanDef);
		
		//single command
		beanDef = new GenericBeanDefinition();
		beanDef.setBeanClassName(BXM_BATCH_TASKLET_SINGLE_COMMAND_CLASSNAME);
		beanDef.setAbstract(true);
		getRegistry().registerBeanDefinition("TaskletSingleCommand", beanDef);
		logger.debug("TaskletSingleCommand [{}] is registered.",beanDef);

	}

	/**
	 * Replaces the scanner's own name-conflict check. Any bean name already in the registry causes
	 * the new definition to be skipped, so the first one registered wins. A warning is logged with
	 * a Throwable that carries the current stack trace.
	 */
	protected boolean checkCandidate(String beanName, BeanDefinition beanDefinition) throws IllegalStateException 
	{
		if (!this.getRegistry().containsBeanDefinition(beanName)) 
		{
			return true;
		}
		
		logger.warn("Annotation-specified bean [{}] for bean class [{}] is already registered. bean[{}] for bean class [{}] will be ignored.",
				beanName,getRegistry().getBeanDefinition(beanName).getBeanClassName(),beanName,beanDefinition.getBeanClassName(),new Throwable());
		
		return false;
	}
	
	/**
	 * Builds one session factory per datasource, in the map's iteration order. For each one it
	 * registers a timeout injector, a query injector and the factory itself. It then turns every
	 * recorded data-access interface of that datasource into a mapper factory bean with its own
	 * session template.
	 */
	private void registerSqlSessionFactory() 
	{
		for(String dsName : datasources.keySet())
		{
			ApplicationDataSource appDatasource = datasources.get(dsName);
			GenericBeanDefinition sessionFactoryDef = new GenericBeanDefinition();
			sessionFactoryDef.setBeanClass(SqlSessionFactoryBean.class);
			sessionFactoryDef.getPropertyValues().add("dataSourceName",dsName);
			sessionFactoryDef.getPropertyValues().add("dataSource",appDatasource.getDatasource());
			sessionFactoryDef.getPropertyValues().add("applicationDataSource",appDatasource);
			sessionFactoryDef.getPropertyValues().add("dasContext",dasContext);
			// The session factory gets the application class loader only through a weak reference.
			sessionFactoryDef.getPropertyValues().add("loaderRef",new WeakReference<ClassLoader>(loaderRef.getClassLoader()));
			sessionFactoryDef.getPropertyValues().add("lazyInit",sessionFactoryLazyInit);
			
			GenericBeanDefinition timeoutInjectorDef = new GenericBeanDefinition();
			timeoutInjectorDef.setBeanClassName(TIMEOUT_QUERYINJECTOR_BEAN_CLASSNAME);
			// A GUID suffix gives each datasource its own injector bean name, so injectors of
			// different datasources never collide.
			String timeoutInjectorName = "TINJECTOR_"+SystemUtils.generateGUID();
			getRegistry().registerBeanDefinition(timeoutInjectorName, timeoutInjectorDef);
			
			GenericBeanDefinition queryInjectorDef = new GenericBeanDefinition();
			queryInjectorDef.setBeanClassName(DEFAULT_QUERYINJECTOR_BEAN_CLASSNAME);
			
			// When dasContext is null, the default injector class is kept and no dasContext
			// property is set. With a configured class name, dasContext is injected only if that
			// name equals the default class. With no configured name, the default class always
			// receives it.
			if(dasContext != null){
				//custom injector ? 
				if(dasContext.getQueryInjector() != null && StringUtils.hasText(dasContext.getQueryInjector().getQueryInjectorClassName())){
					
					queryInjectorDef.setBeanClassName(dasContext.getQueryInjector().getQueryInjectorClassName());
					
					if(dasContext.getQueryInjector().getQueryInjectorClassName().equals(this.DEFAULT_QUERYINJECTOR_BEAN_CLASSNAME)) {
						queryInjectorDef.getPropertyValues().add("dasContext",dasContext);	
					}
					
					logger.debug("configed queryInjector[{}] is applied.",dasContext.getQueryInjector().getQueryInjectorClassName());
				} else {
					queryInjectorDef.getPropertyValues().add("dasContext",dasContext);
				}
				
				//typehandler
				if(dasContext.getTypeHandlers() != null && dasContext.getTypeHandlers().size() > 0){
					List<TypeHandler> handlers = new ArrayList<TypeHandler>();
					for(TypeHandler handlerConf : dasContext.getTypeHandlers())
					{
						try {
							//init for using mybatis.
							handlerConf.setTypeClass(loaderRef.getClassLoader().loadClass(handlerConf.getJavaType()));
							handlerConf.setJavaType(handlerConf.getJavaType());
							handlerConf.setJdbcType(handlerConf.getJdbcType());
							handlerConf.setHandler(loaderRef.getClassLoader().loadClass(handlerConf.getHandlerClassName()).newInstance());
							
							handlers.add(handlerConf);
						} catch (Throwable th) {
							logger.warn("configed typehandler [{}] is not applied.",handlerConf.getHandlerClassName(),th);
						}
					}
					
					// The property is set only when at least one handler loaded; if all failed,
					// the factory gets no handler array.
					if(handlers.size() > 0) {
						sessionFactoryDef.getPropertyValues().add("udefinedTypeHandlers",handlers.toArray(new TypeHandler[handlers.size()]));
						logger.debug("configed typeHandler [{}] is applied.",handlers);
					}
				}
			}
			
			String injectorName = "QINJECTOR_"+SystemUtils.generateGUID();
			getRegistry().registerBeanDefinition(injectorName, queryInjectorDef);
			// The order in this list is the plugin order: the timeout injector first, then the
			// query injector, both resolved by name when the factory is built.
			ManagedList<RuntimeBeanReference> plugins = new ManagedList<RuntimeBeanReference>();
			plugins.add(new RuntimeBeanReference(timeoutInjectorName));
			plugins.add(new RuntimeBeanReference(injectorName));
			sessionFactoryDef.getPropertyValues().add("plugins",plugins);
			
			if(mapperResources.containsKey(dsName))
			{
				sessionFactoryDef.getPropertyValues().add("mapperLocations",mapperResources.get(dsName));
			}
			
			// The name is the application name and datasource name joined with dots; for example,
			// application "acct" and datasource "MainDS" give "datasource.acct.MainDS".
			String sfBeanName = "datasource."+loaderRef.getClassLoader().getApplicationName()+"."+dsName;
			getRegistry().registerBeanDefinition(sfBeanName, sessionFactoryDef);
			
			//mapper interface는 반드시 datasource 다음에 생성.
			if(this.mapperDefs.containsKey(dsName))
			{
				// These definitions were already registered by the scan; here they are only
				// rewired. The session factory name must be fixed before this step because each
				// template refers to it by name.
				List<GenericBeanDefinition> defs = mapperDefs.get(dsName);
				
				for(GenericBeanDefinition def : defs)
				{
					//sqltemplate 도 생성해야 함.
					GenericBeanDefinition stDef = new GenericBeanDefinition();
					stDef.setBeanClass(SqlSessionTemplate.class);
					// The template gets the session factory as a by-name constructor reference,
					// resolved only when the template is created.
					stDef.getConstructorArgumentValues().addGenericArgumentValue(new RuntimeBeanReference(sfBeanName));
					String stName = "STEMPLATE_"+SystemUtils.generateGUID();
					getRegistry().registerBeanDefinition(stName, stDef);
					
					def.getPropertyValues().add("sqlSessionTemplate",new RuntimeBeanReference(stName));
					// The interface class name stays in the mapperInterface property, while the
					// bean class becomes the factory that builds the mapper for it.
					def.setBeanClass(MapperFactoryBean.class);
				}
			}
		}
	}
	
	/**
	 * Records the mapper file for one data-access interface under its datasource. A null resource
	 * is logged with a stack trace and nothing is recorded. A second interface with the same class
	 * name replaces the earlier entry.
	 */
	private void defineMapperResources(String datasourceName, String interfaceName, String mapperlocation) 
	{
		//mapper resource를 먼저 등록해야 한다!!!
		Resource mapperResource = getResourceLoader().getResource(mapperlocation);
		
		if (mapperResource == null) 
		{
			logger.warn("mapper resource [{}] is not exist or can not be readable.",mapperlocation,new Throwable());
		}else 
		{
			if(mapperResources.containsKey(datasourceName))
			{
				Map<String,Resource> res = mapperResources.get(datasourceName);
				res.put(interfaceName, mapperResource);
			}else
			{
				Map<String,Resource> res = new HashMap<String,Resource>();
				// For a datasource seen for the first time, the location is resolved again rather
				// than reusing mapperResource.
				res.put(interfaceName, getResourceLoader().getResource(mapperlocation));
				mapperResources.put(datasourceName, res);
			}
		}
	}
	
	/**
	 * Fills predefinedTypes with the wrapper and primitive number and boolean types and their
	 * arrays, String, Date, BigDecimal, Object and their arrays, the basic collection interfaces
	 * with HashMap and ArrayList, and ResultSet. The set keeps one entry per class.
	 */
	private void initPredefinedTypes() 
	{
		predefinedTypes.add(String.class);
		predefinedTypes.add(Byte.class);
		predefinedTypes.add(Long.class);
		predefinedTypes.add(Short.class);
		predefinedTypes.add(Integer.class);
		predefinedTypes.add(Integer.class);
		predefinedTypes.add(Double.class);
		predefinedTypes.add(Float.class);
		predefinedTypes.add(Boolean.class);
		
		predefinedTypes.add(Byte[].class);
		predefinedTypes.add(Long[].class);
		predefinedTypes.add(Short[].class);
		predefinedTypes.add(Integer[].class);
		predefinedTypes.add(Integer[].class);
		predefinedTypes.add(Double[].class);
		predefinedTypes.add(Float[].class);
		predefinedTypes.add(Boolean[].class);
		
		predefinedTypes.add(Byte.TYPE);
		predefinedTypes.add(Long.TYPE);
		predefinedTypes.add(Short.TYPE);
		predefinedTypes.add(Integer.TYPE);
		predefinedTypes.add(Integer.TYPE);
		predefinedTypes.add(Double.TYPE);
		predefinedTypes.add(Float.TYPE);
		predefinedTypes.add(Boolean.TYPE);

		predefinedTypes.add(byte[].class);
		predefinedTypes.add(long[].class);
		predefinedTypes.add(short[].class);
		predefinedTypes.add(int[].class);
		predefinedTypes.add(int[].class);
		predefinedTypes.add(double[].class);
		predefinedTypes.add(float[].class);
		predefinedTypes.add(boolean[].class);
		
		predefinedTypes.add(Date.class);
		predefinedTypes.add(BigDecimal.class);
		predefinedTypes.add(BigDecimal.class);
		predefinedTypes.add(Object.class);
		
		predefinedTypes.add(Date[].class);
		predefinedTypes.add(BigDecimal[].class);
		predefinedTypes.add(BigDecimal[].class);
		predefinedTypes.add(Object[].class);
		
		predefinedTypes.add(Map.class);
		predefinedTypes.add(HashMap.class);
		
		predefinedTypes.add(List.class);
		predefinedTypes.add(ArrayList.class);
		
		predefinedTypes.add(Collection.class);
		predefinedTypes.add(Iterator.class);
		predefinedTypes.add(ResultSet.class);
	}
}
