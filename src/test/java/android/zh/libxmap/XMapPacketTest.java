/*
 * Checks the packet byte layout. XMapWritePacket writes little-endian numbers and zero-terminated
 * UTF-8 strings into a buffer of fixed capacity, and XMapReadPacket reads them back in the same
 * order. XMapCommand's packets start with a short command id: 1000 for login, 2000 for JSON, 1 for
 * getKeep and 3 for recvKeep.
 */
package android.zh.libxmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.zh.libxmap.command.XMapCommand;
import android.zh.libxmap.pack.XMapReadPacket;
import android.zh.libxmap.pack.XMapWritePacket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(XMapTestRunner.class)
public class XMapPacketTest {
	@Test
	public void everyWriteCallReadsBack() {
		// Capacity 64 leaves room; the writes below fill 26 bytes.
		XMapWritePacket wp = new XMapWritePacket(64);
		wp.writeChar('A');
		wp.writeUnsignedChar((byte) 0xF0);
		wp.writeShort((short) -2);
		wp.writeUnsignedShort(70000);
		wp.writeInt(0x12345678);
		wp.writeUnsignedInt(3000000000L);
		wp.writeString("中文ab");
		wp.writeByte(new byte[] {7, 8, 9}, 2);
		wp.writeByte(new byte[] {5});

		byte[] b = wp.getBuff();
		// The 26 bytes are 1 + 1 + 2 + 2 + 4 + 4, then 9 for the string (8 UTF-8 bytes and a
		// closing 0, hence b[22] == 0), then 2 + 1. b[6] being 0x78 and b[9] being 0x12 show that
		// ints are little-endian.
		assertEquals(26, wp.getBuffSize());
		assertEquals(0x78, b[6]);
		assertEquals(0x12, b[9]);
		assertEquals(0, b[22]);

		XMapReadPacket rp = new XMapReadPacket(b);
		assertEquals('A', rp.readChar());
		assertEquals(0xF0, rp.readUnsignedChar() & 0xff);
		assertEquals(-2, rp.readShort());
		// Only the low 16 bits of 70000 were written: 70000 - 65536 = 4464.
		assertEquals(4464, rp.readUnsignedShort());
		assertEquals(0x12345678, rp.readInt());
		assertEquals(3000000000L, rp.readUnsignedInt());
		assertEquals("中文ab", rp.readString());
		// writeByte(…, 2) wrote only 7 and 8, so 5 follows them.
		assertArrayEquals(new byte[] {7, 8, 5}, rp.readByte(3));

		// writeInit resets the write position, so the size drops back to 0.
		wp.writeInit();
		assertEquals(0, wp.getBuffSize());

		// A lone 0xE9 is an incomplete UTF-8 sequence. readString must still stop at the zero and
		// leave the reader on 05 00.
		rp = new XMapReadPacket(new byte[] {(byte) 0xE9, 0, 5, 0});
		rp.readString();
		assertEquals(5, rp.readShort());
	}

	@Test
	public void loginCarriesThePasswordMd5() throws Exception {
		XMapCommand cmd = new XMapCommand();
		XMapReadPacket rp = new XMapReadPacket(cmd.login("group", "admin", "phone").getBuff());
		assertEquals(1000, rp.readShort());
		assertEquals("group", rp.readString());
		// The password travels as the 32-digit MD5 hex, not as plain text.
		assertEquals("21232f297a57a5a743894a0e4a801fc3", rp.readString());
		assertEquals("phone", rp.readString());

		// An empty password is sent as an empty string, not as the MD5 of an empty string.
		rp = new XMapReadPacket(cmd.login("group", "", "phone").getBuff());
		rp.readShort();
		rp.readString();
		assertEquals("", rp.readString());
		assertEquals("phone", rp.readString());

		assertEquals(1, new XMapReadPacket(cmd.getKeep().getBuff()).readShort());
		assertEquals(3, new XMapReadPacket(cmd.recvKeep().getBuff()).readShort());
	}

	@Test
	public void jsonCommandCarriesItsFields() throws Exception {
		XMapWritePacket pk = new XMapCommand().addPushDev("alarm", "android", "tok", "描述");
		XMapReadPacket rp = new XMapReadPacket(pk.getBuff());
		assertEquals(2000, rp.readShort());
		// The JSON text follows id 2000 as a string; the command name is at the top level and its
		// arguments are under "its".
		JSONObject obj = new JSONObject(rp.readString());
		assertEquals("push_dev_add", obj.getString("cmd"));
		JSONObject its = obj.getJSONObject("its");
		assertEquals("alarm", its.getString("type"));
		assertEquals("android", its.getString("dev"));
		assertEquals("tok", its.getString("token"));
		assertEquals("描述", its.getString("desc"));
	}
}
