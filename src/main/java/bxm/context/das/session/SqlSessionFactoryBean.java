/*
 * Builds a MyBatis SqlSessionFactory from injected settings, either when the container initialises
 * the bean or on the first getObject call. The setters only store values. afterPropertiesSet
 * checks that a data source and a builder exist, then runs buildSqlSessionFactory. That method
 * starts from an XML config or a ManagedConfiguration and registers aliases, plugins and type
 * handlers. It then parses the XML, attaches an Environment backed by
 * ContainerManagedTransactionFactory, optionally sets a database id and loads each mapper
 * resource. Finally it hands the configuration to SqlSessionFactoryBuilder along with the data
 * source name, the application data source and the data access context.
 */
package bxm.context.das.session;

import bxm.app.ApplicationDataSource;
import bxm.app.ApplicationResourceInitializer;
import bxm.context.das.xml.InjectedXMLMapperBuilder;
import bxm.instance.das.DataAccessContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.executor.ErrorContext;
import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedIOException;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * {@link FactoryBean} that creates a MyBatis {@link SqlSessionFactory}.
 * 
 * <p>
 * The configuration properties are inherited from MyBatis; the {@code sqlSessionFactoryProperties} property is used
 * only when using {@link #setConfigLocation(Resource)}.
 * 
 * 
 * @see SqlSessionFactoryBuilder
 * 
 */
public class SqlSessionFactoryBean implements FactoryBean<SqlSessionFactory>, InitializingBean {
    // =========================================
    // Fields
    // =========================================
    private final Logger logger = LoggerFactory.getLogger(SqlSessionFactoryBean.class);
    /**
     * Optional MyBatis XML config; when set, its Configuration replaces ManagedConfiguration, and
     * the lazy mapper path only applies when the configuration is a ManagedConfiguration.
     */
    private Resource configLocation;
    /**
     * Mapper resources keyed by name; on the lazy path the key is passed to registerMapperBuilder,
     * and entries with a null resource are skipped.
     */
    private Map<String, Resource> mapperLocations;
    /**
     * Used only as an argument to SqlSessionFactoryBuilder.build; the data source itself comes
     * from setDataSource.
     */
    private String dataSourceName;
    /**
     * Required by afterPropertiesSet; holds the target rather than the proxy when a
     * TransactionAwareDataSourceProxy was injected.
     */
    private DataSource dataSource;
    /**
     * Read only when configLocation is set, as the property set XMLConfigBuilder uses while
     * parsing.
     */
    private Properties configurationProperties;
    /**
     * Produces the final factory from the finished Configuration; afterPropertiesSet asserts it is
     * non-null.
     */
    private SqlSessionFactoryBuilder sqlSessionFactoryBuilder = new SqlSessionFactoryBuilder();

    /**
     * Result of the last build; null until afterPropertiesSet runs, which getObject and
     * getObjectType test.
     */
    private SqlSessionFactory sqlSessionFactory;

    /**
     * Id given to the MyBatis Environment; defaults to "SqlSessionFactoryBean".
     */
    private String environment = SqlSessionFactoryBean.class.getSimpleName();
    /**
     * When true, the first mapper that fails to load aborts the whole build with a
     * NestedIOException.
     */
    private boolean failFast;
    private Interceptor[] plugins;
    private TypeHandler[] typeHandlers;
    /**
     * Framework handler descriptors; each gives a Java type, an optional JdbcType constant name
     * and a handler object that is cast to a MyBatis TypeHandler.
     */
    private bxm.instance.das.TypeHandler[] udefinedTypeHandlers;
    private String typeHandlersPackage;
    private Class<?>[] typeAliases;
    private String typeAliasesPackage;
    private ApplicationDataSource applicationDataSource;
    /**
     * Shared with ManagedConfiguration, the transaction factory, every InjectedXMLMapperBuilder
     * and the built factory.
     */
    private DataAccessContext dasContext;
    /**
     * Passed unchanged to each InjectedXMLMapperBuilder.
     */
    private WeakReference<ClassLoader> loaderRef;
    /**
     * Passed to ManagedConfiguration; with it set, mappers are registered by key instead of parsed
     * during the build.
     */
    private boolean lazyInit;

    // =========================================
    // Methods for/from SuperClass/Interfaces
    // =========================================

    /**
     * biz interceptor들을 구성.
     * 
     * @param plugins
     */
    public void setPlugins(Interceptor[] plugins) {
        this.plugins = plugins;
    }

    /**
     * alias패키지 등록.
     * 
     * @param typeAliasesPackage
     */
    public void setTypeAliasesPackage(String typeAliasesPackage) {
        this.typeAliasesPackage = typeAliasesPackage;
    }

    /**
     * TypeHandler패키지 등록.
     * 
     * @param typeHandlersPackage
     */
    public void setTypeHandlersPackage(String typeHandlersPackage) {
        this.typeHandlersPackage = typeHandlersPackage;
    }

    /**
     * f/w TypeHandler목록 설정.
     * 
     * @param typeHandlers
     */
    public void setTypeHandlers(TypeHandler[] typeHandlers) {
        this.typeHandlers = typeHandlers;
    }

    /**
     * user defined TypeHandlder 설정.
     * 
     * @param udefinedTypeHandlers
     */
    public void setUdefinedTypeHandlers(bxm.instance.das.TypeHandler[] udefinedTypeHandlers) {
        this.udefinedTypeHandlers = udefinedTypeHandlers;
    }

    /**
     * f/w TypeAlias 정보 설정.
     * 
     * @param typeAliases
     */
    public void setTypeAliases(Class<?>[] typeAliases) {
        this.typeAliases = typeAliases;
    }

    /**
     * mapper locations fail fast option.
     * 
     * @param failFast
     */
    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    /**
     * mapper locations fail fast option의 값을 반환
     * 
     * @return failFast
     */
    public boolean getFailFast() {
        return this.failFast;
    }

    /**
     * MyBatis XML config file path설정.
     * 
     * @param configLocation
     */
    public void setConfigLocation(Resource configLocation) {
        this.configLocation = configLocation;
    }

    /**
     * mapper xml 파일 설정.
     * 
     * @param mapperLocations
     *            Location of MyBatis mapper files. Can be null if statements are registered via an XML config file.
     */
    public void setMapperLocations(Map<String, Resource> mapperLocations) {
        this.mapperLocations = mapperLocations;
    }

    /**
     * MyBatis {@link Configuration} properties.
     * 
     * @param sqlSessionFactoryProperties
     *            An optional set of properties used when parsing the XML config file.
     */
    public void setConfigurationProperties(Properties sqlSessionFactoryProperties) {
        this.configurationProperties = sqlSessionFactoryProperties;
    }

    /**
     * DataSource key name 설정.
     * 
     * @param dataSourceName
     *            DataSource key name
     */
    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * db connection
     * 
     * @param dataSource
     */
    public void setDataSource(DataSource dataSource) {
        if (dataSource instanceof TransactionAwareDataSourceProxy) {
            // If we got a TransactionAwareDataSourceProxy, we need to perform transactions for its underlying target DataSource,
            // else data access code won't see properly exposed transactions (i.e. transactions for the target DataSource).
            this.dataSource = ((TransactionAwareDataSourceProxy) dataSource).getTargetDataSource();
        } else {
            this.dataSource = dataSource;
        }
    }

    /**
     * 
     * @param appDs
     */
    public void setApplicationDataSource(ApplicationDataSource appDs) {
        this.applicationDataSource = appDs;
    }

    public ApplicationDataSource getApplicationDataSource() {
        return this.applicationDataSource;
    }

    /**
     * @return DataAccessContext
     */
    public DataAccessContext getDasContext() {
        return this.dasContext;
    }

    /**
     * @param dasContext
     */
    public void setDasContext(DataAccessContext dasContext) {
        this.dasContext = dasContext;
    }

    /**
     * 
     * @param loaderRef
     */
    public void setLoaderRef(WeakReference<ClassLoader> loaderRef) {
        this.loaderRef = loaderRef;
    }

    /**
     * Lazy initialize flag 설정.
     * 
     * @param lazyInit
     */
    public void setLazyInit(boolean lazyInit) {
        this.lazyInit = lazyInit;
    }

    /**
     * set environment name. the default name is the simple class name of {@link SqlSessionFactoryBean}
     * 
     * @param environment
     *            Environment name
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // A failure of either assertion or of the build propagates to the caller and leaves
        // sqlSessionFactory at its previous value.
        Assert.notNull(dataSource, "Property 'dataSource' is required");
        Assert.notNull(sqlSessionFactoryBuilder, "Property 'sqlSessionFactoryBuilder' is required");

        // Calling this again builds and stores a new factory, replacing the old one.
        sqlSessionFactory = buildSqlSessionFactory();
    }

    /**
     * Build a {@code SqlSessionFactory} instance.
     * 
     * The default implementation uses the standard MyBatis {@link XMLConfigBuilder} API to build a {@code SqlSessionFactory}
     * instance based on an MyBatis {@link Configuration} and a {@code dataSource}.
     * 
     * @return SqlSessionFactory
     * @throws IOException
     *             if loading the config file failed
     */
    @SuppressWarnings("deprecation")
    protected SqlSessionFactory buildSqlSessionFactory() throws IOException {
        // The configuration is created first but, on the XML path, not parsed yet, so the
        // registrations below land in it before parse().
        Configuration configuration = null;

        XMLConfigBuilder xmlConfigBuilder = null;
        if (this.configLocation != null) {
            xmlConfigBuilder = new XMLConfigBuilder(configLocation.getInputStream(), null, this.configurationProperties);
            configuration = xmlConfigBuilder.getConfiguration();
        } else {
            // Without an XML file, the configuration is tied to the data access context and the
            // lazyInit flag.
            configuration = new ManagedConfiguration(this.dasContext, this.lazyInit);
        }

        if (StringUtils.hasText(this.typeAliasesPackage)) {
            // The package list is split on commas, semicolons, spaces, tabs and newlines, so
            // "a.dto; b.vo" scans two packages.
            String[] typeAliasPackageArray = StringUtils.tokenizeToStringArray(this.typeAliasesPackage, ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS);
            for (String packageToScan : typeAliasPackageArray) {
                configuration.getTypeAliasRegistry().registerAliases(packageToScan);
                logger.debug("Scanned package [{}] for aliases.", packageToScan);
            }
        }

        if (!ObjectUtils.isEmpty(this.typeAliases)) {
            for (Class<?> typeAlias : this.typeAliases) {
                configuration.getTypeAliasRegistry().registerAlias(typeAlias);
                logger.debug("Registered type alias [{}].", typeAlias);
            }
        }

        if (!ObjectUtils.isEmpty(this.plugins)) {
            for (Interceptor plugin : this.plugins) {
                configuration.addInterceptor(plugin);
            }
        }

        // hasLength lets a value of only spaces through, but tokenizing trims and drops empty
        // tokens, so no package is scanned.
        if (StringUtils.hasLength(this.typeHandlersPackage)) {
            String[] typeHandlersPackageArray = StringUtils.tokenizeToStringArray(this.typeHandlersPackage, ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS);
            for (String packageToScan : typeHandlersPackageArray) {
                configuration.getTypeHandlerRegistry().register(packageToScan);
            }
        }

        // Framework handlers are registered before the plain typeHandlers. A blank JdbcType name
        // registers for the Java type with a null JdbcType. A name that is not a JdbcType
        // constant, such as a misspelled "VARCHR", makes Enum.valueOf throw
        // IllegalArgumentException, which aborts the build.
        if (!ObjectUtils.isEmpty(this.udefinedTypeHandlers)) {
            for (bxm.instance.das.TypeHandler handler : this.udefinedTypeHandlers) {
                configuration.getTypeHandlerRegistry().register(
                        handler.getTypeClass(),
                        StringUtils.hasText(handler.getJdbcType()) ? Enum.valueOf(JdbcType.class, handler.getJdbcType()) : null,
                        (TypeHandler) handler.getHandler());

                logger.debug("Registered type handler [{}/{}/{}].",
                        handler.getTypeClass(),
                        StringUtils.hasText(handler.getJdbcType()) ? Enum.valueOf(JdbcType.class, handler.getJdbcType()) : null,
                        handler.getHandler());
            }
        }

        // Each handler is registered by the registry's own inference of the Java type it handles.
        if (!ObjectUtils.isEmpty(this.typeHandlers)) {
            for (TypeHandler typeHandler : this.typeHandlers) {
                configuration.getTypeHandlerRegistry().register(typeHandler);
            }
        }

        // Parsing follows all programmatic registrations, so the XML can refer to the aliases,
        // plugins and handlers registered above.
        if (xmlConfigBuilder != null) {
            try {
                xmlConfigBuilder.parse();
            } catch (Exception ex) {
                throw new NestedIOException("Failed to parse config resource [" + this.configLocation + "].", ex);
            } finally {
                // ErrorContext is a MyBatis thread-local; resetting it keeps context from this
                // parse out of later error messages on the same thread.
                ErrorContext.instance().reset();
            }
        }

        // Because the Environment is set after parsing, it replaces any environment the XML file
        // defined, and transactions always go through the container-managed factory.
        final TransactionFactory transactionFactory = new ContainerManagedTransactionFactory(this.dataSource, this.dasContext);
        Environment environment = new Environment(this.environment, transactionFactory, dataSource);
        configuration.setEnvironment(environment);

        // Runs only when the JVM system property multi.db.dbio.configuration equals "true".
        // VendorDatabaseIdProvider picks the id whose key appears in the JDBC product name, so
        // "MySQL" gives "mysql". This runs before the mappers load so their statements can be
        // matched by databaseId. A failure is only logged and leaves the database id unset.
        if (Boolean.getBoolean("multi.db.dbio.configuration")) {
            try {
                DatabaseIdProvider databaseIdProvider = new VendorDatabaseIdProvider();
                Properties databaseIdProperties = new Properties();
                databaseIdProperties.setProperty("Oracle", "oracle");
                databaseIdProperties.setProperty("MySQL", "mysql");
                databaseIdProperties.setProperty("DB2", "db2");
                databaseIdProperties.setProperty("SQL Server", "sqlserver");
                databaseIdProperties.setProperty("Adaptive Server Enterprise", "sybase");
                databaseIdProvider.setProperties(databaseIdProperties);

                if (environment != null && databaseIdProvider != null) {
                    configuration.setDatabaseId(databaseIdProvider.getDatabaseId(dataSource));
                }
            } catch (Exception e) {
                logger.error("Failed to initialize Multi-DB configuration. ", e);
            }
        }

        // Unless failFast is set, a failure in one mapper does not stop the others. The factory can
        // then be returned with some mappers missing, and only a warning is logged.
        if (this.mapperLocations != null && this.mapperLocations.size() > 0) {
            for (Map.Entry<String, Resource> mapperEntry : this.mapperLocations.entrySet()) {
                Resource mapperLocation = mapperEntry.getValue();
                if (mapperLocation == null)
                    continue;

                String path = null;
                // A ClassPathResource contributes its classpath-relative path, such as
                // "mapper/A.xml"; other resources use their description string.
                if (mapperLocation instanceof ClassPathResource) {
                    path = ((ClassPathResource) mapperLocation).getPath();
                } else {
                    path = mapperLocation.toString();
                }

                try {
                    // The lazy path hands over the Resource itself and only registers a builder
                    // under the map key. The eager path opens the stream and parses now. Both
                    // share the configuration's SQL fragment map, so fragments from earlier
                    // mappers are visible to later ones.
                    if (this.lazyInit && configuration instanceof ManagedConfiguration) {
                        InjectedXMLMapperBuilder xmlMapperBuilder = new InjectedXMLMapperBuilder(this.loaderRef, this.dasContext, configuration, mapperLocation, path, configuration.getSqlFragments());
                        xmlMapperBuilder.registerMapperBuilder(mapperEntry.getKey());
                    } else {
                        InjectedXMLMapperBuilder xmlMapperBuilder = new InjectedXMLMapperBuilder(this.loaderRef, this.dasContext, configuration, mapperLocation.getInputStream(), path, configuration.getSqlFragments());
                        xmlMapperBuilder.parse();
                    }
                } catch (Throwable th) {
                    if (this.failFast) {
                        throw new NestedIOException("Failed to parse mapper resource [" + mapperLocation + "].", th);
                    }
                    ApplicationResourceInitializer.logger.warn("Failed to parse mapper resource [{}]. mapper for this resource will be ignored. [{}]", mapperLocation, th.getMessage(), th);
                } finally {
                    // Reset after every mapper, whether it succeeded or failed, so one mapper's
                    // error context never carries into the next.
                    ErrorContext.instance().reset();
                }
            }
        } else {
            logger.debug("Property mapperLocation was not specified or no matching resource found.");
        }

        // mapUnderscoreToCamelCase can be switched on via system property
        if (Boolean.getBoolean("bxm.mybatis.setting.mapUnderscoreToCamelCase")) {
            logger.debug("MyBatis 'mapUnderscoreToCamelCase' configuration is set to true.");
            // Only switches the setting on; without the property, the value from the XML config or
            // the MyBatis default stays.
            configuration.setMapUnderscoreToCamelCase(true);
        }

        // The builder wraps the configuration in a ManagedSqlSessionFactory.
        return sqlSessionFactoryBuilder.build(configuration, dataSourceName, this.applicationDataSource, this.dasContext);
    }

    /**
     * {@inheritDoc}
     */
    public SqlSessionFactory getObject() throws Exception {
        // Builds on demand when the container did not call afterPropertiesSet; later calls return
        // the stored factory.
        if (this.sqlSessionFactory == null) {
            afterPropertiesSet();
        }

        return this.sqlSessionFactory;
    }

    /**
     * {@inheritDoc}
     */
    public Class<? extends SqlSessionFactory> getObjectType() {
        // Reports the SqlSessionFactory interface before the build and the concrete factory class
        // after it.
        return this.sqlSessionFactory == null ? SqlSessionFactory.class : this.sqlSessionFactory.getClass();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSingleton() {
        return true;
    }

}
