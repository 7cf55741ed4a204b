// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.request;

import me.zhyd.oauth.config.AuthConfig;

/**
 * QQ 登录：来源 qq，授权地址的客户端参数名 client_id。
 */
public class AuthQqRequest extends AuthDefaultRequest {

	public AuthQqRequest(AuthConfig config) {
		super(config, "qq", "client_id");
	}
}
