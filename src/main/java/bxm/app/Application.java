/*
 * Describes a deployed application to the context that loads it: its name, directory and class
 * loader, its lazy-init, bean-processor and loading-mode settings, the container data source and
 * the named application data sources. It also gives a data access context and a callback through
 * which service instances are registered under their bean names.
 */
package bxm.app;

import java.io.File;
import java.util.Map;

import javax.sql.DataSource;

import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.das.DataAccessContext;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.service.ContainerManagedService;

/**
 * A deployed application, as the container hands it to its context.
 */
public interface Application {

	String getApplicationName();

	File getDeployedTarget();

	ClassLoaderRef getClassLoaderRef();

	boolean isLazyInit();

	boolean isLazyInitFilteringRequired();

	boolean checkLazyInitRuleFilter(String name, ResourceLoader loader);

	boolean isUseOnlyPredefinedBeanProcessors();

	ApplicationLoadingMode getApplicationLoadingMode();

	boolean isSessionfactroyLazyinit();

	DataSource getContainerDataSource();

	DataAccessContext getDataAccessContext();

	Map<String, ApplicationDataSource> getDataSources();

	void registerServiceInstance(String beanName, ContainerManagedService service);
}
