package android.zh.libxmap.protocol;

/**
 * Message ids are shorts, so they fit writeShort. Each server reply id is the request id plus one,
 * as with 1000 and 1001.
 */
public class EControlProtocolBase
{
	public final static String CTRL_NET_PROTOCOL_VERSION = "v.0.1";
	public final static short ecpnCToSKeep = 1;									//C->S 保持连接
	public final static short ecpnSToCKeep = 2;									//S->C 保持连接
	public final static short ecpnCToSKeepRtt = 3;									//C->S 保持连接 RTT
	public final static short ecpuCToSLogin = 1000;										//C->S 登录
	public final static short ecpuSToCLogin = 1001;
	public final static short ecpuCToSJsonCommand = 2000;							//C->S json命令
	public final static short ecpuSToCJsonCommand = 2001;	
}
