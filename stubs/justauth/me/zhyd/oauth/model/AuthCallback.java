// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.model;

/**
 * 第三方回调参数：授权码与 state。
 */
public class AuthCallback {

	private String code;
	private String state;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
