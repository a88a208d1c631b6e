// Stand-in for the EAI host: a message's headers, activity keys and starting business transaction.
package com.renmeno.anylink.adapter.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageContext {
	private final String startBizTxId;
	private final String startBizTxCode;
	private final String startBizTxName;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> activityKeys = new LinkedHashMap<String, String>();

	public MessageContext(String startBizTxId, String startBizTxCode, String startBizTxName) {
		this.startBizTxId = startBizTxId;
		this.startBizTxCode = startBizTxCode;
		this.startBizTxName = startBizTxName;
	}

	/** a new context of the same business transaction with copies of the headers and activity keys */
	public MessageContext copy() {
		MessageContext c = new MessageContext(startBizTxId, startBizTxCode, startBizTxName);
		c.headers.putAll(headers);
		c.activityKeys.putAll(activityKeys);
		return c;
	}

	public Map getMessageHeaders() {
		return headers;
	}

	public void addActivityKey(String key, String value) {
		activityKeys.put(key, value);
	}

	public Map getActivityKeyMap() {
		return activityKeys;
	}

	public String getStartBizTxId() {
		return startBizTxId;
	}

	public String getStartBizTxCode() {
		return startBizTxCode;
	}

	public String getStartBizTxName() {
		return startBizTxName;
	}
}
