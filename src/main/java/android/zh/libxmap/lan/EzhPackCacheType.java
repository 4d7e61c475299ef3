/*
 * Buffer sizes in bytes, from 8192 to 65536, kept as shared static int fields.
 */
package android.zh.libxmap.lan;

public class EzhPackCacheType
{
	public static int ezhPackCacheDefault = 8192;			//8K
	public static int ezhPackCache10K = 10240;			//10K
	public static int ezhPackCache30K = 30720;		//30K
	public static int ezhPackCache50K = 51200;		//50K
	public static int ezhPackCache64K = 65536;		//64K
}
