// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.request;

import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.model.AuthUser;

/**
 * 第三方授权请求。
 */
public interface AuthRequest {

	/** 生成第三方授权页地址 */
	String authorize(String state);

	/** 用回调中的授权码换取第三方用户 */
	AuthResponse<AuthUser> login(AuthCallback callback);
}
