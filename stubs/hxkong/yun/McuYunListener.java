/*
 * Stand-in for the McuYun cloud SDK's listener, which no registry serves: the ten events that
 * XMapDTRS takes from McuYun. Left out of the library's jar; an app brings the real SDK.
 */
package hxkong.yun;

public interface McuYunListener {
	void dispatchServer(String host, int port);

	void dispatchError(int codeID, String msg);

	void connect_cb(boolean code);

	void connectedDTRS();

	void eventKeep(long keepOutTime);

	void eventRecvData(String subDevUUID, byte[] buf);

	void eventSubscrDev(String subDevUUID);

	void eventUnsubscrDev(String subDevUUID);

	void eventIsOnline(String subDevUUID, boolean isOnline);

	void disconnect();
}
