/*
 * Holds shared string keys for message attributes, such as error, file, size, elapsed and
 * unclosed, so that producers and readers use identical names.
 */
package valvadex.agent.trace;

public class MessageAttributeConstant {

	public static final String HASH_ARRAY = "hash_array";

	public static final String TYPE = "type";
	public static final String ERROR = "error";
	public static final String ERROR_STACK = "error_stack";
	public static final String FILE = "file";
	public static final String SIZE = "size";
	public static final String ELAPSED = "elapsed";

	public static final String UNCLOSED = "unclosed";
}
