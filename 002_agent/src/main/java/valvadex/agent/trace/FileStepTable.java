package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.IntKeyMap;

/**
 * FileStepTable
 * - FileInputStream/FileOutputStream을 key로한 토큰테이블
 */
public class FileStepTable {
	/**
	 * One open file stream paired with its step.
	 */
	static class Entry {
		Object stream;    // FileXXXXream
		Step step;        // FileStep
		String path;
		String desc;
		boolean write;
		long size;
	}

	private final IntKeyMap<Entry> open = new IntKeyMap<Entry>(7, 0.75f);
	int recorded;
	int dropped;
	MessageStep limitStep;
    Entry pending;

	/**
	 * Keyed by identity hash code, so an entry whose code is already present is refused, even for
	 * a different stream.
	 */
	boolean add(Entry e) {
		int id = System.identityHashCode(e.stream);
		if (open.get(id) != null) {
			return false;
		}
		open.put(id, e);
		return true;
	}

	/**
	 * Returns null for a different stream that shares the identity hash code.
	 */
	Entry find(Object stream) {
		// System.identityHashCode로 식별자 생성
		int id = System.identityHashCode(stream);

		// 해시 테이블에서 엔트리 가져오기
		Entry e = open.get(id);

		// 엔트리가 존재하고 스트림 객체가 동일한지 확인
		return (e != null && e.stream == stream) ? e : null;
	}

	/**
	 * Removes by hash code alone, without the identity check that find applies.
	 */
	void drop(Entry e) {
        int id = System.identityHashCode(e.stream);
		open.remove(id);
	}

	/**
	 * Returns only steps with index 0 or more whose stream is still open, trimmed to the number
	 * found.
	 */
	public Step[] openSteps() {
		synchronized (open) {
			// 최대 크기로 미리 생성
			Step[] tmp = new Step[open.size()];
			int idx = 0;

			// IntKeyMap의 값들을 순회
			Enumeration<Entry> en = open.values();
			while (en.hasMoreElements()) {
				Entry e = en.nextElement();
				if (e == null || e.step == null) {
					continue;
				}

				if (e.step.index >= 0 && TraceFile.stillOpen(e.stream)) {
					tmp[idx++] = e.step;
				}
			}

			// 채워진 요소가 배열 크기보다 적으면 정확한 크기로 복사
			if (idx == tmp.length) {
				return tmp;
			}

			Step[] result = new Step[idx];
			System.arraycopy(tmp, 0, result, 0, idx);
			return result;
		}
	}

	/**
	 * Returns an arbitrary entry, or null when the table is empty.
	 */
	Entry any() {
		if (open.size() == 0) return null;
		return open.values().nextElement();
	}
}
