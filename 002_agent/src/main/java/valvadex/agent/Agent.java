/*
 * Starts the agent in a fixed order. Configuration comes first, then the java.lang opening and the
 * weaving modules. Next each hook adds its target names to one ReservedSet, and the transformer is
 * registered. Last, the reserved classes already loaded are retransformed so that they pass
 * through the hooks too.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.agent.asm.FileStreamASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCCallableStatementASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.weaving.WeavingEngine;
import valvadex.util.JarUtil;

/**
 * The -javaagent start: configuration, weaving modules, the class transformer, and the retransform
 * of the loaded classes the hooks reserve.
 */
public class Agent {
	public static void premain(String args, Instrumentation inst) {
		Logger.println("Agent", "start " + JarUtil.getThisJarName(Agent.class));
		Configure.getInstance();
		openJavaLang(inst);
		WeavingEngine.load();

		List<IASM> hooks = Arrays.<IASM> asList(new JDBCStatementASM(), new JDBCPreparedStatementASM(),
				new JDBCCallableStatementASM(), new JDBCResultSetASM(), new FileStreamASM());
		ReservedSet reserved = new ReservedSet();
		// The reserved set only drives the retransform loop below; each hook's transform still
		// decides on its own which classes it rewrites.
		for (IASM hook : hooks)
			hook.reserved(reserved);
		// The true argument makes the transformer see retransformations as well; without it the
		// loop below would retransform classes the hooks never reach.
		inst.addTransformer(new AgentTransformer(hooks), true);

		for (Class<?> c : inst.getAllLoadedClasses()) {
			String name = c.getName().replace('.', '/');
			// Names are compared in internal form, with slashes, as the hooks give them; classes
			// the JVM cannot modify are skipped.
			if (!reserved.contains(name) || !inst.isModifiableClass(c))
				continue;
			try {
				inst.retransformClasses(c);
				Logger.println("Agent", "retransformed " + name);
			} catch (Throwable t) {
				Logger.println("Agent", "retransform " + name + " failed: " + t);
			}
		}
	}

	/**
	 * On Java 9+, opens java.lang to the agent's module so that AddNewClass can call
	 * ClassLoader.defineClass. Compiled for Java 8, so through reflection.
	 */
	private static void openJavaLang(Instrumentation inst) {
		try {
			Method getModule = Class.class.getMethod("getModule");
			Class<?> moduleClass = Class.forName("java.lang.Module");
			// Object's module is java.base, the module that holds the java.lang package being
			// opened.
			Object base = getModule.invoke(Object.class);
			Object agent = getModule.invoke(Agent.class);
			Method redefine = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class, Map.class,
					Map.class, Set.class, Map.class);
			// The fourth argument holds the extra opens: java.lang opened to the agent's module.
			// The empty sets and maps leave reads, exports, uses and provides unchanged.
			redefine.invoke(inst, base, Collections.emptySet(), Collections.emptyMap(),
					Collections.singletonMap("java.lang", Collections.singleton(agent)), Collections.emptySet(),
					Collections.emptyMap());
		} catch (NoSuchMethodException java8) {
		} catch (Throwable t) {
			Logger.println("Agent", "java.lang not opened: " + t);
		}
	}
}
