/*
 * Connects Spring's load-time weaving to the class loader given at construction, or to the default
 * loader. The constructor looks up the reflective addTransformer and getThrowawayClassLoader
 * methods once, on the loader's runtime class, and they are kept for later calls.
 * getInstrumentableClassLoader wraps an ApplicationClassLoader in a fresh
 * InstrumentableClassLoader on each call. Any other loader is returned unchanged.
 */
package bxm.context.instrument.classloading;

import bxm.common.util.Assert;
import bxm.common.util.ClassUtils;
import bxm.common.util.ReflectionUtils;
import bxm.instance.instrument.InstrumentTargetFilter;
import bxm.instance.instrument.InstrumentableClassLoader;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.instrument.classloading.LoadTimeWeaver;
import org.springframework.instrument.classloading.SimpleThrowawayClassLoader;

/**
 * Adapts the application class loader to Spring's load-time weaving.
 * AbstractApplicationClassLoader instances keep the transformers themselves, while other loaders
 * are driven through their own reflective methods.
 */
public class ApplicationContainerLoadTimeWeaver implements LoadTimeWeaver {

    private static final String ADD_TRANSFORMER_METHOD_NAME = "addTransformer";
    private static final String GET_THROWAWAY_CLASS_LOADER_METHOD_NAME = "getThrowawayClassLoader";

    private final ClassLoader classLoader;
    /**
     * Either method may be null when the loader's class lacks it, as the null check in
     * getThrowawayClassLoader allows.
     */
    private final Method addTransformerMethod;
    private final Method getThrowawayClassLoaderMethod;
    /**
     * Returned by the filter below for ApplicationClassLoaders that are not
     * AbstractApplicationClassLoader.
     */
    private final List<ClassFileTransformer> transformers;

    public ApplicationContainerLoadTimeWeaver() {
        // Binds to whatever loader ClassUtils reports at construction time, not at the time of
        // later calls.
        this(ClassUtils.getDefaultClassLoader());
    }

    public ApplicationContainerLoadTimeWeaver(ClassLoader classLoader) {
        // A null loader is rejected before the lookups, which would otherwise fail on getClass().
        Assert.notNull(classLoader, "classloader can not be null.");
        this.classLoader = classLoader;
        this.transformers = new ArrayList<ClassFileTransformer>();
        this.addTransformerMethod = ClassUtils.getMethodIfAvailable(this.classLoader.getClass(),
                ADD_TRANSFORMER_METHOD_NAME, new Class[] { ClassFileTransformer.class });
        this.getThrowawayClassLoaderMethod = ClassUtils.getMethodIfAvailable(this.classLoader.getClass(),
                GET_THROWAWAY_CLASS_LOADER_METHOD_NAME, new Class[0]);
    }

    @Override
    public void addTransformer(ClassFileTransformer transformer) {
        Assert.notNull(transformer, "transformer can not be null");
        // The loader keeps it, so the instrument target filter, which asks the loader, applies it.
        if (this.classLoader instanceof AbstractApplicationClassLoader) {
            ((AbstractApplicationClassLoader) this.classLoader).addTransformer(transformer);
        } else {
            // other class loaders register the transformer themselves via reflection
            ReflectionUtils.invokeMethod(this.addTransformerMethod, this.classLoader, new Object[] { transformer });
        }
    }

    @Override
    public ClassLoader getInstrumentableClassLoader() {
        if (this.classLoader instanceof ApplicationClassLoader) {
            // The filter maps a class name to the transformers to apply to it.
            return new InstrumentableClassLoader((ApplicationClassLoader) this.classLoader,
                    new InstrumentTargetFilter() {

                        @Override
                        public List<ClassFileTransformer> checkIfInstrumentable(String targetClass) {
                            // Only AbstractApplicationClassLoader answers per target class; other
                            // ApplicationClassLoaders get the weaver's own list.
                            if (classLoader instanceof AbstractApplicationClassLoader) {
                                return ((AbstractApplicationClassLoader) classLoader).checkIfInstrumentable(targetClass);
                            } else {
                                return transformers;
                            }
                        }
                    });
        } else {
            return this.classLoader;
        }
    }

    @Override
    public ClassLoader getThrowawayClassLoader() {
        // An ApplicationClassLoader always gets a SimpleThrowawayClassLoader, even if its class
        // has a getThrowawayClassLoader method. Other loaders use their reflective method when one
        // was found.
        if (!(this.classLoader instanceof ApplicationClassLoader) && this.getThrowawayClassLoaderMethod != null) {
            return (ClassLoader) ReflectionUtils.invokeMethod(this.getThrowawayClassLoaderMethod, this.classLoader,
                    new Object[0]);
        } else {
            // Spring's throwaway loader loads classes apart from the parent, so they can be
            // inspected without being defined there.
            return new SimpleThrowawayClassLoader(this.classLoader);
        }
    }
}
