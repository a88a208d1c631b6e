// Stand-in for the EAI host: the connection an adapter writes to (an HTTP endpoint).
package com.renmeno.anylink.adapter.framework.endpoint;

import java.net.URI;

public class EndpointConnection {
	private final URI uri;

	public EndpointConnection(URI uri) {
		this.uri = uri;
	}

	public URI getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return "EndpointConnection[" + uri + "]";
	}
}
