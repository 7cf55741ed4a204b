// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.request;

import me.zhyd.oauth.config.AuthConfig;

/**
 * 企业微信扫码（另带 登录：来源 wechat_enterprise，授权地址的客户端参数名 appid。
 */
public class AuthWeChatEnterpriseQrcodeRequest extends AuthDefaultRequest {

	public AuthWeChatEnterpriseQrcodeRequest(AuthConfig config) {
		super(config, "wechat_enterprise", "appid");
	}
}
