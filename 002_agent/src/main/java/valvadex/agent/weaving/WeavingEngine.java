package valvadex.agent.weaving;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.asm.weaving.AddNewClass;
import valvadex.agent.asm.weaving.WeaveUtil;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

/**
 * Weaves method bodies from modules packed in the agent jar.
 *
 * A module is a subdirectory of instrumentation/ in the jar. A module is used for a
 * classloader only after it matches that loader:
 *
 *   1. references       - the module's references must resolve against the loader.
 *   2. helpers defined  - the module's helper classes are defined into the loader and
 *                         must then be resolvable through it.
 *   3. per-class merge  - if the woven class cannot be merged into the real class file,
 *                         the module is refused for that loader and the class is left unchanged.
 */
public final class WeavingEngine {

    /**
     * Decision value meaning a module matched a loader. Any other stored value is the refusal
     * reason, and null means the pair has not been decided yet.
     */
    private static final String MATCH = "";

    public interface Log {
        void println(String msg);
    }

    private static final String MODULES = "instrumentation/";

    private static final Log AGENT_LOG = new Log() {
        public void println(String msg) {
            // Messages starting with "refuse " are printed in red.
            Logger.println("Weaving", msg.startsWith("refuse ") ? AnsiPrint.red(msg) : msg);
        }
    };

    // volatile: replaced by load() while weaving() may be reading it
    private static volatile WeavingEngine agent = new WeavingEngine(Collections.<WeavingModule>emptyList(), AGENT_LOG);

    /** Load the modules of the running agent jar */
    public static void load() {
        String jar = JarUtil.getThisJarName(WeavingEngine.class);
        // The agent keeps its previous engine when the jar path cannot be found.
        if (jar == null) {
            AGENT_LOG.println("refuse modules: agent jar path unknown");
            return;
        }
        agent = load(new File(jar), AGENT_LOG);
    }

    /** Load the modules of a jar */
    public static WeavingEngine load(File jar, Log log) {
        // A TreeMap orders modules by id, so the candidate lists and the first-match-wins choice
        // in weave() follow module name order.
        Map<String, Map<String, byte[]>> files = new TreeMap<String, Map<String, byte[]>>();
        try {
            readModules(jar, files);
        } catch (Throwable t) {
            log.println("refuse modules: cannot read " + jar + ": " + t);
            // Modules read before the error are dropped, so a jar that cannot be read yields an
            // engine with no modules.
            files.clear();
        }
        List<WeavingModule> loaded = new ArrayList<WeavingModule>();
        for (Map.Entry<String, Map<String, byte[]>> e : files.entrySet()) {
            WeavingModule m = WeavingModule.load(e.getKey(), e.getValue());
            if (m.refused() != null) {
                log.println("refuse [" + m.id + "]: " + m.refused());
            } else {
                log.println("load [" + m.id + "]: weaves " + m.targetClasses().size() + " classes");
                loaded.add(m);
            }
        }
        return new WeavingEngine(loaded, log);
    }

    private static void readModules(File jar, Map<String, Map<String, byte[]>> files) throws IOException {
        JarFile jf = new JarFile(jar);
        try {
            Enumeration<JarEntry> en = jf.entries();
            while (en.hasMoreElements()) {
                JarEntry je = en.nextElement();
                String name = je.getName();
                // The search starts after the prefix, so only entries nested at least one
                // directory inside instrumentation/ are kept. For example,
                // "instrumentation/foo/a/B.class" becomes module "foo", key "a/B.class".
                int slash = name.indexOf('/', MODULES.length());
                if (je.isDirectory() || !name.startsWith(MODULES) || slash < 0)
                    continue;
                String module = name.substring(MODULES.length(), slash);
                Map<String, byte[]> entries = files.get(module);
                if (entries == null) {
                    entries = new HashMap<String, byte[]>();
                    files.put(module, entries);
                }
                entries.put(name.substring(slash + 1), FileUtil.readAll(jf.getInputStream(je)));
            }
        } finally {
            FileUtil.close(jf);
        }
    }

    /** Weaves a class with the modules of the agent jar */
    public static byte[] weaving(ClassLoader loader, String className, byte[] code, boolean woven) {
        return agent.weave(loader, className, code, woven);
    }

    /** True when the agent jar has any module to weave with */
    public static boolean hasWeaving() {
        return agent.hasModules();
    }

    private final Map<String, List<WeavingModule>> byClass = new HashMap<String, List<WeavingModule>>();
    private final Map<WeavingModule, Map<ClassLoader, String>> match = new HashMap<WeavingModule, Map<ClassLoader, String>>();
    private final Log log;

