package valvadex.agent;

public class Ref {
	/** Stands for "no thread" in a closed context. */
	public static final Thread dummy = new Thread("valvadex-dummy");
}
