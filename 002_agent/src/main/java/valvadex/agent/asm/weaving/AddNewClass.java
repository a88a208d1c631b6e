package valvadex.agent.asm.weaving;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvadex.org.objectweb.asm.ClassReader;

/**
 * Defines a module's helper classes into a class loader. ClassLoader.defineClass is reached through
 * reflection; on Java 9+ the agent opens java.lang to itself at start for it.
 */
public class AddNewClass {

	/**
	 * Defines each helper (internal name to class bytes) the loader does not have yet; a helper's
	 * superclass and interfaces among the helpers are defined first.
	 */
	public static void addToClassLoader(ClassLoader loader, Map<String, byte[]> helpers) throws Exception {
		if (helpers.isEmpty())
			return;
		Method find = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
		Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
		find.setAccessible(true);
		define.setAccessible(true);
		Set<String> done = new HashSet<String>();
		for (String name : helpers.keySet()) {
			add(loader, helpers, name, done, find, define);
		}
	}

	private static void add(ClassLoader loader, Map<String, byte[]> helpers, String name, Set<String> done,
			Method find, Method define) throws Exception {
		byte[] bytes = helpers.get(name);
		if (bytes == null || !done.add(name))
			return;
		ClassReader cr = new ClassReader(bytes);
		add(loader, helpers, cr.getSuperName(), done, find, define);
		for (String i : cr.getInterfaces())
			add(loader, helpers, i, done, find, define);

		String className = name.replace('/', '.');
		if (has(loader, className, find))
			return;
		try {
			define.invoke(loader, className, bytes, 0, bytes.length);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Error)
				throw (Error) cause;
			throw cause instanceof Exception ? (Exception) cause : e;
		}
	}

	private static boolean has(ClassLoader loader, String className, Method find) throws Exception {
		if (find.invoke(loader, className) != null)
			return true;
		try {
			Class.forName(className, false, loader);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
