/*
 * Prepares weave methods and fields for merging into a target class and writes the merged class
 * out, all on ASM trees. A weave method is copied onto labels of its own before it is renamed,
 * because the renaming rewrites the method in place and would otherwise spoil the weave method for
 * its next target. The `loader` ThreadLocal must be set on the calling thread before `toBytes`:
 * `FrameWriter` looks the frame types up in that loader, and an unset value reaches it as null.
 */
package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.api.weaving.NewField;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Handle;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.Remapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldInsnNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.FrameNode;
import valvadex.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.LdcInsnNode;
import valvadex.org.objectweb.asm.tree.LocalVariableNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.MultiANewArrayInsnNode;
import valvadex.org.objectweb.asm.tree.TryCatchBlockNode;
import valvadex.org.objectweb.asm.tree.TypeInsnNode;
import valvadex.org.objectweb.asm.tree.VarInsnNode;

/**
 * Tree helpers of the weaving merge.
 */
public class WeaveUtil {
	/**
	 * Annotation nodes keep descriptors (`Lpkg/Name;`) while instruction owners keep internal
	 * names (`pkg/Name`), so each constant is built in the form it is compared with.
	 */
	private static final String NEW_FIELD = Type.getDescriptor(NewField.class);
	private static final String ORIGIN = Type.getInternalName(OriginMethod.class);
	private static final String OBJECT = "java/lang/Object";

	/** The loader of the class being woven: toBytes looks the types of its frames up there. */
	public static final ThreadLocal<ClassLoader> loader = new ThreadLocal<ClassLoader>();

	/** The weave field as the target gets it: without its @NewField mark. */
	public static FieldNode newFieldNode(FieldNode field) {
		// Only the visible-annotation list is rebuilt, so removing the mark leaves the weave
		// field's own list as it was.
		FieldNode f = new FieldNode(IASM.API, field.access, field.name, field.desc, field.signature, field.value);
		if (field.visibleAnnotations != null) {
			f.visibleAnnotations = new ArrayList<AnnotationNode>();
			for (AnnotationNode an : field.visibleAnnotations) {
				// Only `@NewField` is matched by descriptor; every other visible annotation node
				// is shared with the weave field.
				if (!NEW_FIELD.equals(an.desc))
					f.visibleAnnotations.add(an);
			}
		}
		// These lists and the attributes are shared by reference, so a change made through either
		// field shows in both.
		f.invisibleAnnotations = field.invisibleAnnotations;
		f.visibleTypeAnnotations = field.visibleTypeAnnotations;
		f.invisibleTypeAnnotations = field.invisibleTypeAnnotations;
		f.attrs = field.attrs;
		return f;
	}

