/*
 * Runs three steps of an authorization-code handshake, with Redis holding every short-lived value
 * between calls. authorize swaps a login state code in Redis for a new authorization code, which
 * it stores with the client id and account. apply3rd checks a third-party caller's Referer against
 * its registered client URI and issues a check code tied to the client id and redirect URI.
 * loginStateApply3rd requires a live check code from apply3rd and hands the login to the user
 * service. No method throws: each catches its errors and returns them as the result's state and
 * cause.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.auth.constants.GrantType;
import com.lc.ibps.auth.constants.Scope;
import com.lc.ibps.auth.persistence.entity.AuthClientPo;
import com.lc.ibps.auth.repository.AuthClientRepository;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AuthorizeCheckVo;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.common.log.persistence.entity.LogPo;
import com.lc.ibps.common.utils.LogUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "授权中心", value = "授权")
@Service
public class AuthorizeProvider extends BaseProvider implements IAuthorizeService {

	@Resource
	@Lazy
	private IUserService userService;
	@Resource
	@Lazy
	private AuthClientRepository authClientRepository;
	/**
	 * When true, each of the three methods decrypts the incoming client id with EncryptUtil before
	 * any check or storage, so Redis and the client lookup only ever see the decrypted value;
	 * defaults to false.
	 */
	@Value("${user.client-encrypt.encrypt:false}")
	private boolean encryptEnabled;


	/**
	 * Succeeds only if the client passes the SSO scope and code grant checks and the login state
	 * key holds a non-blank username; the returned data is the new authorization code.
	 */
	@ApiOperation(value = "申请授权", notes = "传入授权AppKey，申请授权")
	@Override
	public APIResult<String> authorize(@ApiParam(name = "authorizeVo", value = "授权码请求对象", required = true)
											   @RequestBody(required = true) AuthorizeVo authorizeVo) {
		if (logger.isDebugEnabled()) {
			logger.debug("request authorize");
		}

		APIResult<String> result = new APIResult<>();

		String clientId = authorizeVo.getClient_id();
		if (encryptEnabled) {
			clientId = EncryptUtil.decrypt(clientId);
		}
		String loginState = authorizeVo.getLogin_state();
		String state = authorizeVo.getState();

		// Set before the try block, so the caller's state value comes back even when authorization
		// fails.
		result.addVariable("state", state);

		try {
			// Scope Check
			validateScope(clientId, Scope.SSO.getValue());
			// grantType check
			validateGrantType(clientId, GrantType.CODE.getValue());

			// 登录状态码验证
			String lskey = appConfig.getRedisKey("login.state", loginState);
			if (!RedisUtil.redisTemplateString.hasKey(lskey)) {
				result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
			}

			String username = RedisUtil.redisTemplateString.opsForValue().get(lskey);
			// 登录状态码错误
			if (StringUtil.isBlank(username)) {
				result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
			}
			String code = uuid();

			// The result's data is filled before the Redis writes below, which must still succeed
			// for the code to be usable.
			result.setData(code);

			// 删除登录状态码，忽略删除失败
			RedisUtil.redisTemplateString.delete(lskey);
			// 生成code，并保存
			String key = appConfig.getRedisKey("authorize.code", code);
			// The code hash keeps the client id and the account returned by
			// InnerContextUtil.getByAccount for the username, and it expires after
			// tokenConfig.getAcexpires() seconds.
			RedisUtil.redisTemplate.opsForHash().put(key, "client.id", clientId);
			RedisUtil.redisTemplate.opsForHash().put(key, "user.name", InnerContextUtil.getByAccount(new LoginVo(username, null, null, null), true).getAccount());
			RedisUtil.redisTemplate.expire(key, tokenConfig.getAcexpires(), TimeUnit.SECONDS);

		} catch (Exception e) {
			// States set just before a throw are kept; only failures that left the state at
			// SUCCESS, such as a failed scope or grant check or a Redis error, are reported as
			// ILLEGAL_CLIENT_ID_SECRET.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("authorize failed:", e);
		}

		return result;
	}

	@ApiOperation(value = "第三方申请授权", notes = "传入授权AppKey，redirect_uri申请授权")
	@Override
	public APIResult<String> apply3rd(@ApiParam(name = "Referer", value = "请求头地址", required = true)
									  @RequestHeader(value = "Referer", required = true) String referer,
									  @ApiParam(name = "clientId", value = "第三方平台标识", required = true)
									  @RequestParam(required = true) String client_id,
									  @ApiParam(name = "redirectUri", value = "回调地址", required = true)
									  @RequestParam(required = true) String redirect_uri) {
		if (logger.isDebugEnabled()) {
			logger.debug("third-party platform request checkCode");
		}

		APIResult<String> result = new APIResult<>();

		String clientId = client_id;
		// 去掉末尾字符及协议、www前缀
		String refererUrl = referer.substring(0, referer.length() - 1).replaceFirst("^(https://)?(http://)?(www\\.)?", "");
		if (encryptEnabled) {
			clientId = EncryptUtil.decrypt(clientId);
		}

		try {

			if (StringUtil.isBlank(clientId)) {
				throw new BaseException(StateEnum.ILLEGAL_AUTH_CLIENT_ID_NULL.getCode(), StateEnum.ILLEGAL_AUTH_CLIENT_ID_NULL.getText());
			}

			AuthClientPo authClientPo = authClientRepository.getByClientId4Cache(clientId);
			if (BeanUtils.isEmpty(authClientPo)) {
				throw new BaseException(StateEnum.ILLEGAL_AUTH_PLATFORM_NULL.getCode(), StateEnum.ILLEGAL_AUTH_PLATFORM_NULL.getText());
			} else {
				// The trimmed Referer must equal the client's registered URI exactly, must not be
				// an IP address, and must also equal redirect_uri, so the caller has to send
				// redirect_uri in that trimmed form, such as "example.com".
				if (!refererUrl.equals(authClientPo.getClientUri()) || StringValidator.isIp(refererUrl) || !refererUrl.equals(redirect_uri)) {
					throw new BaseException(StateEnum.ILLEGAL_AUTH_REDIRECT_URI.getCode(), StateEnum.ILLEGAL_AUTH_REDIRECT_URI.getText());
				}
			}
			// The check code uses the same expiry as authorization codes, and its hash records the
			// redirect_uri that loginStateApply3rd later compares against.
			String checkCode = uuid();
			result.setData(checkCode);
			// 生成校验码，并保存
			String key = appConfig.getRedisKey("check.code", checkCode);
			RedisUtil.redisTemplate.opsForHash().put(key, "client.id", clientId);
			RedisUtil.redisTemplate.opsForHash().put(key, "redirect_uri", redirect_uri);
			RedisUtil.redisTemplate.expire(key, tokenConfig.getAcexpires(), TimeUnit.SECONDS);
		} catch (Exception e) {
			// Same fallback as in authorize: client-not-found and redirect errors keep their own
			// codes only in the cause, while the state becomes ILLEGAL_CLIENT_ID_SECRET.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("third-party platform checkCode failed:", e);
		}
		return result;
	}

	@ApiOperation(value = "第三方申请授权登录状态码", notes = "传入授权码，用户登录申请授权")
	@Override
	public APIResult<String> loginStateApply3rd(@ApiParam(name = "authorizeCheckVo", value = "第三方平台授权构造对象", required = true)
											   @RequestBody(required = true) AuthorizeCheckVo authorizeCheckVo) {
		if (logger.isDebugEnabled()) {
			logger.debug("third-party platform request login_state");
		}

		APIResult<String> result = new APIResult<>();
		// Read before the try block so the username is still available for the error log in the
		// catch.
		String username = authorizeCheckVo.getLoginVo().getUsername();
		String responseType = authorizeCheckVo.getResponse_type();
		String clientId = authorizeCheckVo.getClient_id();
		String check_code = authorizeCheckVo.getCheck_code();
		String redirect_uri = authorizeCheckVo.getRedirect_uri();
		try {

			if (encryptEnabled) {
				clientId = EncryptUtil.decrypt(clientId);
			}

			// Only the value of GrantType.CODE is accepted as response_type; any other value,
			// including null, is rejected, and the message shows the value that was sent.
			if (!GrantType.CODE.getValue().equals(responseType)) {
				result.setState(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getCode());
				throw new BaseException(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getText(), responseType));
			}

			if (StringUtil.isBlank(check_code) || StringUtil.isBlank(clientId) || StringUtil.isBlank(username)) {
				result.setState(StateEnum.ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.getCode());
				throw new BaseException(StateEnum.ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.getCode(), StateEnum.ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.getText());
			}

			// 校验码验证
			String cckey = appConfig.getRedisKey("check.code", check_code);
			// The check code must still be in Redis, which means apply3rd must have issued it
			// within the expiry window.
			if (!RedisUtil.redisTemplate.hasKey(cckey)) {
				result.setState(StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getCode());
				throw new BaseException(StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getCode(), StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getText());
			}

			Object clientObject = RedisUtil.redisTemplate.opsForHash().get(cckey, "client.id");
			Object urlObject = RedisUtil.redisTemplate.opsForHash().get(cckey, "redirect_uri");

			// 校验码请求URI不匹配
			if (!urlObject.toString().equals(redirect_uri)) {
				result.setState(StateEnum.ILLEGAL_AUTH_CHECK_CODE_PARAMETER_ERROR.getCode());
				throw new BaseException(StateEnum.ILLEGAL_AUTH_CHECK_CODE_PARAMETER_ERROR.getCode(), StateEnum.ILLEGAL_AUTH_CHECK_CODE_PARAMETER_ERROR.getText());
			}

			// client_id 与 client_id 不匹配
			if (!clientId.equalsIgnoreCase(clientObject.toString())) {
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode());
				throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
			}
			//校验通过放行
			authorizeCheckVo.getLoginVo().setCheck_code(check_code);

			APIResult<String> userResult = userService.login(authorizeCheckVo.getLoginVo());
			// On success only the user service's data is copied; on failure its state and cause
			// are passed through unchanged.
			if (userResult.isSuccess()) {
				result.setState(StateEnum.SUCCESS.getCode());
				result.setData(userResult.getData());
			} else {
				result.setState(userResult.getState());
				result.setCause(userResult.getCause());
			}
		} catch (Exception e) {
			// Unexpected errors default to ILLEGAL_LOGIN. Every failure in this method is also
			// written as a loginError access log entry with the request and the username.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_LOGIN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
			LogUtils.saveLog(logPo);
			logger.error("third-party platform request login_state failed:", e);
		}
		return result;
	}


}
