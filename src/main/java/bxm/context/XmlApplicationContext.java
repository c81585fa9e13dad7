/*
 * Builds and runs a Spring context for one deployed application, reading bean definitions from
 * scanned classes, from configured XML locations and, when the container runs in batch mode, from
 * job XML chosen through system properties. refresh() switches the thread context class loader to
 * the application's loader, and Spring's template then calls the overrides here in turn. Bean
 * factory creation wraps a SingletonThreadSafeListableBeanFactory in a
 * ConfigurableListableBeanFactoryDelegate. loadBeanDefinitions sorts processor and listener bean
 * names into sets, postProcessBeanFactory instantiates predefined infrastructure processors, and
 * the invoke and register steps work from those sets rather than from type lookups on the factory.
 * Regular singletons are not created during refresh; preInstantiate creates them when it is
 * called. Startup and shutdown share one monitor, and the active flag is guarded by another.
 */
package bxm.context;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainerLoader;
import bxm.context.das.session.MapperFactoryBean;
import bxm.context.das.session.SqlSessionFactoryBean;
import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.ClassMetadata;
import bxm.instance.loader.support.MetadataReader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.Aware;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.LifecycleProcessor;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.OrderComparator;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;

public class XmlApplicationContext extends
        FileSystemXmlApplicationContext implements
        ClassLoaderRefAware, ApplicationAware, PredefinedProcessorRegistry
{

    private Logger                                           logger                      = LoggerFactory
                                                                                                 .getLogger(XmlApplicationContext.class);

    /**
     * Platform path separator, used when building job file paths and also inside the resource
     * location patterns below.
     */
    protected static final String                            FS                          = File.separator;

    /**
     * Directory under META-INF that is searched for batch job XML. A job id such as daily resolves
     * to META-INF/jobs/daily.xml by adding the suffix below.
     */
    protected static final String                            JOBS_PATH                   = "jobs";

    protected static final String                            JOBS_SUFFIX_NAME            = ".xml";

    /**
     * Classpath locations the batch reader uses for namespace handler and schema mappings, in
     * place of Spring's default META-INF/spring.handlers and META-INF/spring.schemas.
     */
    public static final String                               BATCH_HANDLER_MAPPINGS_LOCATION = "META-INF/batch.handlers";
    public static final String                               BATCH_SCHEMA_MAPPINGS_LOCATION  = "META-INF/batch.schemas";
    /**
     * Class loaded reflectively when batch mode finds no job XML at all. Its static
     * autoregisterBeansForNamespace(BeanDefinitionRegistry) method is then invoked on the reader's
     * registry.
     */
    protected static final String                            BATCH_CORE_NAMESPACEUTILS_NAME  = "bxm.batch.core.configuration.xml.BatchCoreNamespaceUtils";

    /**
     * Set only when the factory defines a local lifecycle processor bean and null otherwise.
     * start, stop, isRunning and doClose all check it for null.
     */
    private LifecycleProcessor                               lifecycleProcessor;

    /**
     * This context's own event multicaster, set by initApplicationEventMulticaster. publishEvent,
     * registerListeners and addApplicationListener all use it.
     */
    private ApplicationEventMulticaster                      applicationEventMulticaster;

    /**
     * Held for the whole of doClose. refresh briefly takes it after super.refresh(), so refresh
     * cannot return while a close is still running.
     */
    private final Object                                     startupShutdownCurrentMonitor = new Object();

    /**
     * Guards the active flag, which this class keeps itself and reports through isActive.
     */
    private final Object                                     currentActiveMonitor        = new Object();

    /**
     * Reference to the application's class loader, set by setClassLoaderRef. refresh, the bean
     * factory and the XML reader all dereference it, so it has to be set before refresh.
     */
    private ClassLoaderRef                                   loaderRef;

    private ClassLoader                                      loaderToUse;

    private Application                                      application;

    private boolean                                          active                      = false;

    /**
     * Locks passed unchanged to the SingletonThreadSafeListableBeanFactory built in
     * createBeanFactory.
     */
    private Object                                           singletonLock;

    private Object                                           initializationLock;

    /**
     * Candidate class metadata handed to the resource scanner in loadBeanDefinitions.
     */
    private Set<MetadataReader>                              beanCandidates;

    /**
     * Names of bean factory post processors, bean post processors and listeners, recorded in
     * loadBeanDefinitions. The later processor and listener phases take bean names only from these
     * sets, never from a type lookup on the factory.
     */
    private Set<String>                                      beanFactoryPostProcessorNames = new HashSet<String>();

    private Set<String>                                      beanPostProcessorNames      = new HashSet<String>();

    /**
     * Subset of the names above whose classes are FactoryBeans. getBeanNamesForRegister turns each
     * of these into an &name reference.
     */
    private Set<String>                                      factoryBeanNames            = new HashSet<String>();

    /**
     * Names whose classes are PriorityOrdered or Ordered. A PriorityOrdered class lands in both
     * sets, because PriorityOrdered extends Ordered, and callers test priorityOrdereds first so
     * that tier wins.
     */
    private Set<String>                                      priorityOrdereds            = new HashSet<String>();

    private Set<String>                                      ordereds                    = new HashSet<String>();

    private Set<String>                                      applicationListeners        = new HashSet<String>();

    /**
     * Names of infrastructure processors instantiated directly in
     * rebuildInfrastructureBeanDefinitions. Later phases fetch these with getSingletonConcurrently
     * instead of getBean.
     */
    private Set<String>                                      createdPostProcessors       = new HashSet<String>();

    public XmlApplicationContext(Application application, Object singletonLock,
            Object initializationLock, Set<MetadataReader> beanCandidates)
    {
        // The constructor only stores its arguments and sets no class loader. setClassLoaderRef
        // must follow before refresh, because refresh dereferences loaderRef.
        this.application = application;
        this.singletonLock = singletonLock;
        this.initializationLock = initializationLock;
        this.beanCandidates = beanCandidates;

        AlternativeClassDefiner.alternativeClassLoad();

        logger.debug("application context created [{}].",
                application.getApplicationName());
    }

    @Override
    public void setClassLoaderRef(ClassLoaderRef ref)
    {
        loaderRef = ref;
        // The loader is cached so getClassLoader can return it without going through the
        // reference. prepareBeanFactory later passes the same reference's loader to
        // setClassLoader.
        loaderToUse = ref.getClassLoader();
    }

    @Override
    public ClassLoaderRef getClassLoaderRef()
    {
        return loaderRef;
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return loaderToUse;
    }

    @Override
    public Application getApplication()
    {
        return application;
    }

    @Override
    protected String[] getDefaultConfigLocations()
    {
        // Returning null means no default XML location is tried. When no locations were
        // configured, getConfigLocations yields null and loadBeanDefinitions skips its XML loop.
        return null;
    }

    @Override
    public void refresh() throws BeansException, IllegalStateException
    {
        // Saves the caller's thread context class loader so the finally block can restore it
        // whether refresh succeeds or throws.
        ClassLoader contextLoader = Thread.currentThread()
                .getContextClassLoader();

        try
        {
            // With the application's loader as context loader, lookups made during refresh resolve
            // against the application. This covers the batch namespace utility class in
            // loadBeanDefinitions and the infrastructure classes in
            // rebuildInfrastructureBeanDefinitions.
            Thread.currentThread().setContextClassLoader(
                    loaderRef.getClassLoader());
            // The flag stays true for the whole refresh and is cleared in finally, failure
            // included.
            loaderRef.getClassLoader().setApplicationContextInitializaing(true);

            super.refresh();
            // The empty block only waits for the monitor. If doClose holds it, refresh does not
            // return until that close has finished.
            synchronized (startupShutdownCurrentMonitor)
            {
                // waits until a running doClose() is finished.
            }
        }
        finally
        {
            loaderRef.getClassLoader()
                    .setApplicationContextInitializaing(false);
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
    }

    @Override
    protected void prepareRefresh()
    {
        super.prepareRefresh();

        // Raises the context's own active flag after Spring's preparation, under the same monitor
        // that isActive reads.
        synchronized (currentActiveMonitor)
        {
            active = true;
        }
    }

    @Override
    protected void cancelRefresh(BeansException ex)
    {
        super.cancelRefresh(ex);

        // A failed refresh lowers the flag again, so isActive then reports false.
        synchronized (currentActiveMonitor)
        {
            active = false;
        }
    }

    @Override
    protected ConfigurableListableBeanFactory obtainFreshBeanFactory()
    {
        logger.info("current beanfactory will be refreshed. [{}]",
                application.getApplicationName());

        return super.obtainFreshBeanFactory();
    }

    @Override
    protected void customizeBeanFactory(DefaultListableBeanFactory beanFactory)
    {
        // Spring's defaults are applied first. The bean class loader is then replaced by the
        // application's loader, so bean classes resolve there.
        super.customizeBeanFactory(beanFactory);

        // set current class loader.
        beanFactory.setBeanClassLoader(loaderRef.getClassLoader());
    }

    @Override
    protected DefaultListableBeanFactory createBeanFactory()
    {
        // Every cast in this class from getBeanFactory() to
        // ConfigurableListableBeanFactoryDelegate, and from its delegate to
        // SingletonThreadSafeListableBeanFactory, relies on this pairing. Changing either type
        // breaks those casts.
        SingletonThreadSafeListableBeanFactory createdBeanFactory = new SingletonThreadSafeListableBeanFactory(
                application, getInternalParentBeanFactory(), singletonLock,
                initializationLock);

        return new ConfigurableListableBeanFactoryDelegate(application,
                createdBeanFactory);
    }

    @Override
    protected void loadBeanDefinitions(XmlBeanDefinitionReader reader)
            throws IOException
    {
        // Start time for the elapsed-time debug log at the end.
        long now = System.currentTimeMillis();

        logger.debug("loadBeanDefinitions [{}].", application
                .getApplicationName());

        // The deployed target is either a directory or a .par file, and every job search below
        // branches on which one it is.
        File deployedTarget = application.getDeployedTarget();
        String jobIdentifier = null;
        org.springframework.core.io.Resource jobResource = null;
        boolean batch = false;

        // XML validation is turned off for every document this reader loads.
        reader.setValidating(false);

        // Batch mode is on only when the container system property parses as true. Boolean.valueOf
        // gives false for null or for any other text.
        if (Boolean.valueOf(System
                .getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH)))
        {

            // In batch mode the reader resolves namespace handlers and schemas from the batch
            // mapping files, through the application's loader.
            batch = true;

            // with batch plugin base configuration.
            reader.setNamespaceHandlerResolver(new DefaultNamespaceHandlerResolver(
                    loaderRef.getClassLoader(), BATCH_HANDLER_MAPPINGS_LOCATION));
            reader.setEntityResolver(new PluggableSchemaResolver(loaderRef
                    .getClassLoader(), BATCH_SCHEMA_MAPPINGS_LOCATION));

            jobIdentifier = System
                    .getProperty(ApplicationContainerLoader.BATCH_JOB_IDENTIFIER);

            // Job resolution runs only with a non-blank job id. The first match found is kept, and
            // each later step runs only while jobResource is still null.
            if (StringUtils.hasText(jobIdentifier))
            {

                String preferentialJobsPath = null;

                // Preferential Jobs Path.
                if (StringUtils
                        .hasText(preferentialJobsPath = System
                                .getProperty(ApplicationContainerLoader.PREFERENTIAL_JOBS_PATH)))
                {

                    // A preferential path may name a directory or a single file. For a directory
                    // the id picks the file: with path /opt/jobs and id daily the candidate is
                    // /opt/jobs/daily.xml, used only if it exists and is readable. A plain file is
                    // loaded whatever the id is. A path that does not exist is ignored.
                    File jobFile = new File(preferentialJobsPath);

                    if (jobFile.exists())
                    {

                        if (jobFile.isDirectory())
                        {

                            // will find job by jobid.
                            File jobConf = new File(preferentialJobsPath + FS
                                    + jobIdentifier + JOBS_SUFFIX_NAME);

                            if (jobConf.exists() && jobConf.canRead())
                            {

                                jobResource = new FileSystemResource(jobConf);
                            }

                        }
                        else
                        {

                            // ignore jobid and will load this source.
                            jobResource = new FileSystemResource(jobFile);
                        }
                    }
                }

                // if no job-resource found using given parameter will attempt
                // to find job recursively with meta-inf/jobs prefix path.
                if (jobResource == null)
                {

                    // Fallback for a directory deployment: first the exact file
                    // META-INF/jobs/<id>.xml, then a recursive scan of META-INF/jobs by file name.
                    // For id daily with no top-level daily.xml, META-INF/jobs/eod/daily.xml is
                    // found.
                    if (deployedTarget.isDirectory())
                    {

                        File jobConf = null;

                        File jobsRoot = new File(deployedTarget, "META-INF" + FS
                                + JOBS_PATH);

                        if ((jobConf = (new File(deployedTarget,
                                "META-INF" + FS + JOBS_PATH + FS + jobIdentifier
                                        + JOBS_SUFFIX_NAME))).exists()
                                && jobConf.canRead())
                        {

                            jobResource = new FileSystemResource(jobConf);
                        }
                        else if (jobsRoot.exists() && jobsRoot.canRead())
                        {
                            // find all resources.
                            ResourceLoader appLoader = application
                                    .getClassLoaderRef().getResourceLoader();

                            // The pattern uses file: with ** so nested subdirectories are
                            // searched. The first readable resource, in result order, whose file
                            // name equals <id>.xml is taken.
                            Resource[] appResources = appLoader
                                    .getResources("file:"
                                            + jobsRoot.getAbsolutePath() + FS
                                            + "**/*" + JOBS_SUFFIX_NAME);

                            for (Resource res : appResources)
                            {

                                // Resources for which getFile returns null are passed over, and so
                                // are unreadable files.
                                if (((jobConf = res.getFile()) != null)
                                        && jobConf.canRead() && jobConf.getName()
                                                        .equals(jobIdentifier + JOBS_SUFFIX_NAME))
                                {

                                    jobResource = new FileSystemResource(jobConf);

                                    break;
                                }
                            }
                        }

                    }
                    else if (deployedTarget.isFile()
                            && deployedTarget.getName().endsWith(".par"))
                    {
                        // For a .par archive the pattern addresses entries inside the archive
                        // after the @/ marker. It covers all of META-INF, not only META-INF/jobs.
                        ResourceLoader appLoader = application
                                .getClassLoaderRef().getResourceLoader();

                        Resource[] appResources = appLoader
                                .getResources("par:file:"
                                        + deployedTarget.getAbsolutePath()
                                        + "@/" + "META-INF" + FS
                                        + "**/*" + JOBS_SUFFIX_NAME);

                        for (Resource res : appResources)
                        {

                            // Inside a .par archive the match is on the file name at the end of
                            // the URL, exactly <jobId>.xml, and the first resource in result order
                            // that matches is taken.
                            if (res.getURL().toExternalForm()
                                    .endsWith("/" + jobIdentifier + JOBS_SUFFIX_NAME))
                            {

                                // Archive entries are wrapped by their URL rather than as file
                                // system resources.
                                jobResource = new UrlResource(res.getURL());

                                break;
                            }
                        }
                    }
                }
            }
        }

        // Resource loader handed to the scanner and used for config locations. Its class loader
        // holds the application loader only through a weak reference, so it does not keep that
        // loader reachable. Once the loader has been collected, every lookup here throws
        // IllegalStateException.
        DefaultResourceLoader defaultResourceLoader = new DefaultResourceLoader(
                new ClassLoader()
                {
                    WeakReference<ClassLoader> delegate = new WeakReference<ClassLoader>(
                                                                XmlApplicationContext.this.loaderRef
                                                                        .getClassLoader());

                    @Override
                    public Class<?> loadClass(String name)
                            throws ClassNotFoundException
                    {

                        ClassLoader loaderToUse = null;

                        if ((loaderToUse = delegate.get()) != null)
                        {

                            return loaderToUse.loadClass(name);
                        }

                        throw new IllegalStateException(
                                "current class loader is already closed");
                    }

                    @Override
                    public URL getResource(String name)
                    {

                        ClassLoader loaderToUse = null;

                        if ((loaderToUse = delegate.get()) != null)
                        {

                            return loaderToUse.getResource(name);
                        }

                        throw new IllegalStateException(
                                "current class loader is already closed");
                    }

                    @Override
                    public Enumeration<URL> getResources(String name)
                            throws IOException
                    {

                        ClassLoader loaderToUse = null;

                        if ((loaderToUse = delegate.get()) != null)
                        {

                            // Resource enumeration goes through getApplicationResources, so the
                            // held loader has to be an ApplicationClassLoader or the cast fails.
                            return ((ApplicationClassLoader) loaderToUse)
                                    .getApplicationResources(name);
                        }

                        throw new IllegalStateException(
                                "current class loader is already closed");
                    }
                });

        // Bean classes named in the XML resolve against the application loader.
        reader.setBeanClassLoader(loaderRef.getClassLoader());

        // The lazy-init filter exists only when the application requires filtering; otherwise the
        // scanner gets null. The filter defers each name to Application.checkLazyInitRuleFilter.
        LazyInitFilter lazyInitFilter = !application
                .isLazyInitFilteringRequired() ? null : new LazyInitFilter()
        {
            @Override
            public boolean checkLazyInitRuleFilter(String name,
                    ResourceLoader loader)
            {
                return XmlApplicationContext.this.application
                        .checkLazyInitRuleFilter(name, loader);
            }
        };

        // resource scanning.
        DeployedResourceScannerConfigurer scanner = new DeployedResourceScannerConfigurer(
                beanCandidates, reader.getRegistry(), application
                        .getContainerDataSource(), application
                        .getDataAccessContext(), application.getDataSources(),
                getClassLoaderRef(), false, application.isLazyInit()
                        && ApplicationLoadingMode.HOT == application
                                .getApplicationLoadingMode()
                        || application.isSessionfactroyLazyinit(),
                lazyInitFilter);

        // The scanner built above gets, as its lazy flag, (isLazyInit and HOT loading) or
        // isSessionfactroyLazyinit, because && binds tighter than ||. Lazy init in a non-HOT mode
        // with isSessionfactroyLazyinit false gives false; isSessionfactroyLazyinit true gives
        // true regardless of the rest.
        scanner.setResourceLoader(defaultResourceLoader);
        // Names for scanned beans come from ManagedResourceBeanNameGenerator, which uses the
        // application's own resource loader.
        scanner.setBeanNameGenerator(new ManagedResourceBeanNameGenerator(
                getClassLoaderRef().getResourceLoader()));

        // Scans from the root of the deployed resources. The returned count appears only in the
        // debug log at the end.
        int scanned = scanner.scan("");

        // more customized one will be applied.
        org.springframework.core.io.Resource resource = null;

        // Scanned definitions are registered first and XML definitions after them. If a name is
        // defined twice, the registry's override setting decides the outcome.
        String[] configLocations = getConfigLocations();

        if (configLocations != null)
        {
            for (String configLocation : configLocations)
            {
                resource = defaultResourceLoader.getResource(configLocation);

                logger.debug("resource [{}/{}/{}].", application
                        .getApplicationName(), resource, resource
                        .exists());

                // A missing location is skipped with only the debug log. A location that fails to
                // load is logged as a warning and the remaining ones still load, so one broken XML
                // does not stop the refresh.
                if (resource.exists())
                {
                    try
                    {

                        reader.loadBeanDefinitions(resource);

                    }
                    catch (Throwable th)
                    {
                        // ignore all runtime.
                        logger.warn(
                                "loadBeanDefinitions for [{}] using resource [{}] is failed. {}",
                                application.getApplicationName(), resource, th
                                        .getMessage());
                    }
                }
            }
        }

        // In batch mode exactly one of three paths runs: the resolved job file, every job XML
        // found under the deployment, or the reflective namespace registration.
        if (batch)
        {
            // will find batch configuration xml
            if (jobResource != null && jobResource.exists())
            {

                logger.debug("resource [{}/{}].", application
                        .getApplicationName(), jobResource.getURL());

                try
                {
                    reader.loadBeanDefinitions(jobResource);
                }
                catch (BeanDefinitionStoreException be)
                {
                    // A definition store failure in the chosen job file is rethrown and aborts the
                    // refresh. Any other failure here is only logged.
                    throw be;
                }
                catch (Throwable th)
                {
                    // ignore all runtime.
                    logger
                            .warn(
                                    "loadBeanDefinitions for [{}] using resource [{}] is failed. {}",
                                    application.getApplicationName(), jobResource, th
                                            .getMessage());
                }
            }
            else
            {
                // No single job was resolved, either because there was no id or because nothing
                // matched, so every job XML is loaded instead. A directory deployment must have a
                // readable META-INF/jobs directory; a .par deployment is scanned inside the
                // archive.
                ResourceLoader appLoader = application.getClassLoaderRef()
                        .getResourceLoader();

                Resource[] appResources = null;

                File jobsRoot = null;

                if (deployedTarget.isDirectory()
                        && (jobsRoot = new File(deployedTarget, "META-INF" + FS
                                + JOBS_PATH)).exists() && jobsRoot.isDirectory()
                        && jobsRoot.canRead())
                {

                    appResources = appLoader.getResources("file:"
                            + jobsRoot.getAbsolutePath() + FS + "**/*"
                            + JOBS_SUFFIX_NAME);

                }
                else if (deployedTarget.isFile()
                        && deployedTarget.getName().endsWith(".par"))
                {

                    appResources = appLoader.getResources("par:file:"
                            + deployedTarget.getAbsolutePath() + "@/"
                            + "META-INF" + FS + JOBS_PATH + FS
                            + "**/*" + JOBS_SUFFIX_NAME);
                }

                if (appResources != null && appResources.length > 0)
                {

                    org.springframework.core.io.Resource resourceToLoad = null;

                    for (Resource res : appResources)
                    {

                        // Directory deployments load each match as a file resource and archive
                        // deployments load it by URL. A file that fails is logged and the loop
                        // continues with the next one.
                        resourceToLoad = deployedTarget.isDirectory() ? new FileSystemResource(res.getFile())
                                : new UrlResource(res.getURL());

                        logger.debug("resource [{}/{}].", application
                                .getApplicationName(), res.getURL());

                        try
                        {
                            reader.loadBeanDefinitions(resourceToLoad);
                        }
                        catch (Throwable th)
                        {
                            // ignore all runtime.
                            logger
                                    .warn(
                                            "loadBeanDefinitions for [{}] using resource[{}] is failed. {}",
                                            application.getApplicationName(), res.getURL(), th
                                                    .getMessage());
                        }
                    }

                }
                else
                {
                    // Batch namespace exists. will be customized and added.

                    try
                    {

                        // With no job XML at all, the batch namespace utility is loaded through
                        // the thread context loader, which refresh set to the application loader.
                        // Its static method registers beans straight into the registry. Any
                        // failure, including the class being absent, ends in a single warning.
                        Class<?> utilClass = Thread.currentThread()
                                .getContextClassLoader()
                                .loadClass(BATCH_CORE_NAMESPACEUTILS_NAME);

                        Method registrationMethod = utilClass
                                .getDeclaredMethod(
                                        "autoregisterBeansForNamespace",
                                        BeanDefinitionRegistry.class);

                        registrationMethod.invoke(null, reader.getRegistry());
                    }
                    catch (Throwable th)
                    {
                        // ignore reflection error and warn.
                        logger
                                .warn(
                                        "{} invocation is failed.",
                                        BATCH_CORE_NAMESPACEUTILS_NAME);
                    }
                }
            }
        }

        // Names to classify: with isUseOnlyPredefinedBeanProcessors, only the keys of the online
        // or the batch predefined processor map, depending on batch mode; otherwise every
        // definition name in the registry.
        String[] beanNames = application
                .isUseOnlyPredefinedBeanProcessors() ? (!batch ? PREDEFINED_ONLINE_PROCESSORS
                .keySet()
                .toArray(
                        new String[PREDEFINED_ONLINE_PROCESSORS.keySet().size()]) : PREDEFINED_BATCH_PROCESSORS
                .keySet()
                .toArray(
                        new String[PREDEFINED_BATCH_PROCESSORS.keySet().size()]))
                : reader.getRegistry().getBeanDefinitionNames();

        for (String beanName : beanNames)
        {

            // Predefined keys that have no matching definition are skipped.
            if (!reader.getRegistry().containsBeanDefinition(beanName))
            {

                continue;
            }

            BeanDefinition bd = reader.getRegistry().getBeanDefinition(
                    beanName);

            String beanClassName = null;

            // The class name comes from the resolved class when the definition holds one,
            // otherwise from the stored name. A definition with no class name is not classified at
            // all.
            if (bd instanceof AbstractBeanDefinition
                    && ((AbstractBeanDefinition) bd).hasBeanClass())
            {

                beanClassName = ((AbstractBeanDefinition) bd).getBeanClass()
                        .getName();
            }
            else
            {

                beanClassName = bd.getBeanClassName();
            }

            if (StringUtils.hasText(beanClassName))
            {

                // A bean can land in several sets. For example, a class implementing both
                // BeanPostProcessor and ApplicationListener is recorded in both.
                scanBeanNamesForRegistration(BeanFactoryPostProcessor.class
                        .getName(), beanName, beanClassName,
                        beanFactoryPostProcessorNames);

                scanBeanNamesForRegistration(BeanPostProcessor.class.getName(),
                        beanName, beanClassName, beanPostProcessorNames);

                scanBeanNamesForRegistration(ApplicationListener.class
                        .getName(), beanName, beanClassName,
                        applicationListeners);

            }
        }

        logger.debug("scanned deployed resource [{}/{}].", application
                .getApplicationName(), scanned);

        logger.debug("loadBeanDefinitions of [{}] is ended. elapsedtime is [{}].",
                application.getApplicationName(), System.currentTimeMillis()
                        - now);
    }

    /**
     * Adds beanName to the given set when its class extends or implements typeName, and only then
     * records whether it is also a FactoryBean, PriorityOrdered or Ordered. A non-matching bean
     * therefore never gets marked ordered. Example: a class implementing PriorityOrdered and
     * BeanPostProcessor goes into the bean post processor set, into priorityOrdereds and, through
     * PriorityOrdered's own superinterface, into ordereds.
     */
    private void scanBeanNamesForRegistration(String typeName, String beanName,
            String beanClassName, Set<String> registry)
    {

        if (isAssignable(typeName, beanClassName))
        {

            registry.add(beanName);

            if (isAssignable(FactoryBean.class.getName(), beanClassName))
            {

                this.factoryBeanNames.add(beanName);
            }

            if (isAssignable(PriorityOrdered.class.getName(), beanClassName))
            {

                priorityOrdereds.add(beanName);
            }

            if (isAssignable(Ordered.class.getName(), beanClassName))
            {

                ordereds.add(beanName);
            }
        }
    }

    /**
     * Replaces selected infrastructure definitions with instances made here. The annotation
     * configuration processor definition is dropped first. Each predefined processor whose name
     * still has a definition is then created from its class name with the no-arg constructor and
     * given the Aware callbacks. It is registered as a singleton under that name and added to
     * createdPostProcessors. A failed instantiation throws IllegalStateException and the refresh
     * fails.
     */
    private void rebuildInfrastructureBeanDefinitions(
            SingletonThreadSafeListableBeanFactory beanF)
    {

        // ConfigurationClassDefinitionPostPrecessor created from component
        // scanning is removed.
        beanF
                .removeBeanDefinition("org.springframework.context.annotation.internalConfigurationAnnotationProcessor");

        Map<String, String> infrastructureBeans = PREDEFINED_ALL_PROCESSORS;

        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        Object processor = null;

        for (Map.Entry<String, String> entry : infrastructureBeans.entrySet())
        {

            if (!beanF.containsBeanDefinition(entry.getKey()))
            {

                continue;
            }

            try
            {

                // The map value is a class name loaded through the thread context loader. The
                // instance is built outside the factory, and only the Aware setters in
                // injectAwareRequirement are applied to it.
                processor = cl.loadClass(entry.getValue()).newInstance();

            }
            catch (Exception ex)
            {

                throw new IllegalStateException(
                        "Cannot create infrastructure bean : "
                                + entry.getValue(), ex);
            }

            injectAwareRequirement(processor);

            // Registering under the definition's own name lets later phases fetch this exact
            // instance by name with getSingletonConcurrently.
            beanF.registerSingletonConcurrently(entry.getKey(), processor);

            // add cache for custom created post processor.
            createdPostProcessors.add(entry.getKey());
        }
    }

    /**
     * Sets the bean factory, the environment, this context as resource loader and this context as
     * application context, in that order, for each matching interface the processor implements.
     * Other Aware subtypes receive nothing here.
     */
    private void injectAwareRequirement(Object processor)
    {

        if (processor instanceof Aware)
        {

            if (processor instanceof BeanFactoryAware)
            {

                ((BeanFactoryAware) processor).setBeanFactory(getBeanFactory());
            }

            if (processor instanceof EnvironmentAware)
            {

                ((EnvironmentAware) processor).setEnvironment(getEnvironment());
            }

            if (processor instanceof ResourceLoaderAware)
            {

                ((ResourceLoaderAware) processor).setResourceLoader(this);
            }

            if (processor instanceof ApplicationContextAware)
            {

                ((ApplicationContextAware) processor)
                        .setApplicationContext(this);
            }
        }
    }

    /**
     * Decides by class metadata whether rhsType extends or implements lhsType, directly or through
     * any ancestor; a type is not counted as assignable to itself. The direct superclass and
     * interfaces are checked first. Then the method recurses into the superclass, unless it is
     * Object, and into each interface. Example: A extends B and B implements BeanPostProcessor, so
     * checking A recurses into B, which matches. A metadata read failure yields false only for
     * that branch. Blank names make Assert throw IllegalArgumentException.
     */
    private boolean isAssignable(String lhsType, String rhsType)
    {

        Assert.hasText(lhsType);

        Assert.hasText(rhsType);

        try
        {

            ClassMetadata classMetadata = loaderRef.getResourceLoader()
                    .getMetadataReader(rhsType).getClassMetadata();

            String superClass = classMetadata.getSuperClassName();

            Set<String> interfaces = new HashSet<String>();

            String[] infs = classMetadata.getInterfaceNames();

            if (infs != null && infs.length > 0)
            {
                interfaces.addAll(Arrays.asList(infs));
            }

            if (lhsType.equals(superClass) || interfaces.contains(lhsType))
            {

                return true;

            }
            else if (StringUtils.hasText(superClass)
                    && !superClass.equals(Object.class.getName()))
            {

                if (isAssignable(lhsType, superClass))
                {

                    return true;
                }
            }

            for (String interfaceName : interfaces)
            {

                if (!StringUtils.hasText(interfaceName)
                        || interfaceName.equals(Object.class.getName()))
                {

                    continue;
                }

                if (isAssignable(lhsType, interfaceName))
                {

                    return true;
                }
            }

        }
        catch (IOException e)
        {

            return false;
        }

        return false;
    }

    @Override
    protected void prepareBeanFactory(ConfigurableListableBeanFactory beanFactory)
    {
        logger
                .info("prepare beanfactory of [{}] for WebApplicationContext refreshment.",
                        application.getApplicationName());

        // setting class loader again.
        setClassLoader(loaderRef.getClassLoader());

        // getClassLoader is overridden to return the loader cached by setClassLoaderRef.
        ClassLoader classLoader = getClassLoader();

        logger.info("classloader [{}/{}] will be used.", application
                .getApplicationName(), classLoader);

        // The environment, system properties and system environment beans go straight into the
        // thread-safe delegate before Spring's own preparation runs. Each one is registered only
        // if no bean of that name exists yet.
        SingletonThreadSafeListableBeanFactory beanF = ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) beanFactory).getDelegate());

        // register environment.
        if (!beanFactory.containsBean(ENVIRONMENT_BEAN_NAME))
        {
            beanF.registerSingletonConcurrently(ENVIRONMENT_BEAN_NAME, getEnvironment());
        }

        if (!beanFactory.containsBean(SYSTEM_PROPERTIES_BEAN_NAME))
        {
            beanF.registerSingletonConcurrently(SYSTEM_PROPERTIES_BEAN_NAME, getEnvironment().getSystemProperties());
        }

        if (!beanFactory.containsBean(SYSTEM_ENVIRONMENT_BEAN_NAME))
        {
            beanF.registerSingletonConcurrently(SYSTEM_ENVIRONMENT_BEAN_NAME, getEnvironment().getSystemEnvironment());
        }

        super.prepareBeanFactory(beanFactory);

        logger.info("beanfactory of [{}] is prepared for current ApplicationContext.",
                application.getApplicationName());
    }

    /**
     * Filters a name set down to what the processor and listener phases should fetch. Aliases,
     * abstract definitions and definitions whose class name is SqlSessionFactoryBean or
     * MapperFactoryBean are left out. A FactoryBean name becomes &name, and only when the factory
     * itself matches the type; other names pass without a type check, because the sets were built
     * by class. An exception for one name drops just that name. The order follows HashSet
     * iteration and is not defined.
     */
    private String[] getBeanNamesForRegister(Class<?> type,
            SingletonThreadSafeListableBeanFactory beanFactory, Set<String> beanDefinitionNames)
    {

        List<String> result = new ArrayList<String>();

        for (String beanName : beanDefinitionNames)
        {

            if (beanFactory.isAlias(beanName))
            {

                continue;
            }

            try
            {
                RootBeanDefinition mbd = beanFactory
                        .getMergedLocalBeanDefinitionConcurrently(beanName);

                if (!mbd.isAbstract()
                        && (!SqlSessionFactoryBean.class.getName().equals(mbd.getBeanClassName()))
                        && (!MapperFactoryBean.class.getName().equals(mbd.getBeanClassName())))
                {

                    if (this.factoryBeanNames.contains(beanName))
                    {

                        if (beanFactory.isTypeMatch("&" + beanName, type))
                        {

                            result.add("&" + beanName);
                        }
                    }
                    else
                    {

                        result.add(beanName);
                    }
                }
            }
            catch (Exception ex)
            {
                // ignore any exception.
            }
        }

        return StringUtils.toStringArray(result);
    }

    @Override
    protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
    {
        super.postProcessBeanFactory(beanFactory);

        SingletonThreadSafeListableBeanFactory beanF = ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) beanFactory).getDelegate());

        // Runs after Spring's hook so the infrastructure instances exist before
        // invokeBeanFactoryPostProcessors looks them up.
        rebuildInfrastructureBeanDefinitions(beanF);
    }

    /**
     * Invokes processors in tiers: first those added to the context, then named beans grouped as
     * PriorityOrdered, Ordered and the rest. Priority instances are fetched while the names are
     * being classified; the others are fetched only when their own tier runs, so an earlier tier
     * can still change definitions used by later tiers.
     */
    @Override
    protected void invokeBeanFactoryPostProcessors(
            ConfigurableListableBeanFactory beanFactory)
    {

        SingletonThreadSafeListableBeanFactory beanF = ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) beanFactory).getDelegate());

        Set<String> processedBeans = new HashSet<String>();

        if (beanFactory instanceof BeanDefinitionRegistry)
        {

            List<BeanFactoryPostProcessor> regularPostProcessors = new LinkedList<BeanFactoryPostProcessor>();

            // When the factory is a registry, context-level processors that are
            // BeanDefinitionRegistryPostProcessors are passed over and the rest run in list order.
            // Otherwise all of them run.
            for (BeanFactoryPostProcessor postProcessor : getBeanFactoryPostProcessors())
            {

                if (postProcessor instanceof BeanDefinitionRegistryPostProcessor)
                {

                    continue;
                }

                regularPostProcessors.add(postProcessor);
            }

            invokeBeanFactoryPostProcessors(regularPostProcessors, beanFactory);

        }
        else
        {
            invokeBeanFactoryPostProcessors(getBeanFactoryPostProcessors(), beanFactory);
        }

        // Names come from the set built in loadBeanDefinitions, so a definition added by an
        // earlier processor is not picked up here.
        String[] postProcessorNames = getBeanNamesForRegister(
                BeanFactoryPostProcessor.class, beanF,
                this.beanFactoryPostProcessorNames);

        List<BeanFactoryPostProcessor> priorityOrderedPostProcessors = new ArrayList<BeanFactoryPostProcessor>();
        List<String> orderedPostProcessorNames = new ArrayList<String>();
        List<String> nonOrderedPostProcessorNames = new ArrayList<String>();

        for (String ppName : postProcessorNames)
        {

            if (processedBeans.contains(ppName))
            {

                continue;
            }
            else if (this.priorityOrdereds.contains(ppName))
            {

                // Names in createdPostProcessors are read from the singleton registry, so the
                // instance built in rebuildInfrastructureBeanDefinitions is the one used. Other
                // names go through getBean.
                priorityOrderedPostProcessors
                        .add(this.createdPostProcessors.contains(ppName) ? ((BeanFactoryPostProcessor) beanF
                                .getSingletonConcurrently(ppName))
                                : beanFactory.getBean(ppName,
                                        BeanFactoryPostProcessor.class));
            }
            else if (this.ordereds.contains(ppName))
            {

                orderedPostProcessorNames.add(ppName);
            }
            else
            {

                nonOrderedPostProcessorNames.add(ppName);
            }
        }

        // V) invoke priority ordered beanfactory post processor.

        OrderComparator.sort(priorityOrderedPostProcessors);

        // The named tiers receive the inner delegate, whereas the context-level processors above
        // received the wrapping factory.
        invokeBeanFactoryPostProcessors(priorityOrderedPostProcessors, beanF);

        // VI) invoke ordered beanfactory post processor.

        List<BeanFactoryPostProcessor> orderedPostProcessors = new ArrayList<BeanFactoryPostProcessor>();

        for (String postProcessorName : orderedPostProcessorNames)
        {

            orderedPostProcessors
                    .add(this.createdPostProcessors.contains(postProcessorName) ? ((BeanFactoryPostProcessor) beanF
                            .getSingletonConcurrently(postProcessorName))
                            : beanFactory.getBean(postProcessorName,
                                    BeanFactoryPostProcessor.class));
        }

        OrderComparator.sort(orderedPostProcessors);

        invokeBeanFactoryPostProcessors(orderedPostProcessors, beanF);

        // VII) invoke common beanfactory post processor.

        List<BeanFactoryPostProcessor> nonOrderedPostProcessors = new ArrayList<BeanFactoryPostProcessor>();
        for (String postProcessorName : nonOrderedPostProcessorNames)
        {

            nonOrderedPostProcessors
                    .add(this.createdPostProcessors.contains(postProcessorName) ? ((BeanFactoryPostProcessor) beanF
                            .getSingletonConcurrently(postProcessorName))
                            : beanFactory.getBean(postProcessorName,
                                    BeanFactoryPostProcessor.class));
        }

        // The last tier runs in name-set order, without sorting.
        invokeBeanFactoryPostProcessors(nonOrderedPostProcessors, beanF);
    }

    private void invokeBeanFactoryPostProcessors(
            Collection<? extends BeanFactoryPostProcessor> postProcessors,
            ConfigurableListableBeanFactory beanFactory)
    {

        for (BeanFactoryPostProcessor postProcessor : postProcessors)
        {

            postProcessor.postProcessBeanFactory(beanFactory);
        }
    }

    /**
     * Adds bean post processors in this order: PriorityOrdered, then Ordered, then unordered.
     * After that, every MergedBeanDefinitionPostProcessor from all three tiers is added a second
     * time, and last comes an ApplicationListenerDetector. A processor added earlier already
     * applies to beans created while later tiers are being fetched.
     */
    @Override
    protected void registerBeanPostProcessors(
            ConfigurableListableBeanFactory beanFactory)
    {

        SingletonThreadSafeListableBeanFactory beanF = ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) beanFactory).getDelegate());

        String[] postProcessorNames = getBeanNamesForRegister(
                BeanPostProcessor.class, beanF, this.beanPostProcessorNames);

        // register BeanPostProcessorChecker for beans created during
        // processor registration.

        int beanProcessorTargetCount = beanF.getBeanPostProcessorCount() + 1
                + postProcessorNames.length;

        // The target count is the processors already present, plus one for the checker itself,
        // plus every candidate name. With 2 present and 5 names the target is 8.
        beanF.addBeanPostProcessor(new BeanPostProcessorChecker(beanF,
                beanProcessorTargetCount));

        List<BeanPostProcessor> priorityOrderedPostProcessors = new ArrayList<BeanPostProcessor>();
        List<BeanPostProcessor> internalPostProcessors = new ArrayList<BeanPostProcessor>();
        List<String> orderedPostProcessorNames = new ArrayList<String>();
        List<String> nonOrderedPostProcessorNames = new ArrayList<String>();

        BeanPostProcessor pp = null;

        for (String ppName : postProcessorNames)
        {

            if (this.priorityOrdereds.contains(ppName))
            {

                // Priority instances are fetched as soon as they are classified. Ordered and plain
                // ones are fetched only after the priority tier has been added.
                pp = this.createdPostProcessors.contains(ppName) ? ((BeanPostProcessor) beanF
                        .getSingletonConcurrently(ppName)) : beanFactory
                        .getBean(ppName, BeanPostProcessor.class);

                priorityOrderedPostProcessors.add(pp);

                if (pp instanceof MergedBeanDefinitionPostProcessor)
                {

                    internalPostProcessors.add(pp);
                }

            }
            else if (this.ordereds.contains(ppName))
            {

                orderedPostProcessorNames.add(ppName);

            }
            else
            {

                nonOrderedPostProcessorNames.add(ppName);
            }
        }

        // -- priority-ordered beanpostprocessor registration.

        OrderComparator.sort(priorityOrderedPostProcessors);

        // Each registerBeanPostProcessors call here goes to the wrapping factory, while the
        // checker and the listener detector are added to the inner delegate.
        registerBeanPostProcessors(beanFactory, priorityOrderedPostProcessors);

        // -- ordered beanpostprocessor registration.

        List<BeanPostProcessor> orderedPostProcessors = new ArrayList<BeanPostProcessor>();

        for (String ppName : orderedPostProcessorNames)
        {

            pp = this.createdPostProcessors.contains(ppName) ? ((BeanPostProcessor) beanF
                    .getSingletonConcurrently(ppName)) : beanFactory.getBean(
                    ppName, BeanPostProcessor.class);

            orderedPostProcessors.add(pp);

            if (pp instanceof MergedBeanDefinitionPostProcessor)
            {

                internalPostProcessors.add(pp);
            }
        }

        OrderComparator.sort(orderedPostProcessors);

        registerBeanPostProcessors(beanFactory, orderedPostProcessors);

        // -- plain type beanpostprocessor registration.

        List<BeanPostProcessor> nonOrderedPostProcessors = new ArrayList<BeanPostProcessor>();

        for (String ppName : nonOrderedPostProcessorNames)
        {

            pp = this.createdPostProcessors.contains(ppName) ? ((BeanPostProcessor) beanF
                    .getSingletonConcurrently(ppName)) : beanFactory.getBean(
                    ppName, BeanPostProcessor.class);

            nonOrderedPostProcessors.add(pp);

            if (pp instanceof MergedBeanDefinitionPostProcessor)
            {

                internalPostProcessors.add(pp);
            }
        }

        registerBeanPostProcessors(beanFactory, nonOrderedPostProcessors);

        // -- MergedBeanDefinitionPostProcessor registration.

        OrderComparator.sort(internalPostProcessors);

        // Merged-definition processors were already added in their own tiers. This second pass
        // adds them again, sorted together, after all the other tiers.
        registerBeanPostProcessors(beanFactory, internalPostProcessors);

        // -- ApplicationListenerDetector.

        beanF.addBeanPostProcessor(new ApplicationListenerDetector(this));
    }

    private void registerBeanPostProcessors(
            ConfigurableListableBeanFactory beanFactory,
            List<BeanPostProcessor> postProcessors)
    {

        for (BeanPostProcessor postProcessor : postProcessors)
        {

            beanFactory.addBeanPostProcessor(postProcessor);
        }
    }

    /**
     * Left empty, so no message source bean is looked up or registered during refresh.
     */
    @Override
    protected void initMessageSource()
    {
    }

    @Override
    protected void initApplicationEventMulticaster()
    {
        ConfigurableListableBeanFactory beanFactory = getBeanFactory();

        // A locally defined multicaster bean wins. Otherwise a SimpleApplicationEventMulticaster
        // over this factory is created and registered under the standard name, through the
        // thread-safe delegate when the factory is the usual delegate wrapper.
        if (beanFactory.containsLocalBean(APPLICATION_EVENT_MULTICASTER_BEAN_NAME))
        {
            this.applicationEventMulticaster = beanFactory.getBean(
                    APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                    ApplicationEventMulticaster.class);
        }
        else
        {
            this.applicationEventMulticaster = new SimpleApplicationEventMulticaster(
                    beanFactory);

            if (beanFactory instanceof ConfigurableListableBeanFactoryDelegate)
            {
                SingletonThreadSafeListableBeanFactory beanF = ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) beanFactory)
                        .getDelegate());

                beanF
                        .registerSingletonConcurrently(
                                APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                                this.applicationEventMulticaster);
            }
            else
            {
                beanFactory
                        .registerSingleton(
                                APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                                this.applicationEventMulticaster);
            }
        }
    }

    @Override
    public void publishEvent(ApplicationEvent event)
    {
        // The multicaster field is dereferenced directly, so events can be published only after
        // initApplicationEventMulticaster has run. The event is then also handed to the parent
        // context, if there is one.
        Assert.notNull(event, "Event must not be null");
        logger.debug("Publishing event in {}", getDisplayName());
        this.applicationEventMulticaster.multicastEvent(event);
        if (this.getParent() != null)
        {
            this.getParent().publishEvent(event);
        }
    }

    /**
     * Once the multicaster of this context exists, listeners go straight to it (Spring's own
     * multicaster field stays null here).
     */
    @Override
    public void addApplicationListener(ApplicationListener<?> listener)
    {
        // Before the multicaster exists, listeners go to Spring's own list, which
        // registerListeners later copies into the multicaster.
        if (this.applicationEventMulticaster != null)
        {
            this.applicationEventMulticaster.addApplicationListener(listener);
        }
        else
        {
            super.addApplicationListener(listener);
        }
    }

    @Override
    protected void registerListeners()
    {
        // Register statically specified listeners first.
        for (ApplicationListener<?> listener : getApplicationListeners())
        {
            this.applicationEventMulticaster.addApplicationListener(listener);
        }

        SingletonThreadSafeListableBeanFactory beanF = ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) this
                .getBeanFactory()).getDelegate());

        // Listener beans are added by name only, so they are not instantiated here. The names come
        // from the set recorded in loadBeanDefinitions, and a factory bean appears as &name when
        // the factory itself is a listener.
        String[] listenerBeanNames = getBeanNamesForRegister(
                ApplicationListener.class, beanF, this.applicationListeners);

        for (String lisName : listenerBeanNames)
        {
            this.applicationEventMulticaster.addApplicationListenerBean(lisName);
        }
    }

    /**
     * refresh therefore returns before regular singletons are created, and finishRefresh still
     * marks the factory initialized.
     */
    @Override
    protected void finishBeanFactoryInitialization(
            ConfigurableListableBeanFactory beanFactory)
    {
        // singletons are instantiated in preInstantiate().
    }

    /**
     * Keeps only the Spring-based lightweight contexts from the given array and hands them to the
     * factory wrapper as reference contexts. Other implementations are dropped, and when none
     * qualify the wrapper gets an empty array.
     */
    protected void postInitialization(LightweightApplicationContext[] lctxs) {
        ConfigurableListableBeanFactoryDelegate beanFactory = (ConfigurableListableBeanFactoryDelegate)this.getBeanFactory();
        List<SpringLightweightApplicationContext> refCtxs = new ArrayList<SpringLightweightApplicationContext>();
        for (LightweightApplicationContext lctx : lctxs) {
            if (lctx instanceof SpringLightweightApplicationContext) {
                refCtxs.add((SpringLightweightApplicationContext)lctx);
            }
        }

        beanFactory.setReferenceContexts(refCtxs.toArray(new SpringLightweightApplicationContext[refCtxs.size()]));
    }

    /**
     * Clears the temporary class loader and freezes the configuration, so the definitions are
     * treated as final. Then, unless the application is lazy-init, it creates singletons through
     * the wrapper with the Application passed along. It reads the refreshed factory, so it has to
     * run after refresh.
     */
    protected void preInstantiate()
    {
        logger.info("application [{}] preInstantiate started.", application
                .getApplicationName());

        // classloader for spring functionality.
        ConfigurableListableBeanFactory beanFactory = ((ConfigurableListableBeanFactoryDelegate) this
                .getBeanFactory()).getDelegate();

        beanFactory.setTempClassLoader(null);

        beanFactory.freezeConfiguration();

        if (!application.isLazyInit())
        {
            ((ConfigurableListableBeanFactoryDelegate) this.getBeanFactory()).preInstantiateSingletons(application);
        }

        logger.info("beanfactory of [{}] initialization is finished.",
                application.getApplicationName());
    }

    /**
     * Only a locally defined lifecycle processor is used. Without one the field stays null,
     * start() and stop() only publish their events, and isRunning() falls back to isActive().
     */
    @Override
    protected void initLifecycleProcessor()
    {
        // Only the inner delegate's local definitions count, so a lifecycle processor defined in a
        // parent context is never used.
        ConfigurableListableBeanFactory beanFactory = ((ConfigurableListableBeanFactoryDelegate) this
                .getBeanFactory()).getDelegate();

        if (beanFactory.containsLocalBean(LIFECYCLE_PROCESSOR_BEAN_NAME))
        {
            this.lifecycleProcessor = beanFactory.getBean(
                    LIFECYCLE_PROCESSOR_BEAN_NAME, LifecycleProcessor.class);

            logger.debug("Using LifecycleProcessor ["
                    + this.lifecycleProcessor + "]");
        }
    }

    /**
     * Order matters here. The lifecycle processor sees onRefresh before ContextRefreshedEvent
     * listeners run, and the factory is marked initialized only after both. If a listener throws,
     * that mark is never set.
     */
    @Override
    protected void finishRefresh()
    {
        // Initialize lifecycle processor for this context.
        initLifecycleProcessor();
        // Propagate refresh to lifecycle processor first.
        if (this.lifecycleProcessor != null)
        {
            this.lifecycleProcessor.onRefresh();
        }
        // Publish the final event.
        publishEvent(new ContextRefreshedEvent(this));

        // mark the bean factory as initialized.
        ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) this
                .getBeanFactory()).getDelegate()).initialized(true);

        logger.debug("current ApplicationContext [{}] refreshment is finished.",
                application.getApplicationName());
    }

    @Override
    protected void doClose()
    {
        logger.info("current ApplicationContext [{}] will be closed.",
                application.getApplicationName());

        // Holding this monitor makes a concurrent refresh wait at its empty synchronized block.
        // The closed event, the lifecycle shutdown and onClose are each guarded separately, so one
        // failure does not skip the rest, and the active flag drops last. Beans are not destroyed
        // here; destroyBeans and closeBeanFactory run in finalize.
        synchronized (startupShutdownCurrentMonitor)
        {

            // Publish shutdown event.
            logger.info("Closing " + this);

            try
            {
                publishEvent(new ContextClosedEvent(this));
            }
            catch (Throwable ex)
            {
                logger
                        .warn(
                                "Exception thrown from ApplicationListener handling ContextClosedEvent",
                                ex);
            }

            // Stop all Lifecycle beans.
            try
            {
                if (lifecycleProcessor != null)
                {
                    lifecycleProcessor.onClose();
                }
            }
            catch (Throwable ex)
            {
                logger
                        .warn(
                                "Exception thrown from LifecycleProcessor on context close",
                                ex);
            }

            try
            {
                super.onClose();
            }
            catch (Throwable th)
            {
                logger.error("disposable trace onClose", th);
            }

            synchronized (currentActiveMonitor)
            {
                this.active = false;
            }
        }

        logger.info("current ApplicationContext [{}] is closed.",
                application.getApplicationName());
    }

    /**
     * <pre>
     * Will be called by JVM before memory deallocation.
     * </pre>
     */
    @Override
    public void finalize() throws Throwable
    {

        ((SingletonThreadSafeListableBeanFactory) ((ConfigurableListableBeanFactoryDelegate) this
                .getBeanFactory()).getDelegate()).initialized(false);

        // The factory is marked uninitialized first. Bean destruction and factory close then run,
        // each with its failures logged, so the second step still happens if the first one fails.
        try
        {
            super.destroyBeans();
        }
        catch (Throwable th)
        {
            logger.error("disposable trace destroyBeans", th);
        }
        try
        {
            super.closeBeanFactory();
        }
        catch (Throwable th)
        {
            logger.error("disposable trace closeBeanFactory", th);
        }
    }

    @Override
    public boolean isActive()
    {
        boolean active;

        // Reads under the same monitor that prepareRefresh, cancelRefresh and doClose write under.
        synchronized (currentActiveMonitor)
        {
            active = this.active;
        }

        return active;
    }

    @Override
    protected void destroyBeans()
    {
        // Singletons are destroyed on the inner delegate, not on the wrapping factory.
        logger.info("beans of current ApplicationContext [{}] will be destroyed.",
                application.getApplicationName());

        ((ConfigurableListableBeanFactoryDelegate) getBeanFactory()).getDelegate()
                .destroySingletons();

        logger.info("beans of current ApplicationContext [{}] is destroyed.",
                application.getApplicationName());
    }

    @Override
    public void start()
    {
        logger.info("current ApplicationContext [{}] will be started.",
                application.getApplicationName());

        // Without a lifecycle processor, start only publishes ContextStartedEvent and no Lifecycle
        // bean is started.
        if (this.lifecycleProcessor != null)
        {
            this.lifecycleProcessor.start();
        }

        publishEvent(new ContextStartedEvent(this));

        logger.info("current ApplicationContext [{}] is started.",
                application.getApplicationName());
    }

    @Override
    public void stop()
    {
        logger.info("current ApplicationContext [{}] will be stoped.",
                application.getApplicationName());

        // Without a lifecycle processor, stop only publishes ContextStoppedEvent and leaves the
        // active flag unchanged.
        if (this.lifecycleProcessor != null)
        {
            this.lifecycleProcessor.stop();
        }

        publishEvent(new ContextStoppedEvent(this));

        logger.info("current ApplicationContext [{}] is stopped.",
                application.getApplicationName());
    }

    @Override
    public boolean isRunning()
    {
        // Falls back to isActive. With no lifecycle processor, a refreshed context that has not
        // been closed still counts as running even after stop().
        return this.lifecycleProcessor != null ? this.lifecycleProcessor.isRunning()
                : this.isActive();
    }
}
