// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.request;

import cn.hutool.core.util.StrUtil;
import me.zhyd.oauth.config.AuthConfig;

/**
 * 钉钉登录：来源 dingtalk，客户端参数名 appid；配置了 appId 时用 appId，否则用 clientId。
 */
public class IBPSAuthDingTalkRequest extends AuthDefaultRequest {

	public IBPSAuthDingTalkRequest(AuthConfig config) {
		super(config, "dingtalk", "appid");
	}

	@Override
	protected String clientId() {
		return StrUtil.isNotBlank(config.getAppId()) ? config.getAppId() : config.getClientId();
	}
}
