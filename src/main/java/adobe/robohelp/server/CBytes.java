package adobe.robohelp.server;

/**
 * This class contains static methods for dealing with bytes.
 */

public class CBytes {
	/**
	 * Check if two byte arrays are equal.
	 * 
	 * @param byteArr1
	 *        First byte array
	 * @param offset1
	 *        Offset to compare in byte array 1.
	 * @param byteArr2
	 *        Second byte array
	 * @param offset2
	 *        Offset to compare in byte array 2.
	 * @param len
	 *        Number of bytes to compare.
	 * @return true if equal, false if not equal.
	 */
	public static boolean equal(byte[] byteArr1, int offset1, byte[] byteArr2, int offset2, int len) {
		if (byteArr1 == null || byteArr2 == null) {
			return false;
		}

		// Ranges that run past either array give false rather than an exception.
		if ((offset1 + len) > byteArr1.length || (offset2 + len) > byteArr2.length) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			if (byteArr1[offset1 + i] != byteArr2[offset2 + i]) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Find the index of a subarray within a specified array, starting from
	 * the end of the array.
	 * 
	 * @param byteSource
	 *        byte array
	 * @param byteSub
	 *        byte subarray
	 * @param nLastIndex
	 *        End index of the search.
	 * @return 0 based index into the array, or -1 if not found.
	 */
	public static int ReverseFind(byte[] byteSource, byte[] byteSub, int nLastIndex) {
		if (byteSource == null || byteSub == null) {
			return -1;
		}

		// nLastIndex is an exclusive end, so a match must finish at or before it.
		if (byteSource.length < byteSub.length || nLastIndex < byteSub.length) {
			return -1;
		}

		// If input index is beyond last index of byteSource, compute the last
		// index of byteSource
		// as input index.
		nLastIndex = (nLastIndex > byteSource.length) ? byteSource.length : nLastIndex;

		// Scanning backwards returns the last occurrence: source length 10, sub length 3 and
		// nLastIndex 10 try index 7 first, then 6, down to 0.
		int nIndexSub = nLastIndex - byteSub.length;
		while (nIndexSub >= 0) {
			if (equal(byteSource, nIndexSub, byteSub, 0, byteSub.length)) {
				return nIndexSub;
			}
			nIndexSub--;
		}
		return -1;
	}
}
