// Stand-in for the EAI host: a channel that writes a delivered message through its adapter on its own thread.
package com.renmeno.anylink.runtime.channel;

import com.renmeno.anylink.adapter.AdapterException;
import com.renmeno.anylink.adapter.framework.AdapterMessageContext;
import com.renmeno.anylink.adapter.framework.SharedThreadAdapter;
import com.renmeno.anylink.adapter.framework.endpoint.EndpointConnection;

public class ChannelTask {
	private final String name;
	private final SharedThreadAdapter adapter;
	private final EndpointConnection connection;

	public ChannelTask(String name, SharedThreadAdapter adapter, EndpointConnection connection) {
		this.name = name;
		this.adapter = adapter;
		this.connection = connection;
	}

	/** runs the adapter's endpoint write on this channel's thread and waits for it */
	public boolean deliver(final AdapterMessageContext context) {
		final boolean[] ok = new boolean[1];
		final RuntimeException[] failure = new RuntimeException[1];
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ok[0] = adapter.endpointWriteProcessor(context, connection);
				} catch (RuntimeException e) {
					failure[0] = e;
				}
			}
		}, name);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new AdapterException(name + ": delivery interrupted", e);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		return ok[0];
	}

	@Override
	public String toString() {
		return name;
	}
}
