package valvadex.agent.stat;

import valvadex.lang.pack.TimeCount;

/**
 * Counts and times per calling system and service.
 */
public class StatTranxMtCaller extends StatTable<StatTranxMtCaller.KEY, TimeCount> {
	private static final StatTranxMtCaller instance = new StatTranxMtCaller();

	public static StatTranxMtCaller getInstance() {
		return instance;
	}

	private StatTranxMtCaller() {
		super(2000);
	}

	protected TimeCount create(KEY key) {
		return new TimeCount();
	}

	public TimeCount getService(KEY key) {
		return get(key);
	}

	public static class KEY {
		public long caller_pcode;
		public int caller_okind;
		public int caller_spec;
		public int caller_url;
		public int url;

		public boolean equals(Object o) {
			if (!(o instanceof KEY))
				return false;
			KEY k = (KEY) o;
			return caller_pcode == k.caller_pcode && caller_okind == k.caller_okind && caller_spec == k.caller_spec
					&& caller_url == k.caller_url && url == k.url;
		}

		public int hashCode() {
			return (int) (caller_pcode ^ (caller_pcode >>> 32)) ^ caller_okind * 31 ^ caller_spec * 17 ^ caller_url * 7 ^ url;
		}
	}
}
