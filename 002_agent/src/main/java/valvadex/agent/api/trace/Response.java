package valvadex.agent.api.trace;

/**
 * The response that goes with a {@link Request}.
 */
public interface Response {
}
