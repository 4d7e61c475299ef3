/*
 * Connects one device UUID over McuYun and turns its callbacks and the decoded frames into
 * XMapDTRSListener events. Call init first, then connectXMap. McuYun's callbacks then run in
 * order: dispatchServer starts the connection, connectedDTRS subscribes devUUID, and
 * eventSubscrDev sets isDTRSSubscrDevUUID. After that, sign() sends requestID and strKey32 from
 * sysRecvDTRS, and sendPack() encrypts with the keyID that sysRecvDTRS learned. All received bytes
 * go through sysRecvDTRS, and its events reach listeners through recvDTRSDelegate.
 */
package android.zh.libxmap.dtrs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.zh.libxmap.pack.XMapWritePacket;

import hxkong.yun.McuYun;
import hxkong.yun.McuYunListener;

import java.util.Iterator;
import java.util.Vector;

public class XMapDTRS {
	/**
	 * Counts consecutive failed connect_cb results and is reset on any success. Also reset after
	 * the fourth failure in a row forces a new dispatch.
	 */
	public int CONNECT_DTRS_ERR_COUNT = 0;
	public  McuYun yun=null;
	public  String devUUID=null;
	/**
	 * Set and cleared only by eventSubscrDev/eventUnsubscrDev for devUUID; it gates sign() and
	 * sendPack().
	 */
	public  boolean isDTRSSubscrDevUUID = false;
	
	XMapRecvDTRS sysRecvDTRS;
	XMapSendDTRS sysSendDTRS;
	
	private Vector eventListener = new Vector();
	private Handler handler = new Handler(Looper.getMainLooper());
	
	
	public XMapDTRS(){
		
	}
	
	public void addListener(XMapDTRSListener e){
		eventListener.add(e);
	}
	
	public void removeListener(XMapDTRSListener e){
		eventListener.remove(e);
	}
	
	/**
	 * Objects are created only when null, so repeated calls keep the existing session, but devUUID
	 * is always overwritten. After destory, a new XMapRecvDTRS means a fresh requestID and key.
	 */
	public void init(String dpid,String uuid){
		
		devUUID=uuid;
		
		if (null==yun){
			yun = new McuYun(dpid);
			
			yun.addListener(yunls);
			yun.startService();	
		}

		if (null==sysRecvDTRS){
			sysRecvDTRS = new XMapRecvDTRS();
			sysRecvDTRS.addListener(recvDTRSDelegate);			
		}

		if (null==sysSendDTRS)
			sysSendDTRS = new XMapSendDTRS();		
	}

	/**
	 * Needs init first; yun is null before init or after destory, which throws
	 * NullPointerException here.
	 */
	public void connectXMap(){
		yun.getIotDispath();
	}
	
	/**
	 * Also drops any pending delayed re-dispatch. Clearing isDTRSSubscrDevUUID makes
	 * sign()/sendPack() return false instead of touching the nulled fields.
	 */
	public void destory(){
		yun.removeListener(yunls);		
		yun.stopService();
		
		sysRecvDTRS.removeListener(recvDTRSDelegate);
		handler.removeCallbacksAndMessages(null);
		isDTRSSubscrDevUUID = false;
		
		sysSendDTRS = null;		
		sysRecvDTRS = null;
		yun = null;		
	}
	
					
	public boolean sign() throws Exception{
		if (isDTRSSubscrDevUUID){
			return sysSendDTRS.sendNetSign(yun,devUUID,sysRecvDTRS.requestID,sysRecvDTRS.strKey32);
		}else
			return false;
	}
	
	/**
	 * keyID stays 0 until a 0x10 reply arrives, and this gate checks only the subscription.
	 */
	public boolean sendPack(XMapWritePacket pk) throws Exception{
		if (isDTRSSubscrDevUUID){
			return sysSendDTRS.sendNetData(yun,devUUID,sysRecvDTRS.keyID,sysRecvDTRS.strKey32,pk.getBuff(), pk.getBuffSize());
		}else
			return false;
	}
	
	
	
	private void notify_devuuid_subscr_success(){
		
		// Vector's iterator is fail-fast, so a listener must not add or remove listeners from
		// inside a callback.
		Iterator iterator=eventListener.iterator();  
		while(iterator.hasNext()){   
			XMapDTRSListener sl=(XMapDTRSListener) iterator.next(); 
			sl.devuuid_subscr_success();
		}
	}
	
