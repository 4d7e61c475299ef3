/*
 * Events from XMapRecvDTRS, mapped by XMapDTRS to listener callbacks and abnormal_communication
 * codes 1 to 4.
 */
package android.zh.libxmap.dtrs;

import java.util.EventListener;

public interface XMapRecvDTRSListener extends EventListener{
	
	/**
	 * 握手标识协商成功
	 */
	void sign_success();

	
	/**
	 * 对方发送过来的新数据
	 * @param buff
	 */
	void new_data(byte[] buff);
	
	/**
	 * ID异常
	 * 
	 */

	void recvKeyID_mismatch();
	
	/**
	 * 解码失败
	 */
	void decode_fail();
	
	/**
	 * 找不到通讯KEYID
	 */
	void nokeyID(int KEYID);

	/**
	 * KEYID数据异常
	 * @param KEYID
	 */
	void errKeyID(int KEYID);
	
}
