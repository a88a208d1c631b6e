package valvadex.agent.trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public class ExceptionUnwrapper {
	/**
	 * The exception that stands for t: the cause behind reflection and concurrency wrappers.
	 */
	public static Throwable represent(Throwable t) {
		while (t != null && t.getCause() != null && t.getCause() != t
				&& (t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
						|| t instanceof ExecutionException || t instanceof CompletionException)) {
			t = t.getCause();
		}
		return t;
	}
}
