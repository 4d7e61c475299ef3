package android.zh.libxmap.dtrs;

import android.zh.libxmap.ext.XMapTransCrypt;

import hxkong.yun.McuYun;

public class XMapSendDTRS {

	public boolean sendNetSign(McuYun yun,String devUUID,int requestID,String strAesKey){
		
		byte[] buf2 = new byte[37];
		
		buf2[0] = 0;
		
		byte[] prid = new byte[4];
		
		prid[3] = (byte)((requestID>> 24) & 0xFF ) ;
		prid[2] = (byte)((requestID>> 16) & 0xFF ) ;
		prid[1] = (byte)((requestID>> 8) & 0xFF ) ;		
		prid[0] = (byte)(requestID & 0xFF) ;
		
		byte[] pb = strAesKey.getBytes();

		System.arraycopy(prid, 0, buf2, 1, 4);
		System.arraycopy(pb, 0, buf2, 5, 32);
		
		return yun.iotSend(devUUID,buf2);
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
		
		byte[] genCnt = new byte[bufflen + 4];
		
		XMapTransCrypt xtc = new XMapTransCrypt();
		System.arraycopy(byKeyID, 0, genCnt, 0, 4);
		System.arraycopy(buff, 0, genCnt, 4, bufflen);
		
		dstCBC = xtc.encrypt(strKey32, genCnt );
		
				
		byte[] buf2 = new byte[dstCBC.length + 5];

		buf2[0] = 1;

		System.arraycopy(byKeyID, 0, buf2, 1, 4);
		System.arraycopy(dstCBC, 0, buf2, 5, dstCBC.length);
		return yun.iotSend(devUUID,buf2);
		
	}
}
