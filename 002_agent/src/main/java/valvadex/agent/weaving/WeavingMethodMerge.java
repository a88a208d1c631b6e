package valvadex.agent.weaving;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import valvadex.agent.api.weaving.NewField;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.asm.weaving.WeaveUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.IincInsnNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.JumpInsnNode;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.TryCatchBlockNode;
import valvadex.org.objectweb.asm.tree.TypeInsnNode;
import valvadex.org.objectweb.asm.tree.VarInsnNode;

/**
 * Merges a weave class into its target class.
 * <p>
 * Fields marked @NewField are added, other weave fields must already exist in
 * the target. A weave method without an OriginMethod.call() is added to the
 * target or replaces the target's method; a weave method with one call is a
 * hook, and the target's body is inlined at that call.
 */
public final class WeavingMethodMerge {

   private static final String STATIC_INITIALIZER = "<clinit>";
   private static final String CONSTRUCTOR = "<init>";

   private static final String NEW_FIELD = Type.getDescriptor(NewField.class);
   private static final String SKIP_METHOD = Type.getDescriptor(SkipMethod.class);


   private WeavingMethodMerge() {
   }


   /**
    * Outcome of a merge.
    * Either the merged target bytes, or a refusal naming what could not be
    * merged - and then `bytes` is null.
    */
   public static final class Result {
      public final byte[] bytes;
      public final String refusal;


      private Result(byte[] bytes, String refusal) {
         this.bytes = bytes;
         this.refusal = refusal;
      }


      static Result merged(byte[] bytes) {
         return new Result(bytes, null);
      }


      static Result refused(String refusal) {
         return new Result(null, refusal);
      }
   }


   /**
    * Merges `weaveClass` into `targetClassBytes` and writes the result.
    */
   public static Result merge(ClassNode weaveClass, byte[] targetClassBytes) {

      ClassNode targetClass = new ClassNode();
      // Frames are skipped because the merge moves local slots and inserts code, which would leave
      // any frame read here describing the wrong locals.
      new ClassReader(targetClassBytes).accept(targetClass, ClassReader.SKIP_FRAMES);

      String refusal = mergeFields(weaveClass, targetClass);

      // The loop stops at the first refusal. Methods merged before it stay in targetClass, but a
      // refused merge is never written, so no partial class bytes come out.
      for (int i = 0; refusal == null && i < weaveClass.methods.size(); i++) {
         refusal = mergeMethod(weaveClass.name, weaveClass.methods.get(i), targetClass);
      }

      if (refusal != null) {
         return Result.refused(refusal);
      }
      return write(targetClass);
   }


   private static String mergeFields(ClassNode weaveClass, ClassNode targetClass) {
      for (FieldNode field : weaveClass.fields) {
         FieldNode own = findField(targetClass, field.name);
         // Only runtime-visible annotations are looked at.
         boolean marked = hasAnnotation(field.visibleAnnotations, NEW_FIELD);

         if (own == null && marked) {
            addNewField(targetClass, field);
            continue;
         }
         if (own == null) {
            return "field " + field.name + " " + field.desc + ": not declared in " + targetClass.name
                + " and not marked @NewField, merging it would add a field";
         }
         if (marked) {
            return "field " + field.name + ": marked @NewField but " + targetClass.name + " already declares it";
         }
         // The field type must match exactly; no subtype or widening is accepted.
         if (!own.desc.equals(field.desc)) {
            return "field " + field.name + " " + field.desc + ": " + targetClass.name + " declares it as " + own.desc;
         }
         if (isStatic(own.access) != isStatic(field.access)) {
            return "field " + field.name + ": static does not match " + targetClass.name;
         }
      }
      return null;
   }


   private static void addNewField(ClassNode targetClass, FieldNode field) {
      targetClass.fields.add(WeaveUtil.newFieldNode(field));
   }


