/*
 * Checks the two ciphers against the JDK and against broken input. XMapAes must match
 * AES/CBC/PKCS5Padding with a zero IV and the key's bytes zero-padded to 16. XMapTransCrypt must
 * give different output for the same input yet decrypt both. Both must round-trip and return null,
 * not throw, when the input cannot be decrypted.
 */
package android.zh.libxmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.zh.libxmap.ext.XMapAes;
import android.zh.libxmap.ext.XMapTransCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(XMapTestRunner.class)
public class XMapCryptTest {
	/**
	 * Mixes multi-byte UTF-8 characters with ASCII and runs past 16 bytes, so CBC chaining over
	 * more than one block is exercised.
	 */
	private static final byte[] DATA = "控制 packet data, longer than one block".getBytes(StandardCharsets.UTF_8);

	@Test
	public void aesMatchesCbcPkcs5WithPaddedKeyAndZeroIv() throws Exception {
		XMapAes aes = new XMapAes();
		// A 16-byte and a 32-byte key, that is AES-128 and AES-256, are both compared.
		for (String key : new String[] {"0123456789abcdef", "0123456789abcdef0123456789abcdef"}) {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(new byte[16]));
			byte[] sealed = aes.encrypt(key, DATA);
			assertArrayEquals(c.doFinal(DATA), sealed);
			assertArrayEquals(DATA, aes.decrypt(key, sealed));
			// Dropping one byte leaves a length that is not a multiple of 16, which decrypt must
			// report as null.
			assertNull(aes.decrypt(key, Arrays.copyOf(sealed, sealed.length - 1)));
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The 5-byte key "short" is expected to be zero-padded to 16 bytes, that is AES-128.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("short".getBytes(), 16), "AES"),
				new IvParameterSpec(new byte[16]));
		assertArrayEquals(c.doFinal(DATA), aes.encrypt("short", DATA));
	}

	@Test
	public void transCryptPutsARandomIvInFront() {
		XMapTransCrypt tc = new XMapTransCrypt();
		String key = "0123456789abcdef0123456789abcdef";
		byte[] one = tc.encrypt(key, DATA), two = tc.encrypt(key, DATA);
		assertFalse(Arrays.equals(one, two));
		assertArrayEquals(DATA, tc.decrypt(key, one));
		assertArrayEquals(DATA, tc.decrypt(key, two));

		// Flipping a bit of the last byte either breaks the padding, giving null, or yields
		// different plaintext; either outcome is accepted.
		one[one.length - 1] ^= 1;
		byte[] changed = tc.decrypt(key, one);
		assertTrue(changed == null || !Arrays.equals(DATA, changed));
		// Input shorter than one 16-byte block must give null.
		assertNull(tc.decrypt(key, Arrays.copyOf(two, 15)));
	}
}
