package com.lc.ibps.cloud.oauth.server.provider;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.CaptchaVo;
import com.lc.ibps.cloud.oauth.entity.LoginThirdPartyVo;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.entity.LoginWechatVo;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;

/**
 * 用户服务（/user），实现：UserProvider
 */
@RequestMapping("/user")
@ResponseBody
public interface IUserService {

	/** 用户登录，返回登录状态码 */
	@PostMapping("/login")
	APIResult<String> login(@RequestBody(required = true) LoginVo loginVo);

	/** 登出 */
	@GetMapping("/logout")
	APIResult<String> logout(@RequestParam(name = "access_token", required = true) String accessToken);

	/** 获取验证码（图片或行为验证码） */
	@PostMapping("/captcha")
	APIResult<Object> captcha(@RequestBody(required = true) CaptchaVo captchaVo);

	/** 核对行为验证码 */
	@PostMapping("/captchaCheck")
	APIResult<Object> captchaCheck(@RequestBody(required = true) CaptchaVo captchaVo);

	/** 获取手机验证码 */
	@GetMapping("/phoneCaptcha")
	APIResult<String> phoneCaptcha(@RequestParam(name = "requestId", required = false) String requestId,
			@RequestParam(name = "phone", required = true) String phone);

	/** 获取验证码开启状态 */
	@GetMapping("/captchaOpen")
	APIResult<Boolean> captchaOpen(@RequestParam(name = "requestId", required = false) String requestId);

	/** 获取客户端加密策略 */
	@GetMapping("/getClientEncrypt")
	APIResult<UserConfig.Encrypt> getClientEncrypt();

	/** 解锁到期的锁定用户 */
	@GetMapping("/unlock")
	APIResult<Void> unlock(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal);

	/** 删除用户的密码错误次数缓存 */
	@PostMapping("/removeAutoCache")
	APIResult<Void> removeAutoCache(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestBody(required = true) String[] usernames);

	/** 按用户名查询用户上下文 */
	@GetMapping("/context/byUsername")
	APIResult<Map<String, Object>> context(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
			@RequestParam(name = "username", required = true) String username);

	/** 按用户名查询用户租户上下文 */
	@GetMapping("/tenantContext")
	APIResult<Map<String, Object>> tenantContext(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
			@RequestParam(name = "username", required = true) String username);

	/** 按用户名查询用户组织上下文 */
	@GetMapping("/orgContext")
	APIResult<Map<String, Object>> orgContext(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
			@RequestParam(name = "username", required = true) String username);

	/** 按用户名查询用户岗位上下文 */
	@GetMapping("/positionContext")
	APIResult<Map<String, Object>> positionContext(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
			@RequestParam(name = "username", required = true) String username);

	/** 按用户名查询用户角色上下文 */
	@GetMapping("/roleContext")
	APIResult<Map<String, Object>> roleContext(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
			@RequestParam(name = "username", required = true) String username);

	/** 当前令牌用户的上下文 */
	@GetMapping("/context")
	APIResult<Map<String, Object>> context(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId);

	/** 清除用户令牌缓存 */
	@PostMapping("/cleanTokenCache")
	APIResult<Map<String, Object>> cleanTokenCache(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestBody(required = true) String userId);

	/** 清除用户缓存 */
	@PostMapping("/cleanUserCache")
	APIResult<Map<String, Object>> cleanUserCache(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestBody(required = true) String userId);

	/** 校验当前用户密码 */
	@PostMapping("/validPass")
	APIResult<Boolean> validPass(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestBody(required = true) LoginVo loginVo);

	/** 企业微信登录 */
	@PostMapping("/loginByWechat")
	APIResult<String> loginByWechat(@RequestBody(required = true) LoginWechatVo loginWechatVo);

	/** 创建第三方授权地址 */
	@GetMapping("/getAuthorize")
	APIResult<Map<String, String>> getAuthorize(@RequestHeader(value = "Referer", required = true) String referer,
			@RequestParam(name = "source", required = true) String source,
			@RequestParam(name = "url", required = true) String url);

	/** 第三方授权回调登录 */
	@PostMapping("/authorizeLogin")
	APIResult<String> authorizeLogin(@RequestHeader(value = "Referer", required = true) String referer,
			@RequestBody(required = true) LoginThirdPartyVo loginThirdPartyVo);

	/** 第三方平台获取用户详细信息 */
	@GetMapping("/getUserInfo")
	APIResult<Map<String, String>> getUserInfo(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestParam(name = "code", required = true) String code);
}
