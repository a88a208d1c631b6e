/*
 * Builds a temporary jar of three weaving modules under instrumentation/: good, malformed and
 * nocatalog. It loads the jar once with WeavingEngine.load, collecting the engine's log in a
 * StringBuilder. The tests then weave class bytes for isolated Loader instances. They check the
 * bytes returned, the helper classes defined in the loader and the log lines. Weave classes and
 * host types are renamed with ASM's ClassRemapper before use, so the names the engine sees match
 * their targets or exist only in one test loader.
 */
package valvadex.agent.weaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.util.FileUtil;

/**
 * Weaving modules read from a jar, matched per loader and merged into their targets.
 */
public class WeavingTest {
	/**
	 * Target of W: calc(3) alone returns 3 × 10 + 1 = 31.
	 */
	public static class T {
		public int calc(int x) {
			x = x * 10;
			return x + 1;
		}

		// joins two host types: its frame needs their common superclass from T's loader
		static void failWith(boolean timeout, String why) {
			HostError e = timeout ? new HostTimeout(why) : new HostError(why);
			throw e;
		}
	}

	public static class HostError extends RuntimeException {
		public HostError(String why) {
			super(why);
		}
	}

	public static class HostTimeout extends HostError {
		public HostTimeout(String why) {
			super(why);
		}
	}

	public static class T2 {
	}

	// Merged into T: the hook's local b and the parameter x are read after the target body.
	@Weaving
	public static class W {
		/**
		 * Worked through for x = 3: b = 8, the original body gives 31, so the woven call returns
		 * 31 × 100 + 3 + 8 = 3111.
		 */
		public int calc(int x) {
			int b = x + 5;
			int r = (Integer) OriginMethod.call();
			return r * 100 + x + b;
		}
	}

	// Merged into T2: a static field T2 lacks, set by a static initializer.
	@Weaving
	public static class Bad {
		static int n = 1;
	}

	public static class Base {
	}

	// filed before Base in the module's helper map
	public static class Sub extends Base {
	}

	/** Sees only the bootstrap classes and the classes it defines; serves resources when told. */
	static class Loader extends ClassLoader {
		final boolean resources;

		Loader(boolean resources) {
			// A null parent delegates only to the bootstrap loader, so the test classes on the
			// classpath stay invisible to it.
			super(null);
			this.resources = resources;
		}

		public InputStream getResourceAsStream(String name) {
			// With resources false every lookup yields null, which
			// loaderWithoutTheTargetGetsNoHelpers relies on.
			return resources ? WeavingTest.class.getClassLoader().getResourceAsStream(name) : null;
		}

		Class<?> define(byte[] b) {
			// A null name makes defineClass take the name from the bytes, so remapped classes keep
			// their new names.
			return defineClass(null, b, 0, b.length);
		}
	}

	/**
	 * Shared by all tests and filled once in loadJar; the log accumulates across tests, so checks
	 * search it with indexOf.
	 */
	static WeavingEngine engine;
	static StringBuilder log = new StringBuilder();

	static String name(Class<?> c) {
		return c.getName().replace('.', '/');
	}

	static byte[] bytes(Class<?> c) throws Exception {
		return FileUtil.readAll(c.getResourceAsStream("/" + name(c) + ".class"));
	}

	/** The weave class under its target's name, as the module packs it. */
	static byte[] as(Class<?> weave, Class<?> target) throws Exception {
		// For example W's bytes, with every reference to W renamed to T, become T's weave class.
		return remap(bytes(weave), Collections.singletonMap(name(weave), name(target)));
	}

	static byte[] remap(byte[] b, Map<String, String> names) {
		// Flags 0: frames and stack sizes are copied as read, not recomputed.
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(b).accept(new ClassRemapper(cw, new SimpleRemapper(names)), 0);
		return cw.toByteArray();
	}

	static void put(JarOutputStream jar, String name, byte[] b) throws Exception {
		jar.putNextEntry(new JarEntry("instrumentation/" + name));
		jar.write(b);
	}

