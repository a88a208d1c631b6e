package valvadex.lang.value;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public String toString() {
		return Boolean.toString(value);
	}
}
