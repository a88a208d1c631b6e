package valvadex.util;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class HashUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** CRC32 of the UTF-8 bytes. */
	public static int hash(String s) {
		return hash(s.getBytes(UTF8));
	}

	public static int hash(byte[] b) {
		CRC32 crc = new CRC32();
		crc.update(b, 0, b.length);
		return (int) crc.getValue();
	}

	/** 64-bit FNV-1a of the UTF-8 bytes. */
	public static long hash64(String s) {
		long h = 0xcbf29ce484222325L;
		for (byte b : s.getBytes(UTF8))
			h = (h ^ (b & 0xff)) * 0x100000001b3L;
		return h;
	}

	/** The older 64-bit byte hash: h = 31 * h + b. */
	public static long oldHash64(byte[] b) {
		long h = 0;
		for (int i = 0; i < b.length; i++)
			h = 31 * h + b[i];
		return h;
	}
}
