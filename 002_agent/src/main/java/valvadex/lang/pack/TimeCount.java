package valvadex.lang.pack;

/** Calls, errors and summed elapsed time of one statistics key. */
public class TimeCount {
	public int count;
	public int error;
	public long time;
}
