// Stand-in for the EAI host: the handler of HTTP events (the stand-in raises none).
package com.renmeno.anylink.agent.http.common;

public interface HttpEventHandlerInterface {
}
