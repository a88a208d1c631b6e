// Stand-in for the EAI host: its HTTP client, sending through Apache HttpAsyncClient.
package com.renmeno.anylink.agent.http.common;

import com.tmaxsoft.schemas.anylink.EncryptAlgorithmType;
import com.tmaxsoft.schemas.anylink.HttpOutboundRuleInfo;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

public class HTTPClientWrapper {
	private final CloseableHttpAsyncClient client = HttpAsyncClients.createDefault();

	public HTTPClientWrapper() {
		client.start();
	}

	public Future<HttpResponse> execute(HttpUriRequest request,
			HttpClientContext context, final HttpEventHandlerInterface handler) {
		return client.execute(request, context, null);
	}

	/** sends msg and reports whether the endpoint answered with a 2xx status */
	public boolean execute(URI uri, Header header, HttpOutboundRuleInfo.HttpMethod method, byte[] msg,
			String charsetName, EncryptAlgorithmType encryptAlgorithmType,
			HttpEventHandlerInterface httpInboundEventHandler) throws Exception {
		RequestBuilder rb = RequestBuilder.create(method.name()).setUri(uri);
		if (header != null) {
			rb.setHeader(header);
		}
		if (msg != null) {
			rb.setEntity(new ByteArrayEntity(msg, ContentType.create("text/plain", charsetName)));
		}
		HttpResponse res = execute(rb.build(), HttpClientContext.create(), httpInboundEventHandler).get();
		int sc = res.getStatusLine().getStatusCode();
		return sc >= 200 && sc < 300;
	}

	public void close() throws IOException {
		client.close();
	}
}
