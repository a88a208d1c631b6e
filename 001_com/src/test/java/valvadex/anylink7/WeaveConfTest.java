/*
 * Checks that rewriting the configuration file reaches WeaveConf's static fields in two copies of
 * the class: the one loaded normally and one defined by a separate loader. It also checks that the
 * value TraceContext.transferPOID returns changes after the reload. The test points
 * valvadex.config at a temporary file, reads the first values, then rewrites the file and waits
 * for the configuration thread to notice.
 */
package valvadex.anylink7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.util.FileUtil;

public class WeaveConfTest {

	/** Defines its own WeaveConf (and its reload), as the weaving engine does for each matching loader. */
	static class Loader extends ClassLoader {
		Loader() {
			super(WeaveConfTest.class.getClassLoader());
		}

		/**
		 * Names starting with WeaveConf's name, so the class and its nested classes, are defined
		 * here from the parent's class-file bytes. This gives this loader its own copy with its
		 * own static fields; every other name is delegated to the parent.
		 */
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith(WeaveConf.class.getName()))
				return super.loadClass(name, resolve);
			try {
				byte[] b = FileUtil.readAll(getParent().getResourceAsStream(name.replace('.', '/') + ".class"));
				return defineClass(name, b, 0, b.length);
			} catch (java.io.IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	@Test
	public void fileChangeReachesWeaveConfInEachLoaderAndThePOIDHeader() throws Exception {
		File f = File.createTempFile("valvadex", ".conf");
		f.deleteOnExit();
		Files.write(f.toPath(), "debug_anylink7_enabled=false\npcode=10\n".getBytes());
		System.setProperty("valvadex.config", f.getPath());
		assertFalse(WeaveConf.debug_anylink7_enabled);
		Class<?> other = Class.forName(WeaveConf.class.getName(), true, new Loader());
		assertEquals("a,0,0", TraceContext.transferPOID());

		Files.write(f.toPath(), "debug_anylink7_enabled=true\npcode=20\n".getBytes());
		// Moving the modified time two seconds ahead makes the change visible to Configure's check
		// even when both writes land within one timestamp tick.
		f.setLastModified(f.lastModified() + 2000);
		// Polls up to 50 times 100 ms, about five seconds, so the once-a-second check has time to
		// reload. The other copy is a distinct class, so it is read by reflection.
		for (int i = 0; i < 50 && !other.getField("debug_anylink7_enabled").getBoolean(null); i++) {
			Thread.sleep(100);
		}
		assertTrue(WeaveConf.debug_anylink7_enabled);
		assertTrue(other.getField("debug_anylink7_enabled").getBoolean(null));
		assertEquals("k,0,0", TraceContext.transferPOID());
	}
}
