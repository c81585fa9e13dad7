package bxm.instance.instrument;

import bxm.instance.loader.classloader.context.ApplicationClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.util.Arrays;
import java.util.List;

/**
 * Class loader over an application class loader that applies load-time transformers. For a class
 * the filter names transformers for, the class file is read from the application loader, passed
 * through each transformer in turn and, when one of them changed it, defined by this loader.
 * Every other class, and every class no transformer changed, is the application loader's own.
 */
public class InstrumentableClassLoader extends ClassLoader {

    private final InstrumentTargetFilter filter;

    public InstrumentableClassLoader(ApplicationClassLoader parent, InstrumentTargetFilter filter) {
        super(parent);
        this.filter = filter;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] woven = transform(name);
                if (woven == null) {
                    return super.loadClass(name, resolve);
                }
                loaded = defineClass(name, woven, 0, woven.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /**
     * Gives the transformed class file, or null when no transformer applies to or changes it.
     */
    private byte[] transform(String name) throws ClassNotFoundException {
        List<ClassFileTransformer> transformers = filter.checkIfInstrumentable(name);
        if (transformers == null || transformers.isEmpty()) {
            return null;
        }
        String internalName = name.replace('.', '/');
        byte[] original = readClassFile(internalName + ".class");
        if (original == null) {
            return null;
        }
        byte[] bytes = original;
        try {
            for (ClassFileTransformer transformer : transformers) {
                byte[] transformed = transformer.transform(this, internalName, null, null, bytes);
                if (transformed != null) {
                    bytes = transformed;
                }
            }
        } catch (IllegalClassFormatException e) {
            throw new ClassNotFoundException("class file of [" + name + "] can not be transformed.", e);
        }
        return Arrays.equals(original, bytes) ? null : bytes;
    }

    private byte[] readClassFile(String resourceName) throws ClassNotFoundException {
        InputStream in = getParent().getResourceAsStream(resourceName);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1;) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new ClassNotFoundException("class file [" + resourceName + "] can not be read.", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
