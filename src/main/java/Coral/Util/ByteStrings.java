package Coral.Util;

/**
 * One entry of the text table, kept as UTF-8 bytes without a terminator.
 */
public class ByteStrings {
	private byte[] data;

	public ByteStrings(byte[] data) {
		this.data = data;
	}

	public byte[] getBytes() {
		return data;
	}

	/**
	 * The bytes with a 0 terminator, for the drawing paths that stop at 0.
	 */
	public byte[] getData() {
		byte[] terminated = new byte[data.length + 1];
		System.arraycopy(data, 0, terminated, 0, data.length);
		return terminated;
	}

	public int getLength() {
		return data.length;
	}

	public String toString() {
		return decode(data);
	}

	/**
	 * Decodes UTF-8 up to the first 0 byte or the end of the array.
	 */
	public static String decode(byte[] text) {
		int end = 0;
		while (end < text.length && text[end] != 0) {
			end++;
		}
		try {
			return new String(text, 0, end, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(text, 0, end);
		}
	}
}
