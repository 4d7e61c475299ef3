/*
 * Callbacks raised by XMapDTRS, in order: subscription, sign reply, data, errors and disconnect.
 */
package android.zh.libxmap.dtrs;

import java.util.EventListener;

public interface XMapDTRSListener extends EventListener{
	
	
	/**
	 * Raised once McuYun confirms the subscription of devUUID; sign() only sends after this.
	 */
	void devuuid_subscr_success();
	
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
	 * 异常通讯
	 */
	void abnormal_communication(int errid,String msg);
	
	/**
	 * 连接断开
	 */
	void disconnect();
}
