package valvadex.util;

public interface LongEnumer {
	boolean hasMoreElements();

	long nextLong();
}
