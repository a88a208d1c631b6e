package valvadex.lang.value;

public class TextValue extends Value {
	public String value;

	public TextValue(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
