/*
 * Reads little-endian values from a received byte array by advancing a shared cursor, matching the
 * layout that XMapWritePacket writes, so values must be read in the order they were written.
 * readInit swaps in a new array and rewinds the cursor, while reset only rewinds it.
 */
package android.zh.libxmap.pack;

public class XMapReadPacket
{
	private int pos;
	private byte[] pRecvbuf=null;
	

	public XMapReadPacket()
	{
		this.reset();
	}

	public XMapReadPacket(byte[] buff)
	{
		this.reset();
		this.readInit(buff);
	}


	public  void reset()
	{
		pos=0;
	}
	
	public void readInit(byte[] buff)
	{
		this.reset();
		pRecvbuf=buff;
	}
	
	
	
	
	
	
	public char readChar()
	{
		char ch=XTUnit.byteToChar(pRecvbuf[pos]);
		pos++;
		return ch;
	}
	public byte readUnsignedChar()	//返回原始字节，调用方按 &0xff 取 0-255
	{
		byte c=pRecvbuf[pos];
		pos++;
		return c;
	}
	public short readShort()
	{
		// The high byte is left signed, so the short keeps its sign: bytes 0xFE 0xFF give -2.
		short data=    (short)( ((pRecvbuf[pos+1]) << 8)|(pRecvbuf[pos]&0xff));
		pos+=2;
		return data;
	}
	public int readUnsignedShort()
	{
		int data=    (((pRecvbuf[pos+1]&0xff) << 8)|(pRecvbuf[pos]&0xff));
		pos+=2;
		return data;
	}
	
	public int readInt()
	{
		int data=    ( ((pRecvbuf[pos+3]&0xff) << 24)|((pRecvbuf[pos+2]&0xff) << 16)|((pRecvbuf[pos+1]&0xff) << 8)|(pRecvbuf[pos]&0xff));
		pos+=4;
		return data;
	}
	
	public long readUnsignedInt()
	{
		// Only the top byte is widened to long before shifting, so bytes FF FF FF FF give
		// 4294967295 where readInt gives -1.
		long data=    ( ((long)(pRecvbuf[pos+3]&0xff) << 24)|((pRecvbuf[pos+2]&0xff) << 16)|((pRecvbuf[pos+1]&0xff) << 8)|(pRecvbuf[pos]&0xff));
		pos+=4;
		return data;
	}
	
	public String readString()
	{
		String str=XTUnit.getStringByByteArray(pRecvbuf, pos);
		// Skips the string's bytes as received plus one for the zero terminator.
		int len=0;
		while (pos+len<pRecvbuf.length && pRecvbuf[pos+len]!=0)
			len++;
		pos+=(len+1);
		return str;
	}
	
	public byte[] readByte(int len)
	{
		byte[] data=new byte[len];
		System.arraycopy(pRecvbuf, pos, data, 0,len);
		pos+=len;
		return data;
	}
	
	
	
}
