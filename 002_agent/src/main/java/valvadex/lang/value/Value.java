package valvadex.lang.value;

/** A value of a profile's extra fields or of a step's attributes; toString is its text. */
public abstract class Value {
}
