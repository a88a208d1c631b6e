package valvadex.lang.step;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** A message with its title inline and named attributes. */
public class MessageStepX extends Step {
	public String title;
	public String desc;
	public MapValue attr;

	public void setAttr(String key, Value value) {
		if (attr == null)
			attr = new MapValue();
		attr.put(key, value);
	}

	public String toString() {
		return head("MESSAGE " + title) + (attr != null ? " " + attr : "") + " " + text(desc);
	}
}
