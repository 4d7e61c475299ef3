/*
 * Integer codes for login outcomes: none, success, password failure, overload and existing device.
 */
package android.zh.libxmap.protocol;

public class EControLoginResult
{
	public final static int ecpRetLoginNone = 0;
	public final static int ecpRetLoginSuccess = 1;
	public final static int ecpRetLoginPasswordFail = 2;
	public final static int ecpRetLoginOverload = 3;
	public final static int ecpRetLoginExistDevice = 4;
}
