package valvadex.lang.pack;

/** The text that a hash of one kind (service, message, ...) stands for. */
public class TextPack {
	public String kind;
	public int hash;
	public String text;

	public TextPack(String kind, int hash, String text) {
		this.kind = kind;
		this.hash = hash;
		this.text = text;
	}

	/** "TEXT kind #hash text": the collector reads hash and text from this form. */
	public String toString() {
		return "TEXT " + kind + " #" + hash + " " + text;
	}
}
