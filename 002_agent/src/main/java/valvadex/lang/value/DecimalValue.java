package valvadex.lang.value;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue(long value) {
		this.value = value;
	}

	public String toString() {
		return Long.toString(value);
	}
}
