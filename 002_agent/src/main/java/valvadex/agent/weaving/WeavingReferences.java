package valvadex.agent.weaving;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * The references a weaving descriptor makes, checked against the classes a loader can see.
 * <p/>
 * Each line names a class and, for most kinds, a member with its descriptor. A check reports the
 * first line that does not resolve.
 */
public final class WeavingReferences {

	/** One line of the descriptor that names something in the agent. */
	enum Kind {
		/** A class that has to exist. */
		TARGET("target <class>"),
		/** A class that has to exist. */
		CLASS("class <class>"),
		/** A method the class has to declare. */
		HOOK("hook <class> <name> <desc>"),
		/** A method the class has to declare. */
		REPLACE("replace <class> <name> <desc>"),
		/** A method the class must not declare yet. */
		NEW_METHOD("newmethod <class> <name> <desc>"),
		/** A field that has to exist in the class or one of its parents. */
		FIELD("field <class> <name> <desc>"),
		/** A field name the class must not declare yet. */
		NEW_FIELD("newfield <class> <name> <desc>"),
		/** A method that has to exist in the class or one of its parents. */
		CALL("call <class> <name> <desc>");

		final String format;
		final String word;
		final int parts;

		/**
		 * The part count comes from the format, so "hook <class> <name> <desc>" gives word "hook"
		 * and 4 parts, and "target <class>" gives 2.
		 */
		Kind(String format) {
			String[] part = format.split(" ");

			this.format = format;
			this.word = part[0];
			this.parts = part.length;
		}

		static Kind of(String word) {
			for (Kind kind : values()) {
				if (kind.word.equals(word))
					return kind;
			}
			return null;
		}
	}

	/** One reference, with the kind that decides how it is resolved. */
	private static final class Line {
		final String text;
		final Kind kind;
		final String className;
		final String name;
		final String desc;

		Line(String text, Kind kind, String[] part) {
			this.text = text;
			this.kind = kind;
			this.className = part[1];
			// Name and desc stay null for two-part kinds, which never read them.
			this.name = part.length > 2 ? part[2] : null;
			this.desc = part.length > 3 ? part[3] : null;
		}
	}

	private final List<Line> lines;

	/** Reason the descriptor could not be read, or null. */
	private final String malformed;

	private WeavingReferences(List<Line> lines, String malformed) {
		this.lines = lines;
		this.malformed = malformed;
	}

	/**
	 * Parse the weaving descriptor. Blank lines and lines starting with # are skipped; a line of
	 * unknown kind or with the wrong number of parts makes the whole descriptor refused.
	 */
	public static WeavingReferences parse(String text) {
		List<Line> lines = new ArrayList<Line>();
		String[] rows = text.split("\r?\n");

		for (int i = 0; i < rows.length; i++) {
			String row = rows[i].trim();

			if (row.length() == 0 || row.startsWith("#"))
				continue;

			// The row is trimmed first, so part[0] is never empty and runs of spaces or tabs count
			// as one separator.
			String[] part = row.split("\\s+");
			Kind kind = Kind.of(part[0]);

			// One bad row refuses the whole descriptor, and rows already parsed are dropped.
			if (kind == null)
				return refused(row + ": unknown line kind");
			if (part.length != kind.parts)
				return refused(row + ": expected \"" + kind.format + "\"");

			lines.add(new Line(row, kind, part));
		}
		// Empty or comment-only text gives no references, so check returns null.
		return new WeavingReferences(lines, null);
	}

	/** A descriptor that could not be read, which has no references. */
	private static WeavingReferences refused(String reason) {
		return new WeavingReferences(Collections.<Line> emptyList(), reason);
	}

	/** Reason the descriptor could not be read, or null. */
	public String malformed() {
		return malformed;
	}

	/** Check every reference against the loader. Null means they all resolve. */
	public String check(ClassLoader loader) {
		// A refused descriptor is reported before the loader is touched.
		if (malformed != null)
			return malformed;

		Library library = new Library(loader);

		// Only the first unresolved line is reported.
		for (Line line : lines) {
			String reason = library.whyNot(line);

			if (reason != null)
				return line.text + ": " + reason;
		}
		return null;
	}

