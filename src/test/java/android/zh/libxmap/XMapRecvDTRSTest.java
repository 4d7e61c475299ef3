/*
 * Feeds XMapRecvDTRS hand-built relay frames and records which listener callbacks fire. A frame is
 * a type byte, a 4-byte key id and the rest. Type 0x10 answers a sign request with the new key id.
 * Type 0x11 carries data sealed with XMapTransCrypt under strKey32, whose plaintext starts with
 * the key id again. Types 0xFF and 0xFE report errors for a key id. The tests read and set recv's
 * fields requestID, keyID and strKey32 directly.
 */
package android.zh.libxmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.zh.libxmap.dtrs.XMapRecvDTRS;
import android.zh.libxmap.dtrs.XMapRecvDTRSListener;
import android.zh.libxmap.ext.XMapTransCrypt;
import android.zh.libxmap.pack.XMapWritePacket;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(XMapTestRunner.class)
public class XMapRecvDTRSTest {
	private final XMapRecvDTRS recv = new XMapRecvDTRS();
	private final List<String> events = new ArrayList<>();
	private byte[] data;

	{
		recv.addListener(new XMapRecvDTRSListener() {
			public void sign_success() { events.add("sign_success"); }
			public void new_data(byte[] buff) { events.add("new_data"); data = buff; }
			public void recvKeyID_mismatch() { events.add("recvKeyID_mismatch"); }
			public void decode_fail() { events.add("decode_fail"); }
			public void nokeyID(int KEYID) { events.add("nokeyID " + KEYID); }
			public void errKeyID(int KEYID) { events.add("errKeyID " + KEYID); }
		});
	}

	/**
	 * The id is written little-endian, as XMapPacketTest shows.
	 */
	private static byte[] frame(int type, int id, byte[] rest) {
		XMapWritePacket pk = new XMapWritePacket(5 + rest.length);
		pk.writeUnsignedChar((byte) type);
		pk.writeInt(id);
		pk.writeByte(rest);
		return pk.getBuff();
	}

	/**
	 * The outer key id and the encrypted inner key id are separate arguments, so the mismatch
	 * check can be tested.
	 */
	private byte[] data(int keyID, int innerKeyID, byte... payload) {
		XMapWritePacket inner = new XMapWritePacket(4 + payload.length);
		inner.writeInt(innerKeyID);
		inner.writeByte(payload);
		return frame(0x11, keyID, new XMapTransCrypt().encrypt(recv.strKey32, inner.getBuff()));
	}

	@Test
	public void signAnswerSetsKeyIDForItsRequestOnly() {
		// An answer to another request id must be ignored: keyID stays 0 and no callback fires.
		recv.recvData("dev", frame(0x10, recv.requestID + 1, new byte[] {9, 0, 0, 0}));
		assertEquals(0, recv.keyID);
		recv.recvData("dev", frame(0x10, recv.requestID, new byte[] {7, 1, 0, 0}));
		// The bytes 07 01 00 00, read little-endian, give 0x107.
		assertEquals(0x107, recv.keyID);
		assertEquals(Arrays.asList("sign_success"), events);
	}

	@Test
	public void dataFramesAndErrorFrames() {
		// keyID is set directly instead of by signing first.
		recv.keyID = 42;
		recv.recvData("dev", data(42, 42, (byte) 5, (byte) 6));
		assertArrayEquals(new byte[] {5, 6}, data);
		recv.recvData("dev", data(42, 43, (byte) 5));
		// A frame for another key id (43) is expected to be dropped without a callback, as is the
		// 0xFE frame for 43 below.
		recv.recvData("dev", data(43, 43, (byte) 5));
		// Three bytes cannot be decrypted, so this gives decode_fail.
		recv.recvData("dev", frame(0x11, 42, new byte[] {1, 2, 3}));
		// 0xFF gives nokeyID and 0xFE gives errKeyID, each passed the key id.
		recv.recvData("dev", frame(0xFF, 42, new byte[0]));
		recv.recvData("dev", frame(0xFE, 42, new byte[0]));
		recv.recvData("dev", frame(0xFE, 43, new byte[0]));
		assertEquals(Arrays.asList("new_data", "recvKeyID_mismatch", "decode_fail", "nokeyID 42", "errKeyID 42"), events);
	}
}
