// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.model;

import java.util.Map;

/**
 * 第三方用户：原始用户信息（整个 JSON 对象）与其中的手机号。
 */
public class AuthUser {

	private final Map<String, Object> rawUserInfo;
	private final String mobile;

	public AuthUser(Map<String, Object> rawUserInfo, String mobile) {
		this.rawUserInfo = rawUserInfo;
		this.mobile = mobile;
	}

	public Map<String, Object> getRawUserInfo() {
		return rawUserInfo;
	}

	public String getMobile() {
		return mobile;
	}
}
