// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.request;

import me.zhyd.oauth.config.AuthConfig;

/**
 * 微信开放平台 登录：来源 wechat_open，授权地址的客户端参数名 appid。
 */
public class AuthWeChatOpenRequest extends AuthDefaultRequest {

	public AuthWeChatOpenRequest(AuthConfig config) {
		super(config, "wechat_open", "appid");
	}
}
