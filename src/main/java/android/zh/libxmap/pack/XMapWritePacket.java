/*
 * Builds an outgoing packet in a fixed-size byte array, storing numbers little-endian at a cursor
 * that getBuffSize reports as the used length; XMapLan.sendPack sends getBuff up to that length.
 * writeInit() rewinds for reuse without clearing old bytes, and writeInit(size) replaces the
 * array. Writes never grow the array.
 */
package android.zh.libxmap.pack;

public class XMapWritePacket
{
	private int pos;
	private byte[] pWritebuf=null;


	public XMapWritePacket()
	{
		writeInit(10*1024);
	}

	public byte[] getBuff()
	{
		return pWritebuf;
	}

	public int getBuffSize()
	{
		return pos;
	}

	public XMapWritePacket(int buffSize)
	{
		writeInit(buffSize);
	}


	public void writeInit()
	{
		pos=0;
	}

	public void writeInit(int buffSize)
	{
		pos=0;
		pWritebuf=new byte[buffSize];
	}

	public void writeChar(char c)
	{
		pWritebuf[pos]=(byte)c;
		pos++;
	}
	public void writeUnsignedChar(byte c)
	{
		pWritebuf[pos]=c;
		pos++;
	}

	public void writeShort(short s)
	{
		pWritebuf[pos+1]=(byte)(s>>8);
		pWritebuf[pos]=(byte)(s>>0);

		pos+=2;
	}
	public void writeUnsignedShort(int s)	//只取低十六位
	{
		pWritebuf[pos+1]=(byte)((s&0x0000FFFF)>>8);
		pWritebuf[pos]=(byte)((s&0x0000FFFF)>>0);
		pos+=2;
	}
	public void writeInt(int i)
	{
		// The lowest byte goes first: writeInt(0x01020304) stores 04 03 02 01.
		pWritebuf[pos+3]=(byte)(i>>24);
		pWritebuf[pos+2]=(byte)(i>>16);
		pWritebuf[pos+1]=(byte)(i>>8);
		pWritebuf[pos]=(byte)(i>>0);
		pos+=4;
	}
	public void writeUnsignedInt(long i)	//只取低三十二位
	{
		pWritebuf[pos+3]=(byte)((i&0xFFFFFFFFL)>>24);
		pWritebuf[pos+2]=(byte)((i&0xFFFFFFFFL)>>16);
		pWritebuf[pos+1]=(byte)((i&0xFFFFFFFFL)>>8);
		pWritebuf[pos]=(byte)((i&0xFFFFFFFFL)>>0);
		pos+=4;
	}
	public void writeString(String str)
	{
		byte[] strBytes=str.getBytes();
		System.arraycopy(strBytes, 0, pWritebuf, pos,strBytes.length);
		pos+=strBytes.length;
		// The zero terminator is what XMapReadPacket.readString scans for to find where the string
		// ends.
		pWritebuf[pos]=0;
		pos++;
	}

	public void writeByte(byte[] data,int len)
	{
		System.arraycopy(data, 0, pWritebuf, pos,len);
		pos+=len;
	}
	
	
	public void writeByte(byte[] data)
	{
		System.arraycopy(data, 0, pWritebuf, pos,data.length);
		pos+=data.length;
	}

}
