package valvadex.agent.api.trace;

/**
 * What an outbound HTTP call is about to call.
 */
public class HttpCallSpec {
	public String url;
	public String host;
	public int port;
	public String driver;
	/** the caller step id sent to the callee, 0 when none */
	public long stepId;
}
