// Stand-in for the EAI host: the adapter that takes a message in, writes it to its HTTP endpoint and delivers it on.
package com.renmeno.anylink.adapter.framework;

import com.renmeno.anylink.adapter.AdapterException;
import com.renmeno.anylink.adapter.framework.endpoint.EndpointConnection;
import com.renmeno.anylink.adapter.message.MessageContext;
import com.renmeno.anylink.adapter.message.MessageDelegator;
import com.renmeno.anylink.agent.http.common.HTTPClientWrapper;
import com.renmeno.anylink.runtime.channel.ChannelTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public class SharedThreadAdapter {
	private final String name;
	private final AdapterMessageContext.AdapterContextType contextType;
	private final HTTPClientWrapper client;
	/** the channel a written message is delivered to next, or null */
	private final ChannelTask nextChannel;

	public SharedThreadAdapter(String name, AdapterMessageContext.AdapterContextType contextType,
			HTTPClientWrapper client, ChannelTask nextChannel) {
		this.name = name;
		this.contextType = contextType;
		this.client = client;
		this.nextChannel = nextChannel;
	}

	/** message: a MessageDelegator with the received bytes and their message context */
	public void remoteIncomingMessageProcessor(Object message,
			EndpointConnection endpointConnection, boolean onlyRequest,
			String serviceName) {
		MessageDelegator in = (MessageDelegator) message;
		hop("remoteIncomingMessageProcessor service=" + serviceName, in.getMessageContext());
		AdapterMessageContext request = new AdapterMessageContext(contextType, new BizTx(in.getMessage()), in.getMessageContext());
		AdapterMessageContext reply = remoteIncomingMessageWorker(request, in.getMessage(), endpointConnection, true);
		if (!onlyRequest) {
			System.out.println("[" + name + "] reply=" + reply.rm);
		}
	}

	private AdapterMessageContext remoteIncomingMessageWorker(AdapterMessageContext requestMessageContext ,
			Object message,
			EndpointConnection endpointConnection ,
			boolean endpointReadProcessingIsRemoteIncomming )
			throws AdapterException {
		hop("remoteIncomingMessageWorker", requestMessageContext.getMessageContext());
		endpointWriteProcessor(requestMessageContext, endpointConnection);
		return requestMessageContext;
	}

	/** hands a copy of the message, with its headers and activity keys, to the worker channel */
	protected void deliverChannelWriteProcessor(AdapterMessageContext context,
			MessageDelegator delegator,
			EndpointConnection endpointConnection,
			AdapterReplyContext replyContext,
			ChannelTask workerChannel,
			boolean isController,
			byte[] originMessage) throws AdapterException {
		hop("deliverChannelWriteProcessor to=" + workerChannel, context.getMessageContext());
		MessageContext copy = context.getMessageContext().copy();
		workerChannel.deliver(new AdapterMessageContext(AdapterMessageContext.AdapterContextType.RequestOut, new BizTx(originMessage), copy));
	}

	/** posts the message to the endpoint, keeps the reply in rm, then delivers the message to the next channel */
	public boolean endpointWriteProcessor(AdapterMessageContext requestContext , EndpointConnection endpointConnection)
			throws AdapterException {
		hop("endpointWriteProcessor type=" + requestContext.getContextType(), requestContext.getMessageContext());
		byte[] msg = (byte[]) requestContext.bizTx.getMessage();
		HttpPost post = new HttpPost(endpointConnection.getUri());
		post.setEntity(new ByteArrayEntity(msg));
		Future<HttpResponse> fu = client.execute(post, HttpClientContext.create(), null);
		int sc;
		try {
			HttpResponse res = fu.get();
			sc = res.getStatusLine().getStatusCode();
			requestContext.rm = EntityUtils.toString(res.getEntity(), "UTF-8");
		} catch (InterruptedException e) {
			throw new AdapterException(name + ": write to " + endpointConnection + " interrupted", e);
		} catch (ExecutionException e) {
			throw new AdapterException(name + ": write to " + endpointConnection + " failed", e.getCause());
		} catch (IOException e) {
			throw new AdapterException(name + ": reply from " + endpointConnection + " unreadable", e);
		}
		System.out.println("[" + name + "] endpoint status=" + sc + " reply=" + requestContext.rm);
		if (nextChannel != null) {
			deliverChannelWriteProcessor(requestContext, null, endpointConnection, null, nextChannel, false, msg);
		}
		return sc >= 200 && sc < 300;
	}

	private void hop(String method, MessageContext mc) {
		System.out.println("[" + name + "] " + method + " thread=" + Thread.currentThread().getName()
				+ " headers=" + mc.getMessageHeaders() + " activityKeys=" + mc.getActivityKeyMap());
	}
}