   /**
    * Returns a message naming the method that cannot be merged, or null.
    */
   private static String mergeMethod(String weaveClassName, MethodNode weaveMethod, ClassNode targetClass) {

      String signature = weaveMethod.name + weaveMethod.desc;

      // Abstract and @SkipMethod methods, and empty constructors, are not merged.
      if (isAbstract(weaveMethod.access)
          || hasAnnotation(weaveMethod.visibleAnnotations, SKIP_METHOD)
          || WeaveUtil.isEmptyConst(weaveMethod)) {
         return null;
      }
      if (STATIC_INITIALIZER.equals(weaveMethod.name)) {
         return "static initializer: not supported in a weave class, merging it would change how "
             + targetClass.name + " initializes";
      }
      if (CONSTRUCTOR.equals(weaveMethod.name)) {
         return signature + ": constructor in a weave class not supported";
      }

      MethodNode copy = WeaveUtil.copy(weaveMethod);
      copy = WeaveUtil.replace(copy, weaveClassName, targetClass.name);

      List<MethodInsnNode> calls = originMethodCalls(copy);
      // Only one call can be replaced by the target body. With no call at all, the method is added
      // or replaces the target's.
      if (calls.size() > 1) {
         return signature + ": calls OriginMethod.call() " + calls.size() + " times, must be once";
      }

      MethodNode targetMethod = findMethod(targetClass, copy.name, copy.desc);

      if (calls.isEmpty()) {
         return addOrReplaceMethod(signature, copy, targetMethod, targetClass);
      }

      // A hook needs a body to inline, so a missing target method is refused here, unlike on the
      // add path.
      if (targetMethod == null) {
         return signature + ": not declared in " + targetClass.name
             + ", merging it would add a method";
      }
      // A static mismatch would shift every parameter by the this slot, so hook slots would no
      // longer line up with the target's.
      if (isStatic(targetMethod.access) != isStatic(copy.access)) {
         return signature + ": static does not match " + targetClass.name;
      }
      if (targetMethod.instructions.size() == 0) {
         return signature + ": " + targetClass.name + " declares it without a body (abstract or native)";
      }
      if (usesSubroutines(targetMethod)) {
         return signature + ": " + targetClass.name + " uses JSR/RET (pre-Java 6 bytecode)";
      }
      return new HookMerge(copy, calls.get(0), targetMethod).apply();
   }


   private static String addOrReplaceMethod(String signature, MethodNode weaveMethod, MethodNode targetMethod,
         ClassNode targetClass) {
      if (targetMethod == null) {
         targetClass.methods.add(weaveMethod);
         return null;
      }
      if (isStatic(targetMethod.access) != isStatic(weaveMethod.access)) {
         return signature + ": static does not match " + targetClass.name;
      }
      if (targetMethod.instructions.size() == 0) {
         return signature + ": " + targetClass.name + " declares it without a body (abstract or native)";
      }
      // The weave method takes on the target's access modifiers and annotations.
      weaveMethod.access = targetMethod.access;
      weaveMethod.visibleAnnotations = WeaveUtil.merge(targetMethod.visibleAnnotations, weaveMethod.visibleAnnotations);
      weaveMethod.invisibleAnnotations = WeaveUtil.merge(targetMethod.invisibleAnnotations,
          weaveMethod.invisibleAnnotations);
      // The replacement keeps the target method's position in the method list.
      targetClass.methods.set(targetClass.methods.indexOf(targetMethod), weaveMethod);
      return null;
   }


   private static Result write(ClassNode targetClass) {
      byte[] bytes = null;
      Throwable failure = null;
      try {
         bytes = WeaveUtil.toBytes(targetClass);
      } catch (Throwable t) {
         failure = t;
      }
      if (bytes == null) {
         // A failed write becomes a refusal rather than an exception. A null result without a
         // throwable reports the failure as null.
         return Result.refused("class writer failed on " + targetClass.name + ": " + failure);
      }
      return Result.merged(bytes);
   }


   /**
    * Inlines the target's body at the hook's OriginMethod.call().
    * <p>
    * Every return in the target body becomes a jump past the call, a returned
    * value being stored in a fresh local first. Parameters the target body
    * writes are copied above that local, so the hook still sees the original
    * values, and the hook's own locals move above the copies.
    */
   private static final class HookMerge {

