// Stand-in for the EAI host: the reply context of an adapter call (the stand-in keeps no reply state).
package com.renmeno.anylink.adapter.framework;

public class AdapterReplyContext {
}
