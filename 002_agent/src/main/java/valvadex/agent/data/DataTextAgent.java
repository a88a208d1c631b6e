package valvadex.agent.data;

import valvadex.lang.pack.TextPack;
import valvadex.util.IntKeyMap;

/**
 * Sends the text a hash stands for, once per hash and kind, so packs carry only the hash. A text
 * pack that the sender drops is forgotten, so the next add sends it again.
 */
public class DataTextAgent {
	public static final DataTextAgent MESSAGE = new DataTextAgent("message");
	public static final DataTextAgent LOGIN = new DataTextAgent("login");
	public static final DataTextAgent MTRACE_SPEC = new DataTextAgent("mtrace_spec");
	public static final DataTextAgent SERVICE = new DataTextAgent("service");
	public static final DataTextAgent ERROR = new DataTextAgent("error");
	private static final DataTextAgent[] ALL = { MESSAGE, LOGIN, MTRACE_SPEC, SERVICE, ERROR };

	/** Sent hashes kept per kind; past this the set starts over (texts are sent again). */
	private static final int MAX = 10000;

	private final String kind;
	private final IntKeyMap<String> sent = new IntKeyMap<String>();

	private DataTextAgent(String kind) {
		this.kind = kind;
	}

	public void add(int hash, String text) {
		if (text == null)
			return;
		synchronized (sent) {
			if (sent.containsKey(hash))
				return;
			if (sent.size() >= MAX)
				sent.clear();
			sent.put(hash, text);
		}
		DataPackSender.send(new TextPack(kind, hash, text));
	}

	static void dropped(TextPack p) {
		for (DataTextAgent a : ALL) {
			if (a.kind.equals(p.kind))
				a.sent.remove(p.hash);
		}
	}
}
