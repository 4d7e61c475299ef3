/*
 * Decodes frames received for the device by their first byte and holds the session state:
 * requestID and strKey32 from construction, and keyID from the sign reply. A 0x10 reply sets
 * keyID, and 0x11 frames are decrypted and checked. 0xFF and 0xFE frames report key errors. All
 * multi-byte integers are little-endian.
 */
package android.zh.libxmap.dtrs;

import android.zh.libxmap.ext.XMapMd5;
import android.zh.libxmap.ext.XMapRandomString;
import android.zh.libxmap.ext.XMapTransCrypt;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Vector;

public class XMapRecvDTRS {

	private Vector eventListener = new Vector();
	
	public void addListener(XMapRecvDTRSListener e){
		eventListener.add(e);
	}
	
	public void removeListener(XMapRecvDTRSListener e){
		eventListener.remove(e);
	}
	
	private void notify_sign_success(){
		
		Iterator iterator=eventListener.iterator();  
		while(iterator.hasNext()){   
			XMapRecvDTRSListener sl=(XMapRecvDTRSListener) iterator.next(); 
			sl.sign_success();
		}
	}
	
	
	private void notify_new_data(byte[] data){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){
			XMapRecvDTRSListener sl=(XMapRecvDTRSListener) iterator.next(); 
			sl.new_data(data);
		}		
	}
	
	
	private void notify_recv_keyID_mismatch(){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){   
			XMapRecvDTRSListener sl=(XMapRecvDTRSListener) iterator.next(); 
			sl.recvKeyID_mismatch();
		}		
	}
	
	private void notify_decode_fail(){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){   
			XMapRecvDTRSListener sl=(XMapRecvDTRSListener) iterator.next(); 
			sl.decode_fail();
		}		
	}
	
	private void notify_nokeyID(int KEYID){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){   
			XMapRecvDTRSListener sl=(XMapRecvDTRSListener) iterator.next(); 
			sl.nokeyID(KEYID);
		}		
	}
	
	private void notify_errKeyID(int KEYID){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){   
			XMapRecvDTRSListener sl=(XMapRecvDTRSListener) iterator.next(); 
			sl.errKeyID(KEYID);
		}		
	}

	
	
	public XMapRecvDTRS(){
		// The int cast keeps only the low 32 bits of the millisecond clock.
		requestID = (int)( System.currentTimeMillis() & 0x00000000ffffffff);
		strKey32 = XMapRandomString.generateString(new SecureRandom(),10);
		// sendNetSign copies exactly 32 bytes of this string, so it must be at least that long.
		strKey32 = XMapMd5.getMD5String(strKey32);
	}
	
	public int requestID;
	public int keyID;
	public String strKey32;

	/**
	 * Null or empty buffers, unknown type bytes and frames below each type's minimum length are
	 * dropped without any event.
	 */
	public void recvData(String devUUID,byte[] buf){
		
		if (null==buf || buf.length<1)
			return ;

		if (0x10==buf[0]){
			if (buf.length<9)
				return ;
			// Little-endian: bytes 01 00 00 00 give 1, and 00 00 00 80 gives Integer.MIN_VALUE.
			int reqID =  ((buf[1] & 0xff) | 
					(buf[2] & 0xff)<<8 | (buf[3] & 0xff)<<16  | 
					(buf[4] & 0xff)<<24) ;
						
			// Replies to another requestID are ignored; each matching reply overwrites keyID.
			if (reqID==requestID ){
				
				keyID = ((buf[5] & 0xff) | (buf[6] & 0xff)<<8 | 
							(buf[7] & 0xff)<<16  | (buf[8] & 0xff)<<24) ;
												
				notify_sign_success();
				
			}
			
		}else if (0x11==buf[0]){
			
			if (buf.length<5)
				return ;
			byte[] encData,deData=null;
			int recvKeyID = ((buf[1] & 0xff) | 
					(buf[2] & 0xff)<<8 | (buf[3] & 0xff)<<16  | 
					(buf[4] & 0xff)<<24) ;
			
			
			// Layout is type, keyID, then ciphertext whose plaintext also starts with keyID.
			// Frames with another outer keyID are dropped without any event.
			if (recvKeyID == keyID){
				encData = new byte[buf.length-5];
				System.arraycopy(buf, 5, encData, 0, encData.length);
				
				// Decrypt exceptions are only printed; deData then stays null and is reported as
				// decode_fail.
				try{	
					    XMapTransCrypt xtc = new XMapTransCrypt();					    
					    deData = xtc.decrypt(strKey32,encData );

				}catch(Exception e){
					e.printStackTrace();
				}
				
				if (null==deData || deData.length<4){
					notify_decode_fail();					
					return ;
				}
						
				 recvKeyID =  ((deData[0] & 0xff) | (deData[1] & 0xff)<<8 | 
							(deData[2] & 0xff)<<16  | (deData[3] & 0xff)<<24) ;
				
				 if (recvKeyID == keyID){
					 // A plaintext of exactly 4 bytes yields an empty array, which is still passed
					 // to new_data.
					 byte[] byRet = new byte[deData.length-4];
					 System.arraycopy(deData, 4, byRet, 0, byRet.length);
					 notify_new_data(byRet);
				 }else
					 notify_recv_keyID_mismatch();
			}
			
		}else if (-1==buf[0]){

			if (buf.length<5)
				return ;
			int KEYID = (buf[1] & 0xff) | (buf[2] & 0xff)<<8 | 
					(buf[3] & 0xff)<<16  | (buf[4] & 0xff)<<24  ;
			
			// Only reported when the key matches the current keyID.
			if (KEYID==keyID){
				notify_nokeyID(KEYID);				
			}
			
		}else if (-2==buf[0]){
			
			if (buf.length<5)
				return ;
			int KEYID = (buf[1] & 0xff) | (buf[2] & 0xff)<<8 | 
					(buf[3] & 0xff)<<16  | (buf[4] & 0xff)<<24  ;
			
			if (KEYID==keyID){
				notify_errKeyID(KEYID);
			}
		}
		
	}
	
	

}
