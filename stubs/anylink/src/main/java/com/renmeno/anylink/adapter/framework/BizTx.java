// Stand-in for the EAI host: a business transaction carrying one message.
package com.renmeno.anylink.adapter.framework;

public class BizTx {
	private final Object message;

	public BizTx(Object message) {
		this.message = message;
	}

	public Object getMessage() {
		return message;
	}
}
