package valvadex.agent.trace.body;

/**
 * A request or response body kept for the profile.
 */
public class BodyBuffer {
}
