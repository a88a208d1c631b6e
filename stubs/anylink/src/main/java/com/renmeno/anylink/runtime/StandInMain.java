// Stand-in for the EAI host: routes one message from the command line through two channels to a loopback HTTP endpoint.
package com.renmeno.anylink.runtime;

import com.renmeno.anylink.adapter.framework.AdapterMessageContext;
import com.renmeno.anylink.adapter.framework.SharedThreadAdapter;
import com.renmeno.anylink.adapter.framework.endpoint.EndpointConnection;
import com.renmeno.anylink.adapter.message.MessageContext;
import com.renmeno.anylink.adapter.message.MessageDelegator;
import com.renmeno.anylink.agent.http.common.HTTPClientWrapper;
import com.renmeno.anylink.runtime.channel.ChannelTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class StandInMain {
	static final String USAGE = "usage: StandInMain --text TEXT --biztx-id ID --biztx-code CODE --biztx-name NAME"
			+ " [--w-caller TXID] [--w-mtid MTID] [--type RequestIn|RequestOut|ResponseIn|ResponseOut] [--repeat N]";

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<String, String>();
		opt.put("--type", "RequestOut");
		opt.put("--repeat", "1");
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].matches("--(text|biztx-id|biztx-code|biztx-name|w-caller|w-mtid|type|repeat)") || i + 1 >= args.length) {
				usage();
			}
			opt.put(args[i], args[i + 1]);
		}
		if (!opt.containsKey("--text") || !opt.containsKey("--biztx-id") || !opt.containsKey("--biztx-code")
				|| !opt.containsKey("--biztx-name")) {
			usage();
		}
		AdapterMessageContext.AdapterContextType type = null;
		int repeat = 0;
		try {
			type = AdapterMessageContext.AdapterContextType.valueOf(opt.get("--type"));
			repeat = Integer.parseInt(opt.get("--repeat"));
		} catch (IllegalArgumentException e) {
			usage();
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String body = new String(readAll(ex.getRequestBody()), "UTF-8");
				System.out.println("[endpoint] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " body=" + body
						+ " headers=" + new TreeMap<String, Object>(ex.getRequestHeaders()));
				byte[] reply = ("received " + body.length() + " chars at " + ex.getRequestURI()).getBytes("UTF-8");
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		HTTPClientWrapper client = new HTTPClientWrapper();
		try {
			String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
			SharedThreadAdapter second = new SharedThreadAdapter("channel-2", AdapterMessageContext.AdapterContextType.RequestOut, client, null);
			ChannelTask next = new ChannelTask("channel-2", second, new EndpointConnection(URI.create(base + "/channel-2")));
			SharedThreadAdapter first = new SharedThreadAdapter("channel-1", type, client, next);

			// the same message again, a second apart (--repeat)
			for (int i = 0; i < repeat; i++) {
				if (i > 0) {
					Thread.sleep(1000);
				}
				MessageContext mc = new MessageContext(opt.get("--biztx-id"), opt.get("--biztx-code"), opt.get("--biztx-name"));
				if (opt.containsKey("--w-caller")) {
					mc.getMessageHeaders().put("w-caller", opt.get("--w-caller"));
				}
				if (opt.containsKey("--w-mtid")) {
					mc.getMessageHeaders().put("w-mtid", opt.get("--w-mtid"));
				}
				MessageDelegator in = new MessageDelegator(opt.get("--text").getBytes("UTF-8"), mc);
				first.remoteIncomingMessageProcessor(in, new EndpointConnection(URI.create(base + "/channel-1")), false,
						opt.get("--biztx-name"));
			}
		} finally {
			client.close();
			server.stop(0);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	static void usage() {
		System.err.println(USAGE);
		System.exit(2);
	}
}