    public WeavingEngine(List<WeavingModule> modules, Log log) {
        this.log = log;
        for (WeavingModule m : modules) {
            // Weak keys let decisions drop away with their loader instead of holding it alive. A
            // null key for the bootstrap loader is allowed here.
            match.put(m, new WeakHashMap<ClassLoader, String>());
            for (String c : m.targetClasses()) {
                List<WeavingModule> list = byClass.get(c);
                if (list == null) {
                    list = new ArrayList<WeavingModule>();
                    byClass.put(c, list);
                }
                list.add(m);
            }
        }
    }

    public boolean hasModules() {
        return !byClass.isEmpty();
    }

    /**
     * Weaves a class with the first module that matches the loader.
     * Returns the input unchanged when no module applies.
     */
    public byte[] weave(ClassLoader loader, String className, byte[] code, boolean woven) {
        List<WeavingModule> candidates = byClass.get(className);
        if (candidates == null)
            return code;
        if (woven) {
            log.println("skip " + className + ": already woven by the legacy engine (weaving=...)");
            return code;
        }
        WeavingModule module = null;
        // Every candidate is matched, not just the first, so helpers of modules that are then
        // skipped are still defined into the loader.
        for (WeavingModule m : candidates) {
            if (matches(m, loader)) {
                if (module == null)
                    module = m;
                else
                    log.println("skip [" + m.id + "] class " + className + " for " + name(loader)
                            + ": already woven by [" + module.id + "]");
            }
        }
        if (module == null)
            return code;

        WeaveUtil.loader.set(loader);
        WeavingMethodMerge.Result r = WeavingMethodMerge.merge(module.weaveClass(className), code);
        WeaveUtil.loader.remove();
        if (r.refusal != null) {
            // Overwrites the stored match, so this module is skipped for every later class from
            // this loader.
            refuse(module, loader, className + ": " + r.refusal);
            return code; // leave the class unchanged
        }
        log.println("weaving class " + className + " by [" + module.id + "]");
        return r.bytes;
    }

    private boolean matches(WeavingModule module, ClassLoader loader) {
        String decision = decision(module, loader);
        if (decision == null)
            decision = store(module, loader, decide(module, loader));
        return MATCH.equals(decision);
    }

    private static String decide(WeavingModule module, ClassLoader loader) {
        if (loader == null)
            return "the bootstrap class loader is not woven by modules";
        // References are checked before helpers are defined, so a loader that fails the check
        // never receives the helper classes.
        String refusal = module.references().check(loader);
        if (refusal != null)
            return refusal;
        try {
            AddNewClass.addToClassLoader(loader, module.helpers());
        } catch (Throwable t) {
            return "helpers not defined: " + t;
        }
        return helpersDefined(module, loader);
    }

    /**
     * Checks that every helper class of the module can be resolved through the loader.
     */
    private static String helpersDefined(WeavingModule module, ClassLoader loader) {
        for (String helper : module.helpers().keySet()) {
            try {
                // initialize=false resolves the helper without running its static initializer.
                Class.forName(helper.replace('/', '.'), false, loader);
            } catch (Throwable t) {
                return "helpers not defined: " + helper;
            }
        }
        return MATCH;
    }

    /**
     * Reads under the same lock as store() and refuse(), because the WeakHashMap is not thread
     * safe.
     */
    private synchronized String decision(WeavingModule module, ClassLoader loader) {
        return match.get(module).get(loader);
    }

    /**
     * decide() runs outside the lock, so two threads can both decide and both define helpers. Only
     * the first stored decision is kept and returned.
     */
    private String store(WeavingModule module, ClassLoader loader, String decision) {
        synchronized (this) {
            String prev = match.get(module).get(loader);
            if (prev != null)
                return prev; // raced — first decision wins
            match.get(module).put(loader, decision);
        }
        log.println(MATCH.equals(decision) ? "match [" + module.id + "] for " + name(loader)
                : "skip [" + module.id + "] for " + name(loader) + ": " + decision);
        return decision;
    }

    private void refuse(WeavingModule module, ClassLoader loader, String reason) {
        synchronized (this) {
            match.get(module).put(loader, reason);
        }
        log.println("refuse [" + module.id + "] for " + name(loader) + ": " + reason);
    }

    private static String name(ClassLoader loader) {
        // The identity hash tells apart loaders of the same class.
        return loader == null ? "bootstrap" : loader.getClass().getName() + "(" + System.identityHashCode(loader) + ")";
    }
}
