package valvadex.agent;

/**
 * The header of a class file the transformer read.
 */
public class ClassDesc {
	public int access;
	public String superName;
	public String[] interfaces;

	public ClassDesc(int access, String superName, String[] interfaces) {
		this.access = access;
		this.superName = superName;
		this.interfaces = interfaces;
	}
}
