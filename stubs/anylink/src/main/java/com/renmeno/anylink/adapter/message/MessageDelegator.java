// Stand-in for the EAI host: a received message handed to an adapter with its message context.
package com.renmeno.anylink.adapter.message;

public class MessageDelegator {
	private final Object message;
	private final MessageContext messageContext;

	public MessageDelegator(Object message, MessageContext messageContext) {
		this.message = message;
		this.messageContext = messageContext;
	}

	public Object getMessage() {
		return message;
	}

	public MessageContext getMessageContext() {
		return messageContext;
	}
}