	@BeforeClass
	public static void loadJar() throws Exception {
		// Each module needs this catalog; nocatalog has none and is refused for it.
		String refs = "META-INF/valvadex-weaving-references.txt";
		File f = File.createTempFile("weaving", ".jar");
		f.deleteOnExit();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(f));
		put(jar, "good/" + name(T.class) + ".classdata", as(W.class, T.class));
		put(jar, "good/" + name(T2.class) + ".classdata", as(Bad.class, T2.class));
		put(jar, "good/" + name(Sub.class) + ".classdata", bytes(Sub.class));
		put(jar, "good/" + name(Base.class) + ".classdata", bytes(Base.class));
		// The good catalog names T2 as a target and hooks T.calc with descriptor (I)I.
		put(jar, "good/" + refs, ("target " + name(T2.class) + "\nhook " + name(T.class) + " calc (I)I\n").getBytes());
		put(jar, "malformed/" + name(T.class) + ".classdata", as(W.class, T.class));
		// The hook line lacks its descriptor, which gives the refusal message checked in
		// loadRefusesBrokenModules.
		put(jar, "malformed/" + refs, "hook T calc\n".getBytes());
		put(jar, "nocatalog/" + name(T.class) + ".classdata", as(W.class, T.class));
		jar.close();
		engine = WeavingEngine.load(f, new WeavingEngine.Log() {
			public void println(String msg) {
				log.append(msg).append('\n');
			}
		});
	}

	@Test
	public void loadRefusesBrokenModules() {
		assertTrue(log.toString(), log.indexOf("load [good]: weaves 2 classes") >= 0);
		assertTrue(log.toString(), log.indexOf("refuse [malformed]: " + WeavingModule.REFERENCES
				+ ": hook T calc: expected \"hook <class> <name> <desc>\"") >= 0);
		assertTrue(log.toString(), log.indexOf("refuse [nocatalog]: no " + WeavingModule.REFERENCES) >= 0);
	}

	@Test
	public void hookSeesOriginalParameterAndPrimitiveResult() throws Exception {
		Loader loader = new Loader(true);
		// host types that only T's loader sees
		Map<String, String> host = new HashMap<String, String>();
		// HostError and HostTimeout move into package host and are defined only in this loader,
		// before T's remapped bytes are woven.
		host.put(name(HostError.class), "host/HostError");
		host.put(name(HostTimeout.class), "host/HostTimeout");
		loader.define(remap(bytes(HostError.class), host));
		loader.define(remap(bytes(HostTimeout.class), host));
		byte[] woven = engine.weave(loader, name(T.class), remap(bytes(T.class), host), false);
		// helpers are defined, the superclass first
		assertSame(loader, Class.forName(Sub.class.getName(), false, loader).getClassLoader());

		Class<?> t = loader.define(woven);
		// 3111 is boxed to Integer by invoke and compared with the int sum.
		Object r = t.getMethod("calc", int.class).invoke(t.newInstance(), 3);
		assertEquals(31 * 100 + 3 + 8, r);
		Method failWith = t.getDeclaredMethod("failWith", boolean.class, String.class);
		failWith.setAccessible(true);
		try {
			// The woven class still throws the host type the loader defined.
			failWith.invoke(null, true, "late");
			throw new AssertionError("no throw");
		} catch (InvocationTargetException e) {
			assertEquals("host.HostTimeout", e.getCause().getClass().getName());
		}
	}

	@Test
	public void unmergeableClassLeftUnchanged() throws Exception {
		Loader loader = new Loader(true);
		byte[] t2 = bytes(T2.class);
		// Bad's static field n has no counterpart in T2, so the same array comes back and the log
		// names the loader by class and identity hash.
		assertSame(t2, engine.weave(loader, name(T2.class), t2, false));
		assertTrue(log.toString(), log.indexOf("refuse [good] for " + Loader.class.getName() + "("
				+ System.identityHashCode(loader) + "): " + name(T2.class) + ": field n I: not declared") >= 0);
		// the module stays refused for that loader
		byte[] t = bytes(T.class);
		assertSame(t, engine.weave(loader, name(T.class), t, false));
	}

	@Test
	public void loaderWithoutTheTargetGetsNoHelpers() throws Exception {
		Loader loader = new Loader(false);
		byte[] t = bytes(T.class);
		// The target T2 can't be found through this loader, so T is returned unchanged and Sub is
		// never defined.
		assertSame(t, engine.weave(loader, name(T.class), t, false));
		assertTrue(log.toString(), log.indexOf("target " + name(T2.class) + ": class not found") >= 0);
		try {
			Class.forName(Sub.class.getName(), false, loader);
			throw new AssertionError("helper defined");
		} catch (ClassNotFoundException expected) {
		}
	}
}
