package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UtilTest {

	/** TraceContext writes and parses the caller headers with Hexa32; txids may be negative. */
	@Test
	public void hexa32RoundTrip() {
		long[] values = { 0, 1, 31, 32, -1, -12345678901L, Long.MAX_VALUE, Long.MIN_VALUE };
		for (long v : values)
			assertEquals(v, Hexa32.toLong32(Hexa32.toString32(v)));
		assertEquals("v", Hexa32.toString32(31));
		try {
			Hexa32.toLong32("w!");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void linkedMapsDropEldest() {
		StringKeyLinkedMap<Integer> s = new StringKeyLinkedMap<Integer>().setMax(2);
		s.put("a", 1);
		s.put("b", 2);
		s.put("c", 3);
		assertEquals(2, s.size());
		assertNull(s.get("a"));
		assertEquals(Integer.valueOf(3), s.get("c"));

		LongKeyLinkedMap<String> l = new LongKeyLinkedMap<String>();
		l.put(1, "a");
		l.put(2, "b");
		l.put(3, "c");
		l.setMax(2);
		assertEquals(2, l.size());
		assertNull(l.get(1));
		LongEnumer k = l.keys();
		assertEquals(2, k.nextLong());
		assertEquals(3, k.nextLong());
	}

	@Test
	public void longKeyMapRemove() {
		LongKeyMap<String> m = new LongKeyMap<String>(7, 0.7f);
		m.put(-5, "x");
		m.put(6, "y");
		assertEquals("x", m.remove(-5));
		assertNull(m.get(-5));
		assertNull(m.remove(-5));
		assertEquals(1, m.size());
		assertEquals("y", m.values().nextElement());
	}
}
