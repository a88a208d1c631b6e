package valvadex.agent.api.trace;

/**
 * The incoming request a context may be activated for.
 */
public interface Request {
	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	String getHeader(String name);
}