	/** The loader's classes, each read once, with the parents followed where a member may be inherited. */
	private static final class Library {

		/** Skips code, debug information and frames: only the members are read. */
		private static final int MEMBERS_ONLY = ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES;

		private final ClassLoader loader;
		private final Map<String, ClassNode> classesRead = new HashMap<String, ClassNode>();

		Library(ClassLoader loader) {
			this.loader = loader;
		}

		/** Null when the reference resolves, otherwise the reason it does not. */
		String whyNot(Line line) {
			ClassNode named = classNode(line.className);

			if (named == null)
				return "class not found";

			switch (line.kind) {
				case TARGET:
				case CLASS:
					return null;
				case HOOK:
				// Hook and replace look in the named class only. A method it inherits does not
				// count.
				case REPLACE:
					return declaresMethod(named, line.name, line.desc) ? null
							: "method not declared in " + named.name;
				case NEW_METHOD:
					return declaresMethod(named, line.name, line.desc) ? "method already declared in "
							+ named.name : null;
				case FIELD:
					for (ClassNode node : classAndParents(named)) {
						if (declaresField(node, line.name, line.desc))
							return null;
					}
					return "field not declared in " + named.name + " or its parents";
				case NEW_FIELD:
					// Matched by name only, so a field of that name with any descriptor blocks it.
					return declaresFieldNamed(named, line.name) ? "field already declared in " + named.name
							: null;
				case CALL:
					for (ClassNode node : classAndParents(named)) {
						if (declaresMethod(node, line.name, line.desc))
							return null;
					}
					return "method not declared in " + named.name + " or its parents";
				default:
					return "kind not checked: " + line.kind.word;
			}
		}

		/** The class and, because a match may be inherited, every class it extends or implements. */
		private List<ClassNode> classAndParents(ClassNode named) {
			List<ClassNode> found = new ArrayList<ClassNode>();

			collect(named, found, new HashSet<String>());
			return found;
		}

		/**
		 * Depth first: the class, then its superclass chain, then interfaces. The visited set
		 * stops an interface reached by two paths from being listed twice, and ends a cycle. A
		 * parent that cannot be read is skipped, and the search goes on with the rest.
		 */
		private void collect(ClassNode node, List<ClassNode> found, Set<String> visited) {
			if (node == null || !visited.add(node.name))
				return;

			found.add(node);
			if (node.superName != null)
				collect(classNode(node.superName), found, visited);
			for (String parent : node.interfaces)
				collect(classNode(parent), found, visited);
		}

		private ClassNode classNode(String name) {
			// containsKey rather than a null check, so a class found missing is cached as null and
			// not looked up again.
			if (classesRead.containsKey(name))
				return classesRead.get(name);

			// Names are taken in internal form with slashes, so "a/b/C" is read from the resource
			// "a/b/C.class".
			ClassNode node = readMembers(name + ".class");

			classesRead.put(name, node);
			return node;
		}

		/** Null when the class is not there or cannot be parsed. */
		private ClassNode readMembers(String resource) {
			InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource) : loader
					.getResourceAsStream(resource);

			if (in == null)
				return null;

			ClassNode node = new ClassNode();
			Throwable failure = null;

			// Any failure, not just IOException, makes a broken class count as missing. The stream
			// is closed either way.
			try {
				new ClassReader(in).accept(node, MEMBERS_ONLY);
			} catch (Throwable t) {
				failure = t;
			}
			close(in);
			return failure == null ? node : null;
		}

		private static void close(InputStream in) {
			try {
				in.close();
			} catch (IOException ios) {
			}
		}

		private static boolean declaresMethod(ClassNode node, String name, String desc) {
			for (MethodNode method : node.methods) {
				if (method.name.equals(name) && method.desc.equals(desc))
					return true;
			}
			return false;
		}

		private static boolean declaresField(ClassNode node, String name, String desc) {
			for (FieldNode field : node.fields) {
				if (field.name.equals(name) && field.desc.equals(desc))
					return true;
			}
			return false;
		}

		private static boolean declaresFieldNamed(ClassNode node, String name) {
			for (FieldNode field : node.fields) {
				if (field.name.equals(name))
					return true;
			}
			return false;
		}
	}
}
