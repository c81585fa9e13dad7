/*
 * Loads a class through the weaver's instrumentable class loader after a transformer has been
 * added to the weaver. The transformer rewrites one string constant in Target's bytecode. The test
 * checks that the loaded class is a separate Class object that returns the rewritten string. A
 * class the transformer does not change is still resolved to the same Class the test's own loader
 * sees.
 */
package bxm.context.instrument;

import static org.junit.Assert.*;

import bxm.context.instrument.classloading.ApplicationContainerLoadTimeWeaver;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;

import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.ProtectionDomain;

import org.junit.Test;

/**
 * Load-time weaving on an application class loader.
 */
public class ApplicationContainerLoadTimeWeaverTest {

	/** The class the transformer rewrites. */
	public static class Target {
		@Override
		public String toString() {
			// Same length as "woven-ok", so patching the bytes in place keeps the length recorded
			// for the constant valid.
			return "woven-no";
		}
	}

	@Test
	public void transformerAddedToTheWeaverChangesClassesOfTheInstrumentableLoader() throws Exception {
		// The test's own class loader is the parent.
		ApplicationClassLoader loader = new ApplicationClassLoader("app", new URL[0], null, getClass().getClassLoader());
		ApplicationContainerLoadTimeWeaver weaver = new ApplicationContainerLoadTimeWeaver(loader);
		// Class names reach the transformer in internal form with slashes, e.g.
		// bxm/context/instrument/ApplicationContainerLoadTimeWeaverTest$Target.
		final String targetName = Target.class.getName().replace('.', '/');
		weaver.addTransformer(new ClassFileTransformer() {
			public byte[] transform(ClassLoader cl, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
				// ISO-8859-1 maps each byte to exactly one char and back, so every byte outside
				// the replaced literal survives the round trip.
				Charset latin1 = Charset.forName("ISO-8859-1");
				// Returning null leaves every other class untouched.
				return !className.equals(targetName) ? null
						: new String(bytes, latin1).replace("woven-no", "woven-ok").getBytes(latin1);
			}
		});

		ClassLoader instrumentable = weaver.getInstrumentableClassLoader();
		Class<?> woven = instrumentable.loadClass(Target.class.getName());

		// A different Class object shows the instrumentable loader defined Target itself instead
		// of delegating to the test's loader.
		assertNotSame(Target.class, woven);
		assertEquals("woven-ok", woven.newInstance().toString());
		// classes no transformer changed stay the application loader's
		assertSame(ApplicationClassLoader.class, instrumentable.loadClass(ApplicationClassLoader.class.getName()));
	}
}
