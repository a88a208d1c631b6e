package valvadex.agent.counter.task;

/**
 * The agent's state that is reported about it: the last OutOfMemoryError seen ending a
 * transaction.
 */
public class AgentInfo {
	public static String oom_thread;
	public static String oom_message;
}
