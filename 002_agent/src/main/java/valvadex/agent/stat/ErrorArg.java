package valvadex.agent.stat;

/**
 * An error message for a profile's error step (TraceContext.profile(ErrorArg)).
 */
public class ErrorArg {
	public String message;
}
