package android.zh.libxmap.lan;

/**
 * XMapLan.StateThread returns this type. There are four states, and the first one is undefined.
 */
public enum EzhNetEvent
{
	ezhNetNoEvent,							//未定义
	ezhNetEventConnected,					//连接事件
	ezhNetEventConnectTimeout,				//连接超时
	ezhNetEventDisconnect					//断开连接
	
	
}
