package valvadex.agent.weaving;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.asm.weaving.ClassNodeX;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.SystemUtil;

/**
 * A weaving module: its weave classes and helper classes, sorted out of the
 * module's files.
 * <p>
 * A module file that has no .classdata entries or no reference catalog, or
 * holds anything this engine cannot handle - a @Tracing method, a match mode
 * other than "class", an unreadable or misnamed class - is refused whole,
 * with the reason.
 */
public final class WeavingModule {

   public static final String REFERENCES = "META-INF/valvadex-weaving-references.txt";
   private static final String CLASSDATA = ".classdata";
   private static final String TRACING = Type.getDescriptor(Tracing.class);

   public final String id;

   private final Map<String, ClassNode> weaveClasses;
   private final Map<String, byte[]> helpers;
   private final WeavingReferences references;
   private final String refused;


   private WeavingModule(String id, Map<String, ClassNode> weaveClasses, Map<String, byte[]> helpers,
         WeavingReferences references) {
      this.id = id;
      this.weaveClasses = Collections.unmodifiableMap(weaveClasses);
      this.helpers = Collections.unmodifiableMap(helpers);
      this.references = references;
      this.refused = null;
   }


   private WeavingModule(String id, String refused) {
      this.id = id;
      this.weaveClasses = Collections.emptyMap();
      this.helpers = Collections.emptyMap();
      // A refused module still returns a non-null, empty references catalog.
      this.references = WeavingReferences.parse("");
      this.refused = refused;
   }


   /**
    * @return The module, or a module refused as a whole, with the reason.
    */
   public static WeavingModule load(String id, Map<String, byte[]> files) {

      Map<String, byte[]> classes = new HashMap<String, byte[]>();
      for (Map.Entry<String, byte[]> entry : files.entrySet()) {
         String name = entry.getKey();
         if (!name.endsWith(CLASSDATA)) {
            continue;
         }
         // Stripping the suffix keeps the path form, so a/b/C.classdata gives a/b/C, which must
         // later equal the internal name inside the class.
         String className = name.substring(0, name.length() - CLASSDATA.length());
         classes.put(className, entry.getValue());
      }
      // This is checked before the catalog, so a module without classes reports that first.
      if (classes.isEmpty()) {
         return new WeavingModule(id, "no " + CLASSDATA + " files");
      }

      byte[] text = files.get(REFERENCES);
      if (text == null) {
         return new WeavingModule(id, "no " + REFERENCES);
      }
      WeavingReferences references = WeavingReferences.parse(utf8(text));
      if (references.malformed() != null) {
         return new WeavingModule(id, REFERENCES + ": " + references.malformed());
      }

      Map<String, ClassNode> weaveClasses = new HashMap<String, ClassNode>();
      Map<String, byte[]> helpers = new HashMap<String, byte[]>();
      // HashMap order is unspecified, so with several faulty entries the reported reason may
      // differ between runs. Any one of them refuses the whole module.
      for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
         String reason = sort(entry.getKey(), entry.getValue(), weaveClasses, helpers);
         if (reason != null) {
            return new WeavingModule(id, reason);
         }
      }
      return new WeavingModule(id, weaveClasses, helpers, references);
   }


   /** @return The reason the whole module is refused, or null. */
   public String refused() {
      return refused;
   }


   /** @return The real target class names the module weaves. */
   public Set<String> targetClasses() {
      return weaveClasses.keySet();
   }


   /** @return The weave class for a real target class name, or null. */
   public ClassNode weaveClass(String targetClass) {
      return weaveClasses.get(targetClass);
   }


   /** @return The helper classes, by class name. */
   public Map<String, byte[]> helpers() {
      return helpers;
   }


   /** @return The references the weaving assumed. */
   public WeavingReferences references() {
      return references;
   }


   /**
    * Reads one entry and files it. The engine supports class weaving and
    * nothing else, so anything beyond it is a whole-module refusal.
    *
    * @return The reason the whole module is refused, or null.
    */
   private static String sort(String className, byte[] classData,
         Map<String, ClassNode> weaveClasses, Map<String, byte[]> helpers) {

      // The class file's major version sits in bytes 6 and 7.
      if (classData.length < 10) {
         return className + CLASSDATA + ": not a class file";
      }
      // The major version is an unsigned big-endian 16-bit value; 52 is Java 8. It is read before
      // parsing, so a newer class is reported by its version rather than as a reader failure. Ten
      // bytes reach past magic, minor and major to the constant pool count.
      int major = ((classData[6] & 0xFF) << 8) | (classData[7] & 0xFF);
      if (major > SystemUtil.majorVersion) {
         return className + ": class version " + major + " (Java " + SystemUtil.getJavaVersion(major)
             + "), newer than this JVM (class version " + SystemUtil.majorVersion
             + ", Java " + SystemUtil.getJavaVersion(SystemUtil.majorVersion) + ")";
      }

      ClassNodeX node = new ClassNodeX();
      
      try {
         new ClassReader(classData).accept(node, 0);
      } catch (Throwable t) {
         return className + CLASSDATA + ": not readable: " + t;
      }

      // This is checked before buildWeave, so a class with @Tracing is refused before buildWeave
      // runs.
      String tracing = tracingMethod(node);
      if (tracing != null) {
         return className + ": " + tracing + ": @Tracing is not supported by this engine";
      }

      try {
         node.buildWeave();
      } catch (Throwable t) {
         return className + CLASSDATA + ": not readable: " + t;
      }

      if (!className.equals(node.name)) {
         return className + CLASSDATA + " holds class " + node.name;
      }

      if (node.match == null) {
         // Not a weave class - a helper.
         helpers.put(className, classData);
         return null;
      }

      if ("ignore".equals(node.match)) {
         // An ignored class is filed neither as a weave class nor as a helper.
         return null;
      }
      if (!"class".equals(node.match)) {
         return className + ": @Weaving(match=\"" + node.match
             + "\") is not supported by this engine, only match=\"class\"";
      }

      // Weave classes are keyed by the real target name, so two of them for one target refuse the
      // module.
      if (weaveClasses.containsKey(node.realClassName)) {
         return "two weave classes for " + node.realClassName;
      }

      weaveClasses.put(node.realClassName, node);
      return null;
   }


   /**
    * @return The first method carrying @Tracing, or null. The engine does not
    *         support @Tracing, so a class carrying one is refused whole.
    */
   private static String tracingMethod(ClassNode node) {
      for (MethodNode method : node.methods) {
         if (WeavingMethodMerge.hasAnnotation(method.visibleAnnotations, TRACING)) {
            return method.name + method.desc;
         }
      }
      return null;
   }


   private static String utf8(byte[] bytes) {
      try {
         return new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return new String(bytes);
      }
   }
}