      private final MethodNode hook;
      private final MethodInsnNode call;
      private final MethodNode targetMethod;

      private final Type returnType;
      private final int parameterSlots;
      private final int resultSlot;
      private final int weaveLocalsStart;
      private final int copyBase;
      private final Set<Integer> copied;
      private final List<Type> slotTypes;


      HookMerge(MethodNode hook, MethodInsnNode call, MethodNode targetMethod) {
         this.hook = hook;
         this.call = call;
         this.targetMethod = targetMethod;

         this.returnType = Type.getReturnType(targetMethod.desc);
         // getArgumentsAndReturnSizes packs the argument size, counting an implicit this, above
         // two bits of return size, so the shift leaves the argument slots plus one. For an
         // instance method (JI)V that is 2 + 1 + 1 = 4 slots; for a static one the extra slot is
         // taken off, giving 3.
         int slotsWithThis = Type.getArgumentsAndReturnSizes(targetMethod.desc) >> 2;
         this.parameterSlots = isStatic(targetMethod.access) ? slotsWithThis - 1 : slotsWithThis;

         // The result takes the first slot above the target's locals, the
         // parameter copies follow it.
         this.resultSlot = targetMethod.maxLocals;
         // Example: maxLocals 5 and a long return give resultSlot 5 and copyBase 7. A void return
         // takes no slot, so copyBase equals maxLocals.
         this.copyBase = resultSlot + returnType.getSize();
         this.slotTypes = slotTypes(targetMethod);
         this.copied = parametersWritten();

         // The hook's own locals go above the parameter copies, if there are any.
         this.weaveLocalsStart = copied.isEmpty() ? copyBase : copyBase + parameterSlots;
      }


      /**
       * @return A message naming a use the merge cannot keep, or null.
       */
      String apply() {

         // Classifying first means a refused use returns before the target method is changed at
         // all.
         OriginResultUse use = OriginResultUse.of(call, returnType);
         if (use == null) {
            return hook.name + hook.desc + ": the value of OriginMethod.call() is used in a way the merge cannot keep";
         }

         Map<LabelNode, LabelNode> weaveLabels = copiesOfLabels(hook.instructions);
         LabelNode afterTargetBody = new LabelNode();

         InsnList merged = new InsnList();

         for (AbstractInsnNode insn = hook.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn == call) {
               // The target body takes the place of the call; its returns
               // continue right after it.
               merged.add(targetBodyJumpingTo(afterTargetBody));
               // Every former return of the target lands on this label, with any returned value
               // already stored in resultSlot.
               merged.add(afterTargetBody);
               if (use.resultUsed) {
                  // Puts the target's return value where the call left its result.
                  merged.add(new VarInsnNode(returnType.getOpcode(Opcodes.ILOAD), resultSlot));
               }
            } else if (!use.drops(insn) && !isLineOrFrame(insn)) {
               // Frames are dropped to match the target, which was read without any. Every other
               // hook instruction is cloned onto the copied labels, so no label is shared with the
               // hook.
               merged.add(movedWeaveInsn(insn, weaveLabels));
            }
         }

         // The hook's try/catch blocks move to the copied labels.
         targetMethod.tryCatchBlocks.addAll(movedWeaveTryBlocks(weaveLabels));
         targetMethod.instructions = merged;

         return null;
      }


