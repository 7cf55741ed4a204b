// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.exception;

/**
 * 第三方登录异常（非受检）。
 */
public class AuthException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthException(String message) {
		super(message);
	}
}
