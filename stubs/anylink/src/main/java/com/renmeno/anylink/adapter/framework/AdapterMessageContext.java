// Stand-in for the EAI host: the context of a message an adapter handles.
package com.renmeno.anylink.adapter.framework;

import com.renmeno.anylink.adapter.message.MessageContext;

public class AdapterMessageContext {
	public enum AdapterContextType {
		RequestIn, RequestOut, ResponseIn, ResponseOut
	}

	public BizTx bizTx;
	/** the reply message read from the endpoint */
	public Object rm;
	private final AdapterContextType contextType;
	private final MessageContext messageContext;

	public AdapterMessageContext(AdapterContextType contextType, BizTx bizTx, MessageContext messageContext) {
		this.contextType = contextType;
		this.bizTx = bizTx;
		this.messageContext = messageContext;
	}

	public AdapterContextType getContextType() {
		return contextType;
	}

	public MessageContext getMessageContext() {
		return messageContext;
	}
}
