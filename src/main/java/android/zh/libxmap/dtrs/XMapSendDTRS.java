/*
 * Builds outgoing frames that mirror the receive layouts and sends them with McuYun.iotSend. A
 * type 0 sign frame is 37 bytes: type, little-endian requestID, then 32 key bytes. A type 1 data
 * frame holds type, keyID, then the ciphertext of keyID plus payload.
 */
package android.zh.libxmap.dtrs;

import android.zh.libxmap.ext.XMapTransCrypt;

import hxkong.yun.McuYun;

public class XMapSendDTRS {

	public boolean sendNetSign(McuYun yun,String devUUID,int requestID,String strAesKey){
		
		byte[] frame = new byte[37];
		
		frame[0] = 0;
		
		byte[] byRequestID = new byte[4];
		
		byRequestID[3] = (byte)((requestID>> 24) & 0xFF ) ;
		byRequestID[2] = (byte)((requestID>> 16) & 0xFF ) ;
		byRequestID[1] = (byte)((requestID>> 8) & 0xFF ) ;		
		byRequestID[0] = (byte)(requestID & 0xFF) ;
		
		// Uses the default charset; the 32-byte copy throws ArrayIndexOutOfBoundsException if this
		// yields fewer bytes.
		byte[] byKey = strAesKey.getBytes();

		System.arraycopy(byRequestID, 0, frame, 1, 4);
		System.arraycopy(byKey, 0, frame, 5, 32);
		
		return yun.iotSend(devUUID,frame);
	}
	
	public boolean sendNetData(McuYun yun,String devUUID,int keyID,String strKey32,byte[] buff) throws Exception{
		return sendNetData(yun,devUUID,keyID,strKey32,buff,buff.length);		
	}
	
	public boolean sendNetData(McuYun yun,String devUUID,int keyID,String strKey32,byte[] buff,int bufflen) throws Exception{
		
		byte[] byKeyID = new byte[4],dstCBC;		
		byKeyID[0] = (byte)(keyID & 0xFF) ;
		byKeyID[1] = (byte)((keyID>> 8) & 0xFF ) ;
		byKeyID[2] = (byte)((keyID>> 16) & 0xFF ) ;		
		byKeyID[3] = (byte)((keyID>> 24) & 0xFF ) ;
		
		// Only the first bufflen bytes of buff are sent; a bufflen larger than buff.length throws
		// in arraycopy.
		byte[] plainData = new byte[bufflen + 4];
		
		XMapTransCrypt xtc = new XMapTransCrypt();
		System.arraycopy(byKeyID, 0, plainData, 0, 4);
		System.arraycopy(buff, 0, plainData, 4, bufflen);
		
		// The keyID prefix inside the ciphertext is what XMapRecvDTRS compares after decrypting.
		dstCBC = xtc.encrypt(strKey32, plainData );
		
				
		byte[] frame = new byte[dstCBC.length + 5];

		frame[0] = 1;

		System.arraycopy(byKeyID, 0, frame, 1, 4);
		System.arraycopy(dstCBC, 0, frame, 5, dstCBC.length);
		return yun.iotSend(devUUID,frame);
		
	}
}