	/** True for a constructor whose body only calls super() and returns. */
	public static boolean isEmptyConst(MethodNode m) {
		// Any method other than a constructor is false before its body is looked at.
		if (!"<init>".equals(m.name))
			return false;
		// `public X() { super(); }` compiles to ALOAD 0, INVOKESPECIAL `<init>()V`, RETURN and
		// gives true. `this.n = 1` after `super()` puts an ALOAD where RETURN is expected and
		// gives false.
		int[] body = { Opcodes.ALOAD, Opcodes.INVOKESPECIAL, Opcodes.RETURN };
		int n = 0;
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			// Labels, line numbers and frames report opcode -1.
			if (insn.getOpcode() < 0)
				continue; // label, line number or frame
			// A real instruction after RETURN fails on `n == body.length`, and this test also
			// keeps `body[n]` within the array.
			if (n == body.length || insn.getOpcode() != body[n])
				return false;
			// The opcode was matched first, so the cast holds, and slot 0 is `this`.
			if (n == 0 && ((VarInsnNode) insn).var != 0)
				return false;
			// The owner is not compared, so any no-argument `<init>` passes; `super(x)` has
			// another descriptor and fails.
			if (n == 1 && !("<init>".equals(((MethodInsnNode) insn).name) && "()V".equals(((MethodInsnNode) insn).desc)))
				return false;
			n++;
		}
		// A body with fewer than the three instructions, an empty one included, gives false.
		return n == body.length;
	}

	/** A copy of the method on labels of its own, so the weave method can be copied again. */
	public static MethodNode copy(MethodNode m) {
		String[] exceptions = m.exceptions == null ? null : m.exceptions.toArray(new String[m.exceptions.size()]);
		MethodNode c = new MethodNode(IASM.API, m.access, m.name, m.desc, m.signature, exceptions);
		// Every label is mapped before any instruction is cloned, since a jump can point forward
		// to a label not reached yet and `clone` looks its targets up in this map.
		Map<LabelNode, LabelNode> labels = new HashMap<LabelNode, LabelNode>();
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn instanceof LabelNode)
				labels.put((LabelNode) insn, new LabelNode());
		}
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			c.instructions.add(insn.clone(labels));
		}
		for (TryCatchBlockNode t : m.tryCatchBlocks) {
			// Try/catch blocks point at the copy's labels; the exception type strings are shared.
			TryCatchBlockNode n = new TryCatchBlockNode(labels.get(t.start), labels.get(t.end), labels.get(t.handler), t.type);
			n.visibleTypeAnnotations = t.visibleTypeAnnotations;
			n.invisibleTypeAnnotations = t.invisibleTypeAnnotations;
			c.tryCatchBlocks.add(n);
		}
		if (m.localVariables != null) {
			c.localVariables = new ArrayList<LocalVariableNode>();
			for (LocalVariableNode v : m.localVariables) {
				// New local-variable nodes are made because `replace` rewrites their descriptors
				// in place, which would otherwise alter the source method.
				c.localVariables.add(new LocalVariableNode(v.name, v.desc, v.signature, labels.get(v.start), labels.get(v.end), v.index));
			}
		}
		// Type annotations on locals are left out: they point at the source's labels.
		c.parameters = m.parameters;
		// The annotation and parameter lists are shared with the source method; `replace` never
		// touches them.
		c.visibleAnnotations = m.visibleAnnotations;
		c.invisibleAnnotations = m.invisibleAnnotations;
		c.visibleTypeAnnotations = m.visibleTypeAnnotations;
		c.invisibleTypeAnnotations = m.invisibleTypeAnnotations;
		c.attrs = m.attrs;
		c.annotationDefault = m.annotationDefault;
		c.visibleAnnotableParameterCount = m.visibleAnnotableParameterCount;
		c.visibleParameterAnnotations = m.visibleParameterAnnotations;
		c.invisibleAnnotableParameterCount = m.invisibleAnnotableParameterCount;
		c.invisibleParameterAnnotations = m.invisibleParameterAnnotations;
		// `toBytes` recomputes these values anyway, because COMPUTE_FRAMES implies computing the
		// maximums.
		c.maxStack = m.maxStack;
		c.maxLocals = m.maxLocals;
		return c;
	}

	/** Renames class from to class to in the method's types, in place. */
	public static MethodNode replace(MethodNode m, String from, String to) {
		// When both names are equal the same node comes back without being walked.
		if (from.equals(to))
			return m;
		// The remapper renames exactly the one internal name `from`; every other type passes
		// through unchanged.
		Remapper r = new SimpleRemapper(from, to);
		m.desc = r.mapMethodDesc(m.desc);
		m.signature = r.mapSignature(m.signature, false);
		// Each kind of instruction keeps its types in different fields. For example, `GETFIELD
		// from.x:Lfrom;` becomes `GETFIELD to.x:Lto;`.
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn instanceof FieldInsnNode) {
				FieldInsnNode f = (FieldInsnNode) insn;
				f.owner = r.mapType(f.owner);
				f.desc = r.mapDesc(f.desc);
			} else if (insn instanceof MethodInsnNode) {
				MethodInsnNode mi = (MethodInsnNode) insn;
				mi.owner = r.mapType(mi.owner);
				mi.desc = r.mapMethodDesc(mi.desc);
			} else if (insn instanceof TypeInsnNode) {
				((TypeInsnNode) insn).desc = r.mapType(((TypeInsnNode) insn).desc);
			} else if (insn instanceof LdcInsnNode) {
				((LdcInsnNode) insn).cst = r.mapValue(((LdcInsnNode) insn).cst);
			} else if (insn instanceof MultiANewArrayInsnNode) {
				((MultiANewArrayInsnNode) insn).desc = r.mapDesc(((MultiANewArrayInsnNode) insn).desc);
			} else if (insn instanceof InvokeDynamicInsnNode) {
				InvokeDynamicInsnNode indy = (InvokeDynamicInsnNode) insn;
				indy.desc = r.mapMethodDesc(indy.desc);
				// The bootstrap handle and arguments can hold Type or Handle constants naming the
				// class, so they go through `mapValue` like LDC constants do.
				indy.bsm = (Handle) r.mapValue(indy.bsm);
				for (int i = 0; i < indy.bsmArgs.length; i++)
					indy.bsmArgs[i] = r.mapValue(indy.bsmArgs[i]);
			} else if (insn instanceof FrameNode) {
				// Only the String entries of a frame are type names; Integer codes and LabelNodes
				// (uninitialized values) stay as they are.
				mapFrameTypes(r, ((FrameNode) insn).local);
				mapFrameTypes(r, ((FrameNode) insn).stack);
			}
		}
		for (TryCatchBlockNode t : m.tryCatchBlocks) {
			t.type = r.mapType(t.type);
		}
		if (m.localVariables != null) {
			for (LocalVariableNode v : m.localVariables) {
				v.desc = r.mapDesc(v.desc);
				v.signature = r.mapSignature(v.signature, true);
			}
		}
		return m;
	}

	private static void mapFrameTypes(Remapper r, List<Object> types) {
		// The null test sits in the loop condition because a frame can lack a local or stack list.
		for (int i = 0; types != null && i < types.size(); i++) {
			if (types.get(i) instanceof String)
				types.set(i, r.mapType((String) types.get(i)));
		}
	}

	/** The target's annotations, then the weave's that the target lacks. */
	public static List<AnnotationNode> merge(List<AnnotationNode> target, List<AnnotationNode> weave) {
		// With nothing to add, the target list itself is returned, possibly null.
		if (weave == null || weave.isEmpty())
			return target;
		// The target list is copied rather than added to.
		List<AnnotationNode> all = target == null ? new ArrayList<AnnotationNode>() : new ArrayList<AnnotationNode>(target);
		for (AnnotationNode an : weave) {
			boolean has = false;
			// Annotations match by descriptor only, so a weave annotation whose type is already
			// present is dropped even if its values differ. A second weave annotation of one type
			// is dropped too, because the first one is in `all` by then.
			for (AnnotationNode own : all)
				has |= own.desc.equals(an.desc);
			if (!has)
				all.add(an);
		}
		return all;
	}

	/** Writes the class with its frames and maximums computed. */
	public static byte[] toBytes(ClassNode cn) {
		// The frames use the loader set on the current thread.
		ClassWriter cw = new FrameWriter(ClassWriter.COMPUTE_FRAMES, loader.get());
		cn.accept(cw);
		return cw.toByteArray();
	}

	/** True for a call of OriginMethod.call() or callException(). */
	public static boolean isOriginMethodInvocation(String owner, String name, String desc) {
		return ORIGIN.equals(owner) && ("call".equals(name) || "callException".equals(name))
				&& "()Ljava/lang/Object;".equals(desc);
	}

	/**
	 * A class writer that looks types up in the given loader (null: the bootstrap loader) and counts
	 * a type it cannot load as java/lang/Object when it computes frames.
	 */
	public static class FrameWriter extends ClassWriter {
		private final ClassLoader classLoader;

		public FrameWriter(int flags, ClassLoader classLoader) {
			super(flags);
			this.classLoader = classLoader;
		}

		@Override
		protected ClassLoader getClassLoader() {
			return classLoader;
		}

		@Override
		protected String getCommonSuperClass(String type1, String type2) {
			try {
				// The superclass computation loads both types through `getClassLoader`. If
				// anything fails, for example a type the loader cannot see, the merged frame type
				// becomes `java/lang/Object`.
				return super.getCommonSuperClass(type1, type2);
			} catch (Throwable t) {
				return OBJECT;
			}
		}
	}
}
