/*
 * Helpers that turn received bytes into text, decoding them as UTF-8.
 */
package android.zh.libxmap.pack;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class XTUnit {
	// byte转char
	public static char byteToChar(byte bytes) {
		Charset cs = Charset.forName("UTF-8");
		ByteBuffer bb = ByteBuffer.allocate(1);
		bb.put(bytes);
		bb.flip();
		CharBuffer cb = cs.decode(bb);
		return cb.array()[0];
	}

	public static String getStringByByteArray(byte[] byAry, int aryStartPos, int aryLen) {
		int buflen = 0;
		for (int index = aryStartPos; index < byAry.length; index++) {
			if (0 == byAry[index])
				break;
			else
				buflen++;
		}

		if (0 == buflen)
			return "";

		byte[] strBytes = new byte[buflen];
		for (int i = 0; i < buflen; i++)
			strBytes[i] = byAry[aryStartPos + i];
		String str = null;
		try {
			str = new String(strBytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}

	/**
	 * Counts bytes from aryStartPos up to the first zero or the end of the array and decodes them
	 * as UTF-8. A zero at aryStartPos returns an empty string. For bytes 41 42 00 read from
	 * position 0, the result is AB.
	 */
	public static String getStringByByteArray(byte[] byAry, int aryStartPos) {
		int buflen = 0;
		for (int index = aryStartPos; index < byAry.length; index++) {
			if (0 == byAry[index])
				break;
			else
				buflen++;
		}

		if (0 == buflen)
			return "";

		byte[] strBytes = new byte[buflen];
		for (int i = 0; i < buflen; i++)
			strBytes[i] = byAry[aryStartPos + i];
		String str = null;
		try {
			str = new String(strBytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}

}
