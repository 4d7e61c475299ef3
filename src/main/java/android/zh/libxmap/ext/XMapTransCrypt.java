package android.zh.libxmap.ext;

import android.util.Log;

public class XMapTransCrypt
{
    /**
     * 加密
	 * 动态申请内存，需要释放，但是不需要手动调用析构，只要对象清除就会调用一次析构函数释放的
     * @param key 加密key
     * @param data 加密数据data array
     * @return 加密后结果array
     */
    public native byte[] encrypt(String key,byte[] data);
    /**
     * 解密
	 * 动态申请内存，需要释放，但是不需要手动调用析构，只要对象清除就会调用一次析构函数释放的
     * @param key 加密key
     * @param data 解密数据data array
     * @return  解密后结果Array
     */
    public native byte[] decrypt(String key,byte[] data);


	static {
		// This loads the same library as XMapAes and XMapLan. A repeated load in one class loader
		// is ignored, so whichever class initialises first does the load.
		try {
			System.loadLibrary("xmap");
		} catch (UnsatisfiedLinkError e) {
			Log.e("lib-err", e.getMessage());
		}
	}

}