	private void notify_sign_success(){
		
		Iterator iterator=eventListener.iterator();  
		while(iterator.hasNext()){   
			XMapDTRSListener sl=(XMapDTRSListener) iterator.next(); 
			sl.sign_success();
		}
	}
	
	
	private void notify_new_data(byte[] data){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){
			XMapDTRSListener sl=(XMapDTRSListener) iterator.next(); 
			sl.new_data(data);
		}		
	}
	

	private void notify_abnormal_communication(int errid,String msg){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){   
			XMapDTRSListener sl=(XMapDTRSListener) iterator.next(); 
			sl.abnormal_communication(errid,msg);
		}		
	}

	private void notify_disconnect(){
		Iterator iterator=eventListener.iterator();
		
		while(iterator.hasNext()){   
			XMapDTRSListener sl=(XMapDTRSListener) iterator.next(); 
			sl.disconnect();
		}		
	}
	
	
	/**
	 * Maps receiver errors to abnormal_communication codes: 1 inner keyID mismatch, 2 decrypt
	 * failure, 3 for 0xFF frames and 4 for 0xFE frames. The KEYID argument is not passed on.
	 */
	XMapRecvDTRSListener recvDTRSDelegate = new XMapRecvDTRSListener(){

		@Override
		public void sign_success() {
			notify_sign_success();
		}

		@Override
		public void new_data(byte[] data) {
			notify_new_data(data);
		}

		@Override
		public void recvKeyID_mismatch() {
			notify_abnormal_communication(1, "错误数据包");
		}

		@Override
		public void decode_fail() {
			
			notify_abnormal_communication(2, "解码失败");
		}

		@Override
		public void nokeyID(int KEYID) {
				notify_abnormal_communication(3, "找不到通讯KEYID"); 
		}


		@Override
		public void errKeyID(int KEYID) {
			
			notify_abnormal_communication(4, "KEYID数据异常");
		}
		
		
	};
	
	McuYunListener yunls = new McuYunListener() {

		@Override
		public void dispatchServer(String host, int port) {
			yun.connect_start(host,port);			
		}

		@Override
		public void dispatchError(int codeID, String msg) {
			
			//2秒后重新获取调度
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	yun.getIotDispath();
                }
            }, 2000);		
		}

		@Override
		public void connect_cb(boolean code) {
			if (!code){
				CONNECT_DTRS_ERR_COUNT++;
				// Example: failures one to three raise the count to 3 with no action. The fourth
				// makes it 4 > 3, so the connection is dropped without reconnect, a new dispatch
				// is requested and the count returns to 0.
				if (CONNECT_DTRS_ERR_COUNT>3){
					yun.disconnect_not_reconnect();
					yun.getIotDispath();
					CONNECT_DTRS_ERR_COUNT = 0;
				}
			}else
				CONNECT_DTRS_ERR_COUNT = 0;
			return ;		
		}

		@Override
		public void connectedDTRS() {
			yun.iotSubscr(devUUID);
		}

		@Override
		public void eventKeep(long keepOutTime) {
			
		}

		@Override
		public void eventRecvData(String subDevUUID, byte[] buf) {

			Log.v("eventMcuYunRecvCallback","len="+ buf.length);

			sysRecvDTRS.recvData(subDevUUID,buf);
		}

		@Override
		public void eventSubscrDev(String subDevUUID) {
			// Subscriptions for other UUIDs are ignored.
			if (subDevUUID.equals(devUUID)){
				
				isDTRSSubscrDevUUID=true;
				notify_devuuid_subscr_success();
			}
		}

		@Override
		public void eventUnsubscrDev(String subDevUUID) {
			
			if (subDevUUID.equals(devUUID)){
				isDTRSSubscrDevUUID=false;
			}

		}

		@Override
		public void eventIsOnline(String subDevUUID, boolean isOnline) {
		}

		@Override
		public void disconnect() {
			notify_disconnect();
		}	
	};
	
	static {
        try {
        	System.loadLibrary("xmap");
        }
        catch (UnsatisfiedLinkError e) {
            Log.e("lib-err", e.getMessage());
            
        }
    }

}
