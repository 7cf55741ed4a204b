// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.model;

/**
 * 第三方登录结果。
 */
public class AuthResponse<T> {

	private final T data;

	public AuthResponse(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}
}