      /**
       * Prepares the target body for insertion at the call: every return
       * becomes a jump to `afterTargetBody`, a returned value being stored in
       * `resultSlot` first, and every written parameter is moved to its copy,
       * which is filled at the top of the body.
       *
       * @return The prepared target body.
       */
      private InsnList targetBodyJumpingTo(LabelNode afterTargetBody) {

         InsnList body = targetMethod.instructions;

         // The loop walks a snapshot because it inserts stores and swaps nodes in the list it is
         // walking. Every load and store of a written parameter moves to its copy, not only the
         // writes. With copyBase 7, a parameter at slot 2 is used at slot 9 throughout the body,
         // so slot 2 keeps the caller's value for the hook to read after the call.
         for (AbstractInsnNode insn : body.toArray()) {
            if (isReturn(insn)) {
               if (returnType.getSort() != Type.VOID) {
                  body.insertBefore(insn, new VarInsnNode(returnType.getOpcode(Opcodes.ISTORE), resultSlot));
               }
               body.set(insn, new JumpInsnNode(Opcodes.GOTO, afterTargetBody));
            } else if (insn instanceof VarInsnNode
                && copied.contains(parameterOf(((VarInsnNode) insn).var))) {
               ((VarInsnNode) insn).var += copyBase;
            } else if (insn instanceof IincInsnNode
                && copied.contains(parameterOf(((IincInsnNode) insn).var))) {
               ((IincInsnNode) insn).var += copyBase;
            }
         }

         // The copies run before the first target instruction, in ascending slot order from the
         // TreeSet. They read the original slots, which nothing in the body writes any more.
         InsnList copies = new InsnList();
         for (Integer slot : copied) {
            Type type = parameterType(slot);
            copies.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
            // Each copy sits at copyBase plus its own slot, so the copy area spans parameterSlots
            // slots even when only some of them are filled.
            copies.add(new VarInsnNode(type.getOpcode(Opcodes.ISTORE), copyBase + slot));
         }
         body.insert(copies);
         return body;
      }


      /**
       * @return A copy of a hook instruction on the copied labels, with its
       *         local variable slot moved.
       */
      private AbstractInsnNode movedWeaveInsn(AbstractInsnNode insn, Map<LabelNode, LabelNode> weaveLabels) {
         AbstractInsnNode copy = insn.clone(weaveLabels);
         if (copy instanceof VarInsnNode) {
            VarInsnNode variable = (VarInsnNode) copy;
            variable.var = movedSlot(variable.var);
         } else if (copy instanceof IincInsnNode) {
            IincInsnNode increment = (IincInsnNode) copy;
            increment.var = movedSlot(increment.var);
         }
         return copy;
      }


      /**
       * Maps a slot of the hook into the merged method. The hook's parameters
       * are the target's parameters, slot for slot; the hook's locals above
       * them move to `weaveLocalsStart`.
       */
      private int movedSlot(int weaveSlot) {
         // Example: with parameterSlots 3 and weaveLocalsStart 10, hook slot 3 becomes 10 and slot
         // 5 becomes 12. This relies on the hook sharing the target's descriptor and staticness,
         // which mergeMethod checks.
         if (weaveSlot < parameterSlots) {
            return weaveSlot; // a parameter: the same slot
         }
         return weaveSlot - parameterSlots + weaveLocalsStart;
      }


      /**
       * @return The first slots of the parameters the target body stores to
       *         or increments - only these are copied.
       */
      private Set<Integer> parametersWritten() {
         Set<Integer> written = new TreeSet<Integer>();
         for (AbstractInsnNode insn = targetMethod.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            int opcode = insn.getOpcode();
            // The opcode range ISTORE to ASTORE covers the five local stores; array stores lie
            // outside it.
            if (insn instanceof VarInsnNode && opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE) {
               addParameter(written, ((VarInsnNode) insn).var);
            } else if (insn instanceof IincInsnNode) {
               addParameter(written, ((IincInsnNode) insn).var);
            }
         }
         return written;
      }


      private void addParameter(Set<Integer> written, int slot) {
         // Only slots inside the parameter area count. Writes to the target's own locals need no
         // copy, and -1 never enters the set.
         if (slot < parameterSlots) {
            written.add(parameterOf(slot));
         }
      }


      /**
       * @return The first slot of the PARAMETER that a slot - anywhere inside
       *         its width - belongs to.
       */
      private int parameterOf(int slot) {
         int first = 0;
         for (Type type : slotTypes) {
            // A slot inside a wide parameter maps to that parameter's first slot. For a static
            // (JI), slot 1 gives 0 and slot 2 gives 2.
            if (slot < first + type.getSize()) {
               return first;
            }
            first += type.getSize();
         }
         return -1; // a local above the parameters
      }


