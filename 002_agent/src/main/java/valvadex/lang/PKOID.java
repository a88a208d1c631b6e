package valvadex.lang;

/** A caller's project code, object kind and object id, as parsed from the POID header. */
public class PKOID {
	public final long pcode;
	public final int okind;
	public final int oid;

	public PKOID(long pcode, int okind, int oid) {
		this.pcode = pcode;
		this.okind = okind;
		this.oid = oid;
	}
}
