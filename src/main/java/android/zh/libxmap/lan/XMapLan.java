package android.zh.libxmap.lan;

import android.util.Log;
import android.zh.libxmap.pack.XMapWritePacket;

public class XMapLan
{
	public String info;
	/**
	 * 系统初始化 cpp端包大小分配
	 * * @param buff 缓存
	 */
	public native void Init(int buff);
	/**
	 * 修改tcp 接受缓存
	 * * @param buff 缓存
	 */
	public native void SetBigSockCache(int buff);
	/**
	 * 链接远程
	 * @param ip 远程地址 
	 * @param port 远程端口 
	 */
	public native void Connect(String ip,int port);
	/**
	 * 断开连接后请手动调用析构 清除内存
	 */
	public native void destory();
	/**
	 * 发送数据
 	 * @param pk 数据包对象
	 */
	public boolean sendPack(XMapWritePacket pk) throws Exception
	{
		// Only the first getBuffSize() bytes of the fixed-size buffer are sent.
		return send(pk.getBuff(),pk.getBuffSize());
	}
	
	/**
	 * 状态线程
 	 * @return EzhNetEvent
	 */
	public native EzhNetEvent StateThread();
	
	public native boolean send(byte[] pbuff,int len);
	public native byte[] ReadData();
	
	
	static {
		// A failed load is only logged, and any native method here then throws
		// UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("xmap");
		} catch (UnsatisfiedLinkError e) {
			Log.e("lib-err", e.getMessage());
		}
	}

}
