/*
 * Hashes a string to the hex MD5 of its UTF-8 bytes; XMapPacketTest shows a login packet carries a
 * password in this form.
 */
package android.zh.libxmap.ext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class XMapMd5
{
	/**
	 * MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String getMD5String(String str)
	{
		try {
			// A null str throws NullPointerException here, before any hashing.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			// The & 0xff keeps each value in 0..255, so every byte gives exactly two digits (5
			// gives 05). That makes 32 digits for the 16-byte digest.
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			// The Java platform must provide MD5, so this path is not expected to be taken.
			throw new IllegalStateException(e);
		}
	}
}
