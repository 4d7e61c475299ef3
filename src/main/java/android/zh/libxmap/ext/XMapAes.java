package android.zh.libxmap.ext;

import android.util.Log;

public class XMapAes
{

	/**
	 * 加密
	 * 动态申请内存，需要释放，但是不需要手动调用析构，只要对象清除就会调用一次析构函数释放的
	 * @param key 加密key
	 * @param data 加密数据data Array
	 * @return 加密后结果Array
	 */
    public native byte[] encrypt(String key,byte[] data);
    /**
     * 解密
	 * 动态申请内存，需要释放，但是不需要手动调用析构，只要对象清除就会调用一次析构函数释放的
     * @param key 加密key
     * @param data 解密数据data Array
     * @return 解密后结果Array
     */
    public native byte[] decrypt(String key,byte[] data);

	static {
		// If the xmap library fails to load, the error is only logged, and calls to encrypt or
		// decrypt then throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("xmap");
		} catch (UnsatisfiedLinkError e) {
			Log.e("lib-err", e.getMessage());
		}
	}

}
