/*
 * Builds strings of ASCII letters and digits from a caller's Random, so a seeded Random gives a
 * repeatable string.
 */
package android.zh.libxmap.ext;

import java.util.Random;

public class XMapRandomString
{
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * length letters and digits drawn from random.
	 */
	public static String generateString(Random random, int length)
	{
		char[] text = new char[length];
		// Each nextInt(62) picks any of the 62 characters with equal chance. Length 0 gives an
		// empty string, and a negative length throws when the array is made.
		for (int i = 0; i < length; i++)
			text[i] = CHARS.charAt(random.nextInt(CHARS.length()));
		return new String(text);
	}
}
