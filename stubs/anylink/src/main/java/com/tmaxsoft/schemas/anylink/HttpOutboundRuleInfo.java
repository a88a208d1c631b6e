// Stand-in for the EAI host: the HTTP outbound rule, of which only its method is used.
package com.tmaxsoft.schemas.anylink;

public class HttpOutboundRuleInfo {
	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}
}