      /**
       * @return The declared type of the parameter starting at slot `first`.
       */
      private Type parameterType(int first) {
         int at = 0;
         for (Type type : slotTypes) {
            if (at == first) {
               return type;
            }
            at += type.getSize();
         }
         throw new IllegalArgumentException("no parameter at slot " + first);
      }


      /** The parameter types in slot order, with `this` first for an instance method. */
      private static List<Type> slotTypes(MethodNode targetMethod) {
         List<Type> types = new ArrayList<Type>();
         if (!isStatic(targetMethod.access)) {
            // Only the width and the load/store opcode of this type are used, so any reference
            // type serves for this.
            types.add(Type.getObjectType("java/lang/Object"));
         }
         types.addAll(Arrays.asList(Type.getArgumentTypes(targetMethod.desc)));
         return types;
      }


      /**
       * @return The hook's try/catch blocks, retargeted at the copied labels.
       */
      private List<TryCatchBlockNode> movedWeaveTryBlocks(Map<LabelNode, LabelNode> weaveLabels) {
         List<TryCatchBlockNode> moved = new ArrayList<TryCatchBlockNode>();
         for (TryCatchBlockNode block : hook.tryCatchBlocks) {
            // Every hook label has a copy in the map, so each lookup finds one.
            moved.add(new TryCatchBlockNode(weaveLabels.get(block.start), weaveLabels.get(block.end),
                weaveLabels.get(block.handler), block.type));
         }
         return moved;
      }
   }


   /**
    * Classifies how a hook's code uses the value of OriginMethod.call().
    */
   private static final class OriginResultUse {

      /** Primitive sort to its wrapper class and unboxing method. */
      private static final Map<Integer, String[]> BOXES;
      static {
         Map<Integer, String[]> boxes = new HashMap<Integer, String[]>();
         boxes.put(Type.BOOLEAN, new String[] { "java/lang/Boolean", "booleanValue" });
         boxes.put(Type.CHAR, new String[] { "java/lang/Character", "charValue" });
         boxes.put(Type.BYTE, new String[] { "java/lang/Byte", "byteValue" });
         boxes.put(Type.SHORT, new String[] { "java/lang/Short", "shortValue" });
         boxes.put(Type.INT, new String[] { "java/lang/Integer", "intValue" });
         boxes.put(Type.FLOAT, new String[] { "java/lang/Float", "floatValue" });
         boxes.put(Type.LONG, new String[] { "java/lang/Long", "longValue" });
         boxes.put(Type.DOUBLE, new String[] { "java/lang/Double", "doubleValue" });
         BOXES = boxes;
      }

      /** Whether the value the call returns comes back onto the stack. */
      final boolean resultUsed;
      /** Hook instructions handling the call's value that are left out of the merge. */
      private final List<AbstractInsnNode> dropped;


      private OriginResultUse(boolean resultUsed, AbstractInsnNode... dropped) {
         this.resultUsed = resultUsed;
         this.dropped = Arrays.asList(dropped);
      }


      /**
       * @return The classification, or null for a use the merge cannot keep.
       */
      static OriginResultUse of(MethodInsnNode call, Type returnType) {

         AbstractInsnNode next = call.getNext();

         // The value is discarded.
         if (next != null && next.getOpcode() == Opcodes.POP) {
            // This is checked before the void test, so a discarded value is accepted even from a
            // void target. The POP is dropped because nothing is pushed in place of the call.
            return new OriginResultUse(false, next);
         }

         if (returnType.getSort() == Type.VOID) {
            // A void target has no value to hand on.
            return null;
         }

         // Object and array sorts have no entry, so box is null for every reference result. Any
         // CHECKCAST after such a call stays and now applies to the target's return value.
         String[] box = BOXES.get(returnType.getSort());
         if (box == null) {
            // A reference value stays on the stack as the call left it.
            return new OriginResultUse(true);
         }

         // A primitive value is kept only when the result is cast to its
         // wrapper and unboxed right away; both instructions are dropped.
         AbstractInsnNode unbox = next == null ? null : next.getNext();
         // For an int target this means CHECKCAST java/lang/Integer, then INVOKEVIRTUAL
         // java/lang/Integer.intValue ()I. Both are dropped, and the ILOAD from resultSlot leaves
         // the int the unboxing would have left. A null next fails isCheckcast through instanceof.
         if (isCheckcast(next, box[0]) && isCall(unbox, Opcodes.INVOKEVIRTUAL, box[0], box[1], "()" + returnType.getDescriptor())) {
            return new OriginResultUse(true, next, unbox);
         }

         return null;
      }


      /** @return Whether `insn` is left out of the merge. */
      boolean drops(AbstractInsnNode insn) {
         return dropped.contains(insn);
      }


      private static boolean isCheckcast(AbstractInsnNode insn, String type) {
         return insn instanceof TypeInsnNode && insn.getOpcode() == Opcodes.CHECKCAST
             && ((TypeInsnNode) insn).desc.equals(type);
      }


      private static boolean isCall(AbstractInsnNode insn, int opcode, String owner, String name, String desc) {
         if (insn instanceof MethodInsnNode && insn.getOpcode() == opcode) {
            MethodInsnNode method = (MethodInsnNode) insn;
            return method.owner.equals(owner) && method.name.equals(name) && method.desc.equals(desc);
         }
         return false;
      }
   }


   /**
    * @return The calls the weave body makes to OriginMethod.call().
    */
   private static List<MethodInsnNode> originMethodCalls(MethodNode method) {
      List<MethodInsnNode> calls = new ArrayList<MethodInsnNode>();
      for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
         if (insn instanceof MethodInsnNode) {
            MethodInsnNode call = (MethodInsnNode) insn;
            if (WeaveUtil.isOriginMethodInvocation(call.owner, call.name, call.desc)) {
               calls.add(call);
            }
         }
      }
      return calls;
   }


   /**
    * @return A copy of every label of the weave body, for cloning its
    *         instructions into the target body without sharing a label between
    *         the two.
    */
   private static Map<LabelNode, LabelNode> copiesOfLabels(InsnList instructions) {
      Map<LabelNode, LabelNode> copies = new HashMap<LabelNode, LabelNode>();
      for (AbstractInsnNode insn = instructions.getFirst(); insn != null; insn = insn.getNext()) {
         if (insn instanceof LabelNode) {
            copies.put((LabelNode) insn, new LabelNode());
         }
      }
      return copies;
   }


   private static MethodNode findMethod(ClassNode node, String name, String desc) {
      // A match needs both name and descriptor, so overloads stay distinct.
      for (MethodNode method : node.methods) {
         if (method.name.equals(name) && method.desc.equals(desc)) {
            return method;
         }
      }
      return null;
   }


   private static FieldNode findField(ClassNode node, String name) {
      for (FieldNode field : node.fields) {
         if (field.name.equals(name)) {
            return field;
          }
      }
      return null;
   }


   static boolean hasAnnotation(List<AnnotationNode> annotations, String desc) {
      if (annotations == null) {
         return false;
      }
      for (AnnotationNode annotation : annotations) {
         if (annotation.desc.equals(desc)) {
            return true;
         }
      }
      return false;
   }


   private static boolean isStatic(int access) {
      return (access & Opcodes.ACC_STATIC) != 0;
   }


   private static boolean isAbstract(int access) {
      return (access & Opcodes.ACC_ABSTRACT) != 0;
   }


   /**
    * IRETURN through RETURN are the six return opcodes. ATHROW is not among them, so a throw in
    * the target body is left as it is.
    */
   private static boolean isReturn(AbstractInsnNode insn) {
      return insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN;
   }


   /**
    * Whether the method uses JSR/RET subroutines, which the merge does not
    * support.
    */
   private static boolean usesSubroutines(MethodNode method) {
      for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
         if (insn.getOpcode() == Opcodes.JSR || insn.getOpcode() == Opcodes.RET) {
            return true;
         }
      }
      return false;
   }


   private static boolean isLineOrFrame(AbstractInsnNode insn) {
      return insn.getType() == AbstractInsnNode.LINE || insn.getType() == AbstractInsnNode.FRAME;
   }
}
