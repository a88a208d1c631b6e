// Stand-in for the EAI host: the adapter failure (unchecked).
package com.renmeno.anylink.adapter;

public class AdapterException extends RuntimeException {
	public AdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
