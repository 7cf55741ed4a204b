/*
 * Issues, checks, lists and revokes access tokens whose live state is kept in Redis hashes.
 * accessToken picks a generator by grant type. The first-login generators validate input, build a
 * JWT, write an access hash, a "0" marker key and a refresh hash, and register them under a
 * per-account or per-client key; the refresh generator instead replaces an earlier token's hashes.
 * verify reads the access hash back to report the owning account or client, and switchUser and
 * exitSwitchUser move a super user to another account and back through the primary refresh token.
 * The public methods catch exceptions and report failure through the APIResult state.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.SystemClock;
import cn.hutool.core.util.ZipUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.org.constant.UserStatus;
import com.lc.ibps.auth.constants.ApiGrantType;
import com.lc.ibps.auth.constants.GrantType;
import com.lc.ibps.auth.constants.Scope;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.ContextDTO;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.entity.SwitchVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenParamVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;
import com.lc.ibps.cloud.oauth.exception.DisabledAccountException;
import com.lc.ibps.cloud.oauth.exception.ExcessiveAttemptsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredAccountException;
import com.lc.ibps.cloud.oauth.exception.ExpiredCredentialsException;
import com.lc.ibps.cloud.oauth.exception.InactiveException;
import com.lc.ibps.cloud.oauth.exception.IncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;
import com.lc.ibps.cloud.oauth.exception.ManyIncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.UnknownAccountException;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.oauth.server.event.SwitchUserEvent;
import com.lc.ibps.cloud.oauth.server.event.SwitchUserModel;
import com.lc.ibps.cloud.oauth.util.TokenUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.register.constants.RegDBConstants;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.DataType;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Configuration, JWT creation, the key registry and the repositories come from supertype members
 * such as tokenConfig, appConfig, createToken, toRedisToken, cacheKeys and cleanAndCacheKeys. The
 * two fields below are the only state declared here and are both read-only settings, so
 * per-request data lives in locals, the APIResult and Redis.
 */
@Api(tags="认证中心", value="token")
@Service
public class TokenProvider extends BaseProvider implements ITokenService {

	/**
	 * 是否开启ClientId和ClientSecrent加密传输
	 */
	@Value("${user.client-encrypt.encrypt:false}")
	private boolean encryptEnabled;
	/**
	 * 是否开启多终端登录
	 */
	@Value("${login.multiTerminal.enable:false}")
	private boolean multiTerminalLoginEnable;

	/**
	 * 请求access_token
	 */
	@ApiOperation(value="申请access_token", notes="传入授权AppKey，申请access_token")
	public APIResult<TokenEntity> accessToken(
			@ApiParam(name = "accessTokenVo", value = "访问令牌请求对象", required = true) @RequestBody(required = true) AccessTokenVo accessTokenVo,
			@RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag) {
		// Reads every credential field first, optionally decrypts the client pair and normalises
		// the terminal tag. It then hands the shared result and an empty TokenEntity to one
		// generator, which fills the token in place. Only a normal return from the generator
		// attaches the token and the redirect_uri variable; a throw lands in the catch chain and
		// the token is left out of the result.
		if (logger.isDebugEnabled()) {
			logger.debug("request access_token");
		}
		APIResult<TokenEntity> result = new APIResult<TokenEntity>();
		try {
			String grantType = accessTokenVo.getGrant_type();

			String clientId = accessTokenVo.getClient_id();
			String clientSecret = accessTokenVo.getClient_secret();

			// When user.client-encrypt.encrypt is true, the decrypted id and secret are what get
			// compared with stored client data and written into the Redis hashes. A later refresh
			// or switch request must therefore send them encrypted the same way.
			if (encryptEnabled) {
				clientId = EncryptUtil.decrypt(clientId);
				clientSecret = EncryptUtil.decrypt(clientSecret);
			}

			String username = accessTokenVo.getUsername();
			String password = accessTokenVo.getPassword();
			String refreshToken = accessTokenVo.getRefresh_token();
			String authorizeCode = accessTokenVo.getAuthorize_code();
			String redirectUri = accessTokenVo.getRedirect_uri();
			
			// Runs before the grant type is examined, so an unknown terminal tag fails the request
			// with ILLEGAL_SINGLE_TAG_TYPE even when the grant is valid. A blank header comes back
			// as "default".
			singleTag = obtainSingleType(singleTag,  result);

			TokenEntity token = new TokenEntity();

			if (logger.isDebugEnabled()) {
				logger.debug("grant type is {}", grantType);
			}

			// Grant names are matched ignoring case. The refresh branch also receives username and
			// password, because refreshing a password grant can recheck them against the stored
			// hash.
			if ("authorization_code".equalsIgnoreCase(grantType)) {
				genTokenByAuthorizationCode(clientId, clientSecret,
						authorizeCode, result, token, singleTag);
			} else if ("password_credentials".equalsIgnoreCase(
					grantType)) {
				genTokenByPasswordCredentials(clientId, clientSecret, username,
						password, result, token, singleTag);
			} else if ("client_credentials".equalsIgnoreCase(grantType)) {
				genTokenByClientCredentials(clientId, clientSecret, result, token, singleTag);
			} else if ("refresh_token".equalsIgnoreCase(
					grantType)) {
				genTokenByRefreshToken(username, password, clientId,
						clientSecret, refreshToken, result, token, singleTag);
			} else {
				// Setting the state before throwing keeps ILLEGAL_GRANT_TYPE in the result, since
				// the generic catch below writes ILLEGAL_REQUEST only while the state is still
				// SUCCESS.
				result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
				throw new BaseException(
						StateEnum.ILLEGAL_GRANT_TYPE.getCode(),
						StateEnum.ILLEGAL_GRANT_TYPE.getText());
			}
			// redirect_uri is copied from the request as given and may be null.
			result.setData(token);
			result.addVariable("redirect_uri", redirectUri);
		}
				// 账号不存在
		catch (UnknownAccountException e) {
			// Every catch in this chain follows one rule: map its exception type to an account
			// state only if nothing set a state before the throw, then record the cause and log.
			// An unknown account is told to register first when RegDBConstants.REGISTER_ENABLED is
			// on.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				if (RegDBConstants.REGISTER_ENABLED) {
					result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode()); // 提示需要先注册
				} else {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
				}
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// 账号不活跃
		catch (InactiveException e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_INACTIVE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// 账号过期
		catch (ExpiredAccountException e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_EXPIRED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// 凭据过期
		catch (ExpiredCredentialsException e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_EXPIRED_CREDENTIALS
						.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// 账号禁用
		catch (DisabledAccountException e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_DISABLED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}

		// 凭据不正确
		catch (IncorrectCredentialsException e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// 错误次数过多-请请求验证码
		catch (ManyIncorrectCredentialsException e) {
			// Repeated wrong passwords yield the state that tells the client to request a
			// verification code. ExcessiveAttemptsException, below, shares ILLEGAL_ACCOUNT_LOCKED
			// with a locked account.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// 尝试验证过多
		catch (ExcessiveAttemptsException e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// 账号锁定
		catch (LockedAccountException e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		} catch (Exception e) {
			// The BaseException thrown by the generators also ends here. Those paths set the state
			// first, so ILLEGAL_REQUEST appears only for failures that set nothing, such as a
			// runtime error.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		// Callers must read the state. Every Exception is caught above, and on failure no token is
		// set as data.
		return result;
	}

	// 切换用户
	@ApiOperation(value = "切换用户", notes = "传入已授权凭证，申请access_token")
	public APIResult<TokenEntity> switchUser(
			@ApiParam(name = "switchVo", value = "切换用户请求对象", required = true) @RequestBody(required = true) SwitchVo switchVo,
			@RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag) {
		// Lets a super user obtain a token for another account. The current token must verify, its
		// stored client pair must match the request, its owner must be super, and it must not
		// itself come from a switch. On success the new token is linked to the owner's refresh
		// token and a SwitchUserEvent is published.
		APIResult<TokenEntity> result = new APIResult<TokenEntity>();
		try {

			String grantType = switchVo.getGrant_type();

			String clientId = switchVo.getClient_id();
			String clientSecret = switchVo.getClient_secret();

			if (encryptEnabled) {
				clientId = EncryptUtil.decrypt(clientId);
				clientSecret = EncryptUtil.decrypt(clientSecret);
			}

			String username = switchVo.getUsername();
			String accessToken = switchVo.getAccess_token();
			String tenantId = switchVo.getTenantId();
			
			// Normalised as in accessToken. The tag later decides whether the target account's
			// earlier tokens are cleared.
			singleTag = obtainSingleType(singleTag,  result);

			// 1.验证当前access_token是否有效？
			APIResult<String> tokenResult = verify(accessToken, false, false, tenantId);
			// A failed check is returned rather than thrown, with a cause looked up from the i18n
			// key built from "state." and the code. Both flags passed to verify are false, so no
			// context is built, and the tenant id only steers the account-status lookup when
			// multi-tenancy is on.
			if (!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
				return result;
			}

			// 2.需要申请新的凭证
			if (!"authorization_code".equalsIgnoreCase(grantType)
					&& !"password_credentials".equalsIgnoreCase(
							grantType)) {
				throw new BaseException(StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT.getText(), grantType), grantType);
			}

			// 处理TOKEN，如果配置为JWT则使用非JWT的accessToken
			accessToken = toRedisToken(accessToken);
			// Reads the hash of the caller's current token. Every generator here writes both
			// client fields, so their absence means the hash is gone or partial, and the token is
			// treated as expired.
			String atkey = appConfig.getRedisKey("access.token", accessToken);
			Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");
			Object csObject = RedisUtil.redisTemplate.opsForHash().get(atkey,"client.secret");

			// 非正常情况下，无法获取到相关信息，则其为过期的TOKEN
			if (BeanUtils.isEmpty(cidObject) || BeanUtils.isEmpty(csObject)) {
				result.setState(StateEnum.EXPIRED_TOKEN.getCode());
				throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
			}

			String cid = cidObject.toString();
			String cs = csObject.toString();

			// client_id、client_secret不匹配
			if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
				// The state is set to ILLEGAL_CLIENT_ID_SECRET while the exception carries the
				// narrower NO_MATCH code. Because the catch keeps a non-SUCCESS state, the caller
				// sees ILLEGAL_CLIENT_ID_SECRET, with the NO_MATCH exception as cause.
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
				throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
			}

			Object unObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "user.name");
			if (BeanUtils.isEmpty(unObject)) {
				// Client-credential tokens have no user.name field, so they cannot be used to
				// switch.
				result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
			}

			// 验证是否是管理员？
			PartyUserPo primaryUser = partyUserRepository.getByAccount(unObject.toString());
			// The account named in the token must still exist. Otherwise Assert.notNull throws
			// with ILLEGAL_ACCOUNT_NOT_EXIST, which the catch reports as ILLEGAL_REQUEST because
			// no state was set.
			Assert.notNull(primaryUser,StateEnum.ILLEGAL_ACCOUNT_NOT_EXIST.getText(), StateEnum.ILLEGAL_ACCOUNT_NOT_EXIST.getCode());
			// The super check applies to the token's owner. The target username is not checked
			// here; it is resolved later by InnerContextUtil.getByAccount.
			if (!primaryUser.isSuper()) {
				throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_SWITCHING_NOT_ADMIN.getCode(), StateEnum.ILLEGAL_ACCOUNT_SWITCHING_NOT_ADMIN.getText());
			}
			
			// 验证是否是已经切换用户，如果已经切换用户，则不允许再切换用户
			Object prtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "primary.refresh.token");
			// A non-empty primary.refresh.token marks a token produced by a switch. Switching
			// twice in a row is therefore refused, and exitSwitchUser has exactly one level to
			// undo.
			if (BeanUtils.isNotEmpty(prtObject)) {
				throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_STATE.getCode(), StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_STATE.getText());
			}
			
			// 生成Token
			TokenEntity token = new TokenEntity();
			// Receives the Redis form of the token and the requested username. The grant type
			// passed decides which single-login rule applies to the new token.
			genTokenByPrimaryAccessToken(grantType, clientId, clientSecret,
					accessToken, username, result, token, singleTag);
			
			result.setData(token);
			
			// 切换用户事件
			SwitchUserModel model = new SwitchUserModel(primaryUser.getAccount(), primaryUser.getFullname(), username, tenantId);
			// Published only after the new hashes are written. If publishing throws, the token
			// stays in the result data but the state becomes ILLEGAL_REQUEST.
			SwitchUserEvent ev = new SwitchUserEvent(model);
			AppUtil.publishEvent(ev);
		}

		catch (Exception e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("switch user failed:", e);
		}
		return result;
	}

	// 退出切换用户
	@ApiOperation(value = "退出切换用户", notes = "传入已授权凭证，申请access_token")
	public APIResult<TokenEntity> exitSwitchUser(
			@ApiParam(name = "switchVo", value = "切换用户请求对象", required = true) @RequestBody(required = true) SwitchVo switchVo,
			@RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag) {
		// Undoes a switch. After the same verify and client checks as switchUser, it requires
		// primary.refresh.token on the current token's hash and replays that refresh token, so the
		// issued token belongs to whoever owned the primary refresh hash.
		APIResult<TokenEntity> result = new APIResult<TokenEntity>();
		try {

			String grantType = switchVo.getGrant_type();

			String clientId = switchVo.getClient_id();
			String clientSecret = switchVo.getClient_secret();

			if (encryptEnabled) {
				clientId = EncryptUtil.decrypt(clientId);
				clientSecret = EncryptUtil.decrypt(clientSecret);
			}

			String accessToken = switchVo.getAccess_token();
			String username = switchVo.getUsername();
			String tenantId = switchVo.getTenantId();
			
			// Normalised here too, because the replayed refresh decides single login and stores
			// the tag again.
			singleTag = obtainSingleType(singleTag,  result);

			// 1.验证access_token是否有效？
			APIResult<String> tokenResult = verify(accessToken, false, false,
					tenantId);
			if (!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(I18nUtil.getMessage(StringUtil.build("state.",
						tokenResult.getState())));
				// Same early return as in switchUser: the verify state is copied and its
				// translated text becomes the cause.
				return result;
			}

			// 2.需要申请新的凭证
			if (!"authorization_code".equalsIgnoreCase(grantType)
					&& !"password_credentials".equalsIgnoreCase(
							grantType)) {
				throw new BaseException(
						StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT
								.getCode(), String.format(
								StateEnum.ILLEGAL_SWITCHING_AUTH_TYPE_NOT_SUPPORT
										.getText(), grantType),
						grantType);
			}

			// 处理TOKEN，如果配置为JWT则使用非JWT的accessToken
			accessToken = toRedisToken(accessToken);
			String atkey = appConfig.getRedisKey("access.token",
					accessToken);
			Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey,
					"client.id");
			Object csObject = RedisUtil.redisTemplate.opsForHash().get(atkey,
					"client.secret");

			// 非正常情况下，无法获取到相关信息，则其为过期的TOKEN
			if (BeanUtils.isEmpty(cidObject) || BeanUtils.isEmpty(csObject)) {
				result.setState(StateEnum.EXPIRED_TOKEN.getCode());
				throw new BaseException(
						StateEnum.EXPIRED_TOKEN.getCode(),
						StateEnum.EXPIRED_TOKEN.getText());
			}

			String cid = cidObject.toString();
			String cs = csObject.toString();

			// client_id、client_secret不匹配
			if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
				// Same state and code split as in switchUser; the result keeps
				// ILLEGAL_CLIENT_ID_SECRET.
				result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
				throw new BaseException(
						StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(),
						StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
			}

			// 验证是否是已经切换用户？
			Object prtObject = RedisUtil.redisTemplate.opsForHash().get(atkey,
					"primary.refresh.token");
			// An empty primary.refresh.token means the current token was never switched, so there
			// is nothing to return to.
			if (BeanUtils.isEmpty(prtObject)) {
				throw new BaseException(
						StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_QUIT
								.getCode(),
						StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_QUIT
								.getText());
			}

			// 生成Token
			TokenEntity token = new TokenEntity();
			// isValidComplex is false, so the stored client pair and password are not compared
			// with request values; the username and the null password matter only when that check
			// runs. The refresh deletes the primary refresh hash and the access hash it names. If
			// the primary refresh hash has already expired, the refresh throws ILLEGAL_TOKEN and
			// the caller stays switched.
			genTokenByRefreshToken(username, null, clientId, clientSecret,
					prtObject.toString(), false, result, token, singleTag);
			result.setData(token);
		}

		catch (Exception e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("exit switch user failed:", e);
		}
		return result;
	}

	// 通过主访问令牌生成切换用户后的令牌
	private void genTokenByPrimaryAccessToken(String grantType,
			String clientId, String clientSecret, String primaryAccessToken,
			String username, APIResult<TokenEntity> result, TokenEntity token,
			String singleTag) {

		// Verifies the primary token again with the one-argument verify, which also fails when the
		// owner's employee status is inactive, locked, expired, disabled or deleted. A failure is
		// rethrown with verify's state and cause.
		APIResult<String> tokenResult = verify(primaryAccessToken);
		if (!tokenResult.isSuccess()) {
			result.setState(tokenResult.getState());
			throw new NotRequiredI18nException(tokenResult.getState(),
					tokenResult.getCause());
		}

		// 校验通过获取主令牌的刷新令牌
		String atkey = appConfig.getRedisKey("access.token",
				primaryAccessToken);
		String jatkey = appConfig.getRedisKey("access.token",
				primaryAccessToken, "0");

		Object rtObject = RedisUtil.redisTemplate.opsForHash().get(atkey,
				"refresh.token");
		// The primary token must carry a refresh.token, because exitSwitchUser later replays it.
		// Without one, the switch is refused as an expired token.
		if (BeanUtils.isEmpty(rtObject)) {
			result.setState(StateEnum.EXPIRED_TOKEN.getCode());
			throw new BaseException(
					StateEnum.EXPIRED_TOKEN.getCode(),
					StateEnum.EXPIRED_TOKEN.getText());
		}
		String primaryRefreshToken = rtObject.toString();

		// The client receives its own fresh refresh token plus the primary one. The expiry fields
		// come from config, not from the primary token's remaining lifetime.
		token.setExpires_in(tokenConfig.getExpires());
		token.setRefresh_token(uuid());
		token.setPrimary_refresh_token(primaryRefreshToken);
		token.setRemind_in(tokenConfig.getRemind());

		// 组织JWT的信息
		PartyUserPo user = InnerContextUtil.getByAccount(new LoginVo(username,
				null, null, null), true);

		// jti is the unique id placed in the JWT. It is passed with the token to
		// createTokenRedisKeyPrefix below, and that result, not necessarily the returned token
		// text, keys the Redis hashes. This is why readers convert incoming tokens with
		// toRedisToken before building keys.
		String jti = UniqueIdUtil.getId();
		token.setAccess_token(createToken(new ContextDTO(jti, grantType,
				clientId, user)));
		// 如果启用应返回uid，则会取用户的userId返回（当response-uid为true）
		if (BeanUtils.isNotEmpty(user) && tokenConfig.isResponseUid()) {
			// Set only when the target account resolves and response-uid is on. Otherwise the
			// token is still issued, with a null user in its context.
			token.setUid(user.getUserId());
		}
		// The user.context.default property, false when absent, turns on building the context map
		// from the user's tenant, the X-Authorization-systemid header, mobile and email. A context
		// failure throws without setting the result state, so switchUser reports ILLEGAL_REQUEST.
		boolean needContext = AppUtil.getProperty(
				"user.context.default", Boolean.class, false);
		if (needContext) {
			// 处理上下文信息
			if (BeanUtils.isNotEmpty(user)) {
				String systemId = getRequest().getHeader("X-Authorization-systemid");
				result.addVariable("systemId", systemId);

				String mobile = user != null ? user.getMobile() : "";
				result.addVariable("mobile", mobile);
				String email = user != null ? user.getEmail() : "";
				result.addVariable("email", email);
				APIResult<Map<String, Object>> contextResult = new APIResult<Map<String, Object>>();
				InnerContextUtil.createContextData(user.getTenantId(),
						systemId, username, contextResult, username, mobile,
						email);
				if (!contextResult.isSuccess()) {
					throw new BaseException(contextResult.getState(),
							contextResult.getCause());
				}
				result.addVariable("context", contextResult.getData());
			}
		}

		// 缓存access_token
		String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
		// The new access hash also stores primary.refresh.token, the field that switchUser refuses
		// and exitSwitchUser requires.
		atkey = appConfig.getRedisKey("access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", grantType);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(atkey,  "primary.refresh.token", primaryRefreshToken);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", username);
		// 设置过期时间
		RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

		// 缓存jatkey
		jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
		// The access hash expires after getExpires seconds and this "0" key after getRemind
		// seconds, and verify reports EXPIRED_TOKEN while only the marker remains. With expires
		// 7200 and remind 86400, a check after three hours gives EXPIRED_TOKEN and one after
		// twenty-five hours gives ILLEGAL_TOKEN.
		RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
		RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// 缓存refresh_token
		String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
		// The refresh hash repeats the identity fields so that genTokenByRefreshToken can rebuild
		// a token from it alone. It lives getRemind seconds.
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "grant.type", grantType);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "primary.refresh.token", primaryRefreshToken);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", username);
		// 设置过期时间
		RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// Only the two user grants reach here, because switchUser rejects every other grant type
		// before calling. Both branches register under the target username.
		if ("authorization_code".equalsIgnoreCase(grantType)) {
			// 缓存key，用来管理缓存
			String key = appConfig.getRedisKey("key", username);
			// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
			if (tokenConfig.getAuthorizationCode().isSingle() || singleEndedLogin(username, singleTag)) {
				// With isSingle on, the || short-circuits and singleEndedLogin is not called, so
				// the stored terminal tag is not deleted here; tagSavedToRedis overwrites it below
				// anyway.
				cleanAndCacheKeys(key, atkey, rtkey);
			} else {
				cacheKeys(key, atkey, rtkey);
			}
		} else if ("password_credentials".equalsIgnoreCase(grantType)) {
			// 缓存key，用来管理缓存
			String key = appConfig.getRedisKey("key", username);
			// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
			if (tokenConfig.getAuthorizationPassword().isSingle() || singleEndedLogin(username, singleTag)) {
				cleanAndCacheKeys(key, atkey, rtkey);
			} else {
				cacheKeys(key, atkey, rtkey);
			}
		} 
		
		// Must stay after the registry step. singleEndedLogin compares the request tag with the
		// one saved by the previous login and deletes it, so saving first would make every login
		// look like the same terminal.
		tagSavedToRedis(username, singleTag);
	}

	// 通过刷新的令牌来生成新的令牌
	private void genTokenByRefreshToken(String username, String password,
			String clientId, String clientSecret, String refreshToken,
			APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
		// Default entry used by accessToken: isValidComplex is true, so request credentials are
		// compared with the stored ones whenever tokenConfig.isRefreshTokenValidComplex is on.
		genTokenByRefreshToken(username, password, clientId, clientSecret,
				refreshToken, true, result, token, singleTag);
	}

	// 通过刷新的令牌来生成新的令牌
	@SuppressWarnings("deprecation")
	private void genTokenByRefreshToken(String username, String password,
			String clientId, String clientSecret, String refreshToken,
			boolean isValidComplex, APIResult<TokenEntity> result,
			TokenEntity token, String singleTag) {
		// 申请AccessToken
		// 1.refresh_token是否存在或有效？
		if (StringUtil.isBlank(refreshToken)) {
			// A blank refresh token ends as ILLEGAL_TOKEN. So does one with no hash, whether it
			// expired after getRemind seconds or was deleted by an earlier refresh or remove.
			result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(),
					StateEnum.ILLEGAL_TOKEN.getText());
		}

		String rtkey = appConfig.getRedisKey("refresh.token",
				refreshToken);

		if (!RedisUtil.redisTemplate.hasKey(rtkey)) {
			result.setState(StateEnum.ILLEGAL_TOKEN.getCode());

			throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(),
					StateEnum.ILLEGAL_TOKEN.getText());
		}

		// 由于refresh_token有效，则
		// 1.得到grant.type字段数据，并判断属于哪一种方式
		// 2.得到access.token与相应数据，删除access.token，生成refresh.token
		// 3.最后缓存数据包括新生成的access_token等信息
		Object gtObject = RedisUtil.redisTemplate.opsForHash().get(rtkey,
				"grant.type");
		// Every field comes from the refresh hash. password exists only for password grants and
		// user.name only for user grants, so each branch below reads just what its grant wrote.
		Object atObject = RedisUtil.redisTemplate.opsForHash().get(rtkey,
				"access.token");
		Object cidObject = RedisUtil.redisTemplate.opsForHash().get(rtkey,
				"client.id");
		Object csObject = RedisUtil.redisTemplate.opsForHash().get(rtkey,
				"client.secret");

		Object unObject = RedisUtil.redisTemplate.opsForHash().get(rtkey,
				"user.name");
		Object pObject = RedisUtil.redisTemplate.opsForHash().get(rtkey,
				"password");

		// Without grant.type the hash cannot be interpreted, so the request is treated as an
		// invalid login state.
		if (BeanUtils.isEmpty(gtObject)) {
			result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
			throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(),
					StateEnum.ILLEGAL_LOGIN_STATE.getText());
		}

		// gt selects one of three branches. Each sets cid, cs and grantType; the user branches
		// also set un and tuser, and client tokens keep tuser null, so their JWT carries no user.
		// grantType is the canonical lower-case name, while gt keeps the stored casing.
		String gt = gtObject.toString();
		String cid = null;
		String cs = null;
		String un = null;
		String p = null;
		PartyUserPo tuser = null;
		String grantType = null;

		if ("authorization_code".equalsIgnoreCase(gt)) {
			// 判断是否允许该种类型登录
			if (!tokenConfig.getAuthorizationCode().isEnable()) {
				// A grant type disabled after the token was issued can no longer be refreshed.
				result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
				throw new BaseException(
						StateEnum.ILLEGAL_GRANT_TYPE.getCode(),
						StateEnum.ILLEGAL_GRANT_TYPE.getText());
			}

			// cid and cs come from the stored hash, and request values are only compared with
			// them, so the new token keeps the original client identity.
			cid = cidObject.toString();
			cs = csObject.toString();

			// 如果不做验证，直接使用刷新令牌绕过了身份信息
			// 如果需要进行凭证有效性验证
			// 1.首先验证凭证是否完整
			// 2.其次验证客户端凭证是否匹配，通过refresh_token获取
			if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
				// exitSwitchUser passes isValidComplex as false, so this comparison is skipped
				// there whatever the config says.
				if (StringUtil.isBlank(clientId)
						|| StringUtil.isBlank(clientSecret)) {
					result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET
							.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE
									.getCode(),
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE
									.getText());
				}

				// Same state and code split as in switchUser; the result keeps
				// ILLEGAL_CLIENT_ID_SECRET.
				if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
					result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET
							.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH
									.getCode(),
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH
									.getText());
				}
			}
			// 3.如果验证成功，则处理最终逻辑
			un = unObject.toString();

			// 组织JWT的信息
			PartyUserPo user = InnerContextUtil.getByAccount(new LoginVo(un,
					null, null, null), true);

			tuser = user;
			grantType = "authorization_code";
			// An account that no longer resolves sets ILLEGAL_ACCOUNT_PASSWORD as the result
			// state, even though the thrown code is NO_COMPLETE. The preset state is what
			// accessToken's catch keeps.
			if (BeanUtils.isEmpty(user)) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
				throw new BaseException(
						StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE
								.getCode(),
						StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE
								.getText());
			}
			// 如果启用应返回uid，则会取用户的userId返回（当response-uid为true）
			if (tokenConfig.isResponseUid()) {
				token.setUid(user.getUserId());
			}
			// In this branch the context map is built only when user.context.default is true,
			// unlike the password branch, which builds it unconditionally.
			boolean needContext = AppUtil.getProperty(
					"user.context.default", Boolean.class, false);
			if (needContext) {
				// 处理上下文信息
				if (BeanUtils.isNotEmpty(user)) {
					String systemId = getRequest().getHeader("X-Authorization-systemid");
					result.addVariable("systemId", systemId);

					String mobile = user != null ? user.getMobile() : "";
					result.addVariable("mobile", mobile);
					String email = user != null ? user.getEmail() : "";
					result.addVariable("email", email);
					APIResult<Map<String, Object>> contextResult = new APIResult<Map<String, Object>>();
					InnerContextUtil.createContextData(user.getTenantId(),
							systemId, un, contextResult, un,
							mobile, email);
					if (!contextResult.isSuccess()) {
						throw new BaseException(contextResult.getState(),
								contextResult.getCause());
					}
					result.addVariable("context", contextResult.getData());
				}
			}
		} else if ("password_credentials".equalsIgnoreCase(gt)) {
			// 判断是否允许该种类型登录
			if (!tokenConfig.getAuthorizationPassword().isEnable()) {
				result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
				throw new BaseException(
						StateEnum.ILLEGAL_GRANT_TYPE.getCode(),
						StateEnum.ILLEGAL_GRANT_TYPE.getText());
			}
			cid = cidObject.toString();
			cs = csObject.toString();

			// 如果不做验证，直接使用刷新令牌绕过了身份信息
			// 如果需要进行凭证有效性验证
			// 1.首先验证凭证是否完整
			// 2.其次验证客户端凭证是否匹配，通过refresh_token获取
			if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
				if (StringUtil.isBlank(clientId)
						|| StringUtil.isBlank(clientSecret)) {
					result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET
							.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE
									.getCode(),
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE
									.getText());
				}

				if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
					result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET
							.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH
									.getCode(),
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH
									.getText());
				}
			}

			// 3.如果验证成功，则处理最终逻辑
			un = unObject.toString();
			// p is the password value stored at login. genTokenByPasswordCredentials takes it from
			// the user record, not from the request.
			p = pObject.toString();

			// 如果需要进行凭证有效性验证
			// 1.首先验证账号口令是否完整
			// 2.其次验证账号口令是否匹配，通过refresh_token获取
			if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
				// The request username and password are required only under complex validation.
				// Otherwise the stored identity is reused as is.
				if (StringUtil.isBlank(username) || StringUtil.isBlank(password)) {
					result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD
							.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION
									.getCode(),
							StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION
									.getText());
				}

				// 验证口令是否匹配
				if (!username.equals(un)
						|| !EncryptUtil.encryptSha256(password).equals(p)) {
					// The submitted password is hashed with EncryptUtil.encryptSha256 and compared
					// with the stored value. The check passes only when the user record holds that
					// same SHA-256 form; a different username also fails.
					result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD
							.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_ACCOUNT_INFORMATION_NOT_MATCH
									.getCode(),
							StateEnum.ILLEGAL_ACCOUNT_INFORMATION_NOT_MATCH
									.getText());
				}
			}

			// 组织JWT的信息
			PartyUserPo user = InnerContextUtil.getByAccount(new LoginVo(un,
					null, null, null), true);
			tuser = user;
			grantType = "password_credentials";
			if (BeanUtils.isEmpty(user)) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
				throw new BaseException(
						StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION
								.getCode(),
						StateEnum.ILLEGAL_ACCOUNT_INCOMPLETE_INFORMATION
								.getText());
			}
			// 如果启用应返回uid，则会取用户的userId返回（当response-uid为true）
			if (tokenConfig.isResponseUid()) {
				token.setUid(user.getUserId());
			}
			// Context data is built here regardless of user.context.default. A refreshed password
			// token therefore returns systemId, mobile, email and context even when the original
			// login, with that property false, did not.
			if (BeanUtils.isNotEmpty(user)) {
				String systemId = getRequest().getHeader("X-Authorization-systemid");
				result.addVariable("systemId", systemId);

				String mobile = user != null ? user.getMobile() : "";
				result.addVariable("mobile", mobile);
				String email = user != null ? user.getEmail() : "";
				result.addVariable("email", email);
				APIResult<Map<String, Object>> contextResult = new APIResult<Map<String, Object>>();
				InnerContextUtil.createContextData(user.getTenantId(),
						systemId, un, contextResult, un, mobile,
						email);
				if (!contextResult.isSuccess()) {
					throw new BaseException(contextResult.getState(),
							contextResult.getCause());
				}
				result.addVariable("context", contextResult.getData());
			}
		} 
		else if ("client_credentials".equalsIgnoreCase(gt)) {
			// 判断是否允许该种类型登录
			if (!tokenConfig.getAuthorizationClient().isEnable()) {
				result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
				throw new BaseException(
						StateEnum.ILLEGAL_GRANT_TYPE.getCode(),
						StateEnum.ILLEGAL_GRANT_TYPE.getText());
			}

			cid = cidObject.toString();
			cs = csObject.toString();
			// Client tokens carry no user, so only the client pair is checked and later copied.
			grantType = "client_credentials";

			// 如果不做验证，直接使用刷新令牌绕过了身份信息
			// 如果需要进行凭证有效性验证
			// 1.首先验证凭证是否完整
			// 2.其次验证客户端凭证是否匹配，通过refresh_token获取
			if (isValidComplex && tokenConfig.isRefreshTokenValidComplex()) {
				if (StringUtil.isBlank(clientId)
						|| StringUtil.isBlank(clientSecret)) {
					result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(),
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
				}
				if (!clientId.equals(cid) || !clientSecret.equals(cs)) {
					result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
					throw new BaseException(
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(),
							StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
				}
			}
		}
		else {
			// A stored grant type outside the three known ones cannot be refreshed.
			result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
			throw new BaseException(
					StateEnum.ILLEGAL_GRANT_TYPE.getCode(),
					StateEnum.ILLEGAL_GRANT_TYPE.getText());
		}

		// 生成最终JWT
		String jti = UniqueIdUtil.getId();
		// The new JWT is built from stored identity only: cid and tuser come from the hash or from
		// a lookup by the stored account, not from request values.
		token.setAccess_token(createToken(new ContextDTO(jti, grantType,
				cid, tuser)));
		token.setExpires_in(tokenConfig.getExpires());

		// 如果TOKEN有刷新周期，则重新生成新的刷新token
		if (tokenConfig.isRefreshCycle()) {
			// With the refresh cycle off, no new refresh token is issued. Because the old refresh
			// hash is deleted below, the refresh token just used cannot be used again. The new
			// access hash then has no refresh.token and no "0" marker, so once it expires verify
			// reports ILLEGAL_TOKEN rather than EXPIRED_TOKEN.
			token.setRefresh_token(uuid());
			token.setRemind_in(tokenConfig.getRemind());
		}

		// 旧的access_token节点
		String atkey = appConfig.getRedisKey("access.token", atObject.toString());

		// 在缓存中删除旧的access、refresh节点，重新生成令牌
		RedisUtil.redisTemplate.delete(atkey);
		// The old access hash and refresh hash are removed before the new ones are written, so the
		// previous access token fails verify at once. Its "0" marker is left in place, so until
		// the marker lapses verify reports that old token as EXPIRED_TOKEN rather than
		// ILLEGAL_TOKEN.
		RedisUtil.redisTemplate.delete(rtkey);
		
		// 缓存access_token
		String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
		atkey = appConfig.getRedisKey("access.token", redisToken);
		// grant.type is written as the stored gt, keeping its original casing, while the JWT above
		// uses the canonical grantType.
		RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", gt);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);

		// 如果参数决定，重新生成新的刷新令牌
		if (tokenConfig.isRefreshCycle()) {
			// Only under the refresh cycle does the new access hash get a refresh.token field, a
			// marker, and a fresh refresh hash keyed by the new refresh token.
			RedisUtil.redisTemplate.opsForHash().put(atkey,
					"refresh.token", token.getRefresh_token());

			String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
			RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
			// 设置过期时间
			RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

			// 缓存refresh_token
			rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
			RedisUtil.redisTemplate.opsForHash().put(rtkey,  "grant.type", gt);
			RedisUtil.redisTemplate.opsForHash().put(rtkey,  "access.token", redisToken);
			RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
		}

		// Per-grant identity fields go into the new access hash, and into the new refresh hash
		// only when one was created. The password field is carried forward so that a later refresh
		// can recheck it.
		if ("authorization_code".equalsIgnoreCase(gt)) {
			RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", cid);
			RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", cs);
			RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", un);

			if (tokenConfig.isRefreshCycle()) {
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", cid);
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", cs);
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", un);
			}
		} else if ("password_credentials".equalsIgnoreCase(gt)) {
			RedisUtil.redisTemplate.opsForHash().put(atkey,  "user.name", un);
			RedisUtil.redisTemplate.opsForHash().put(atkey, "password", p);
			RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", cid);
			RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", cs);

			if (tokenConfig.isRefreshCycle()) {
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "user.name", un);
				RedisUtil.redisTemplate.opsForHash().put(rtkey,  "password", p);
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", cid);
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", cs);
			}
		} else if ("client_credentials".equalsIgnoreCase(gt)) {
			RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", cid);
			RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", cs);

			if (tokenConfig.isRefreshCycle()) {
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.id", cid);
				RedisUtil.redisTemplate.opsForHash().put(rtkey, "client.secret", cs);
			}
		}
		// 设置过期时间
		RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

		// The new refresh hash gets a full getRemind lifetime, so each refresh under the cycle
		// extends how long the session can be renewed.
		if (tokenConfig.isRefreshCycle()) {
			RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);
		}

		// This re-evaluates single login on every refresh. When multi-terminal login is on, a
		// refresh sent with a tag different from the last recorded one also goes through
		// cleanAndCacheKeys.
		if ("authorization_code".equalsIgnoreCase(gt)) {
			// 缓存key，用来管理缓存
			String key = appConfig.getRedisKey("key", un);
			// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
			if (tokenConfig.getAuthorizationCode().isSingle() || singleEndedLogin(un, singleTag)) {
				cleanAndCacheKeys(key, atkey, rtkey);
			} else {
				cacheKeys(key, atkey, rtkey);
			}
		} else if ("password_credentials".equalsIgnoreCase(gt)) {
			// 缓存key，用来管理缓存
			String key = appConfig.getRedisKey("key", un);
			// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
			if (tokenConfig.getAuthorizationPassword().isSingle() || singleEndedLogin(un, singleTag)) {
				cleanAndCacheKeys(key, atkey, rtkey);
			} else {
				cacheKeys(key, atkey, rtkey);
			}
		} else if ("client_credentials".equalsIgnoreCase(gt)) {
			// 缓存key，用来管理缓存
			String key = appConfig.getRedisKey("key", cid);
			// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
			if (tokenConfig.getAuthorizationClient().isSingle() || singleEndedLogin(cid, singleTag)) {
				cleanAndCacheKeys(key, atkey, rtkey);
			} else {
				cacheKeys(key, atkey, rtkey);
			}
		}
		
		// The terminal tag is recorded under the same identity that keys the registry above: the
		// client id for client grants and the username otherwise.
		tagSavedToRedis("client_credentials".equalsIgnoreCase(gt) ? cid : un, singleTag);
	}
	
	// 通过授权码的方式来生成令牌
	private void genTokenByAuthorizationCode(String clientId,
			String clientSecret, String authorizeCode,
			APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
		// 如果授权方式没启用，抛出非法类型异常
		if (!tokenConfig.getAuthorizationCode().isEnable()) {
			// Exchanges a one-time authorize code for a token. The code hash names the client and
			// user, the client id must match, scope and grant checks run, and the code is deleted
			// once the token data is ready. The response also carries a fresh "code" value that is
			// stored as check.code.
			result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
			throw new BaseException(
					StateEnum.ILLEGAL_GRANT_TYPE.getCode(),
					StateEnum.ILLEGAL_GRANT_TYPE.getText());
		}

		// 判断验证码、客户端、客户端密码是否存在？
		if (StringUtil.isBlank(authorizeCode)
				|| StringUtil.isBlank(clientId)
				|| StringUtil.isBlank(clientSecret)) {
			// All three inputs are required. A missing code alone still sets
			// ILLEGAL_CLIENT_ID_SECRET.
			result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			throw new BaseException(
					StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(),
					StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
		}

		// 判断验证码是否过期、客户端信息是否匹配？
		String ackey = appConfig.getRedisKey("authorize.code", authorizeCode);
		// A code hash that is missing, because it expired or was already used, is logged at warn
		// level with the code and key before the request fails.
		if (!RedisUtil.redisTemplate.hasKey(ackey)) {
			if (logger.isWarnEnabled()) {
				logger.warn("mode={}, authorizeCode={}, ackey={}",
						"authorize.code", authorizeCode, ackey);
			}
			result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
			throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
		}

		Object cidObject = RedisUtil.redisTemplate.opsForHash().get(ackey, "client.id");
		Object unObject = RedisUtil.redisTemplate.opsForHash().get(ackey, "user.name");

		if (BeanUtils.isEmpty(cidObject) || BeanUtils.isEmpty(unObject)) {
			result.setState(StateEnum.ILLEGAL_LOGIN_STATE.getCode());
			throw new BaseException(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), StateEnum.ILLEGAL_LOGIN_STATE.getText());
		}

		// The code hash is read only for client.id and user.name. The secret is checked only
		// through the supertype's validateScope and validateGrantType calls below.
		String cid = cidObject.toString();

		// client_id不匹配
		if (!cid.equals(clientId)) {
			result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getText());
		}

		// 验证scope信息
		validateScope(clientId, clientSecret, Scope.SSO.getValue());

		// 验证grant-type信息
		validateGrantType(clientId, clientSecret, GrantType.CODE.getValue());

		// 全部验证通过，则处理授权码的有效生命周期
		token.setExpires_in(tokenConfig.getExpires());
		// Expiry fields come from config, the same as in the other generators.
		token.setRefresh_token(uuid());
		token.setRemind_in(tokenConfig.getRemind());

		// 生成code
		String code = uuid();
		// This is a new uuid, distinct from the authorize code. It is returned in the result and
		// written as check.code on the access hash.
		result.addVariable("code", code);

		// 组织JWT的信息
		String un = unObject.toString();
		// If the account does not resolve, the token is still issued with no user in its context,
		// and the uid and context data are skipped.
		PartyUserPo user = InnerContextUtil.getByAccount(new LoginVo(un, null, null, null), true);
		String jti = UniqueIdUtil.getId();
		// 为令牌设置相关信息
		token.setAccess_token(createToken(new ContextDTO(jti, "authorization_code", clientId, user)));

		// 如果启用应返回uid，则会取用户的userId返回（当response-uid为true）
		if (BeanUtils.isNotEmpty(user) && tokenConfig.isResponseUid()) {
			token.setUid(user.getUserId());
		}

		boolean needContext = AppUtil.getProperty("user.context.default", Boolean.class, false);
		// Same user.context.default switch as elsewhere. A context failure throws before the
		// authorize code is deleted, so the same code can be presented again until it expires.
		if (needContext) {
			// 处理上下文信息
			if (BeanUtils.isNotEmpty(user)) {
				String systemId = getRequest().getHeader("X-Authorization-systemid");
				result.addVariable("systemId", systemId);

				String mobile = user != null ? user.getMobile() : "";
				result.addVariable("mobile", mobile);
				String email = user != null ? user.getEmail() : "";
				result.addVariable("email", email);
				APIResult<Map<String, Object>> contextResult = new APIResult<Map<String, Object>>();
				InnerContextUtil.createContextData(user.getTenantId(), systemId, un, contextResult, un, mobile, email);
				if (!contextResult.isSuccess()) {
					throw new BaseException(contextResult.getState(), contextResult.getCause());
				}
				result.addVariable("context", contextResult.getData());
			}
		}

		// 删除已使用的授权码
		RedisUtil.redisTemplate.delete(ackey);

		// 缓存access_token
		String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
		// The authorize code was deleted just above, before any token data is stored, so a code is
		// accepted at most once even if a later Redis write fails.
		String atkey = appConfig.getRedisKey("access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", "authorization_code");
		RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", un);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
		// check.code is written only on this grant's access hash; no method in this file reads it
		// back.
		RedisUtil.redisTemplate.opsForHash().put(atkey, "check.code", code);
		// 设置过期时间
		RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

		// 缓存jatkey
		String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
		RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
		RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// 缓存refresh_token
		String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "grant.type", "authorization_code");
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "user.name", un);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
		// 设置过期时间
		RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// 缓存key，用来管理缓存
		String key = appConfig.getRedisKey("key", un);
		// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
		if (tokenConfig.getAuthorizationCode().isSingle() || singleEndedLogin(un, singleTag)) {
			// Registered under the username, so with isSingle on, a new code exchange goes through
			// cleanAndCacheKeys for that user's key.
			cleanAndCacheKeys(key, atkey, rtkey);
		} else {
			cacheKeys(key, atkey, rtkey);
		}
		
		tagSavedToRedis(un, singleTag);
	}
	
	// 通过客户端方式来生成令牌
	private void genTokenByClientCredentials(String clientId, String clientSecret, APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
		// 如果客户端授权方式没启用，抛出非法类型异常
		if (!tokenConfig.getAuthorizationClient().isEnable()) {
			// Issues a token that identifies only a client. After scope and grant checks on the
			// pair, it writes an access hash, a marker and a refresh hash with no user fields, and
			// registers them under the client id.
			result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
			throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
		}

		// 判断客户端、客户端密码是否存在？
		if (StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
			// Throws ILLEGAL_CLIENT_ID_SECRET_EMPTY where the other generators throw NO_COMPLETE;
			// the result state is ILLEGAL_CLIENT_ID_SECRET either way.
			result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			throw new BaseException(StateEnum.ILLEGAL_CLIENT_ID_SECRET_EMPTY.getCode(), StateEnum.ILLEGAL_CLIENT_ID_SECRET_EMPTY.getText());
		}
		
		// 验证scope信息
		validateScope(clientId, clientSecret, Scope.SSO.getValue());

		// 验证grant-type信息
		validateGrantType(clientId, clientSecret, GrantType.CLIENT.getValue());

		// 生成token，及组织相关JWT的信息
		String jti = UniqueIdUtil.getId();
		// 为令牌设置相关信息
		token.setAccess_token(createToken(new ContextDTO(jti, "client_credentials", clientId, null)));
		// The token just built passes a null user to ContextDTO, so the JWT describes only the
		// client.
		token.setExpires_in(tokenConfig.getExpires());
		token.setRefresh_token(uuid());
		token.setRemind_in(tokenConfig.getRemind());

		// 缓存access_token
		String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
		String atkey = appConfig.getRedisKey("access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(atkey,  "grant.type", "client_credentials");
		RedisUtil.redisTemplate.opsForHash().put(atkey,  "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(atkey,  "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(atkey,  "refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
		// 设置过期时间
		RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

		// 缓存jatkey
		String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
		RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
		RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// 缓存refresh_token
		String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "grant.type", "client_credentials");
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "refresh.token", token.getRefresh_token());
		// 设置过期时间
		RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// 缓存key，用来管理缓存
		String key = appConfig.getRedisKey("key", clientId);

		// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
		if (tokenConfig.getAuthorizationClient().isSingle() || singleEndedLogin(clientId, singleTag)) {
			// The registry key is the client id, so with isSingle on for client grants, a new
			// login by the same client goes through cleanAndCacheKeys for that client's key.
			cleanAndCacheKeys(key, atkey, rtkey);
		} else {
			cacheKeys(key, atkey, rtkey);
		}
		
		tagSavedToRedis(clientId, singleTag);
	}

	// 密码授权模式
	private void genTokenByPasswordCredentials(String clientId,
			String clientSecret, String username, String password,
			APIResult<TokenEntity> result, TokenEntity token, String singleTag) {
		// 如果密码授权方式没启用，抛出非法类型异常
		if (!tokenConfig.getAuthorizationPassword().isEnable()) {
			// Checks that the grant is enabled and that the client pair and account inputs are
			// present, runs scope and grant checks, then lets login0 authenticate the account
			// before any token is built. Anything login0 throws reaches accessToken's catch chain
			// with the state still SUCCESS, so the exception type alone picks the state.
			result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
			throw new BaseException(
					StateEnum.ILLEGAL_GRANT_TYPE.getCode(),
					StateEnum.ILLEGAL_GRANT_TYPE.getText());
		}
		// 判断客户端、客户端密码是否存在？
		if (StringUtil.isBlank(clientId) || StringUtil.isBlank(clientSecret)) {
			result.setState(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode());
			throw new BaseException(
					StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getCode(),
					StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_COMPLETE.getText());
		}

		// 判断账号、口令是否存在？
		if (StringUtil.isBlank(username) || StringUtil.isBlank(password)) {
			// A missing account or password sets ILLEGAL_ACCOUNT_PASSWORD, the same state a wrong
			// password maps to in accessToken.
			result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
			throw new BaseException(
					StateEnum.ILLEGAL_ACCOUNT_OR_PASSWORD_EMPTY.getCode(),
					StateEnum.ILLEGAL_ACCOUNT_OR_PASSWORD_EMPTY.getText());
		}

		// 验证scope信息
		validateScope(clientId, clientSecret, Scope.SSO.getValue());

		// 验证grant-type信息
		validateGrantType(clientId, clientSecret,
				GrantType.PASSWORD.getValue());

		// 验证账号密码
		PartyUserPo user = login0(new LoginVo(username, password, null, null));
		// 生成JWT，及组织相关JWT的信息
		String jti = UniqueIdUtil.getId();
		// 为令牌设置相关信息
		token.setAccess_token(createToken(new ContextDTO(jti,
				"password_credentials", clientId, user)));
		token.setExpires_in(tokenConfig.getExpires());
		token.setRefresh_token(uuid());
		token.setRemind_in(tokenConfig.getRemind());
		// 如果启用应返回uid，则会取用户的userId返回（当response-uid为true）
		if (tokenConfig.isResponseUid()) {
			token.setUid(user.getUserId());
		}
		boolean needContext = AppUtil.getProperty(
				"user.context.default", Boolean.class, false);
		// Same property switch as the code grant. The submitted username serves as the account for
		// the context data, with the tenant taken from the user record.
		if (needContext) {
			// 处理上下文信息
			if (BeanUtils.isNotEmpty(user)) {
				String systemId = getRequest().getHeader("X-Authorization-systemid");
				result.addVariable("systemId", systemId);

				String mobile = user != null ? user.getMobile() : "";
				result.addVariable("mobile", mobile);
				String email = user != null ? user.getEmail() : "";
				result.addVariable("email", email);
				APIResult<Map<String, Object>> contextResult = new APIResult<Map<String, Object>>();
				InnerContextUtil.createContextData(user.getTenantId(),
						systemId, username, contextResult, username, mobile,
						email);
				if (!contextResult.isSuccess()) {
					throw new BaseException(contextResult.getState(),
							contextResult.getCause());
				}
				result.addVariable("context", contextResult.getData());
			}
		}

		// 缓存access_token
		String redisToken = TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwt(), token.getAccess_token(), jti);
		String atkey = appConfig.getRedisKey("access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "grant.type", "password_credentials");
		RedisUtil.redisTemplate.opsForHash().put(atkey, "user.name", username);
		// Stores the password value from the user record, not the submitted text.
		// genTokenByRefreshToken later compares the SHA-256 of a resubmitted password against this
		// value.
		RedisUtil.redisTemplate.opsForHash().put(atkey, "password", user.getPassword());
		RedisUtil.redisTemplate.opsForHash().put(atkey, "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(atkey, "refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(atkey, "access.token", redisToken);
		// 设置过期时间
		RedisUtil.redisTemplate.expire(atkey, tokenConfig.getExpires(), TimeUnit.SECONDS);

		// 缓存jatkey
		String jatkey = appConfig.getRedisKey("access.token", redisToken, "0");
		RedisUtil.redisTemplate.opsForValue().set(jatkey, "0");
		RedisUtil.redisTemplate.expire(jatkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// 缓存refresh_token
		String rtkey = appConfig.getRedisKey("refresh.token", token.getRefresh_token());
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "grant.type", "password_credentials");
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "user.name", username);
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "password", user.getPassword());
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "client.id", clientId);
		RedisUtil.redisTemplate.opsForHash().put(rtkey,  "client.secret", clientSecret);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "access.token", redisToken);
		RedisUtil.redisTemplate.opsForHash().put(rtkey, "refresh.token", token.getRefresh_token());
		// 设置过期时间
		RedisUtil.redisTemplate.expire(rtkey, tokenConfig.getRemind(), TimeUnit.SECONDS);

		// 缓存key，用来管理缓存
		String key = appConfig.getRedisKey("key", username);
		// 单点登录或切换终端登录时清理旧令牌，否则只追加缓存
		if (tokenConfig.getAuthorizationPassword().isSingle() || singleEndedLogin(username, singleTag)) {
			cleanAndCacheKeys(key, atkey, rtkey);
		} else {
			cacheKeys(key, atkey, rtkey);
		}
		
		// Saved after the registry step, for the same reason as in the other generators.
		tagSavedToRedis(username, singleTag);
	}
	
	/**
	 * 校验令牌
	 */
	@ApiOperation(value = "校验令牌", notes = "传入令牌")
	@Override
	public APIResult<String> verify(
			@ApiParam(name = "access_token", value = "访问令牌", required = true) @RequestParam(name = "access_token", required = true) String accessToken) {
		// Resolves a token to its owner. User grants yield the username, plus mobile, email and
		// clientId variables, after an employee status check; client grants yield the client id.
		// Unlike the four-argument version, it does no tenant switching and builds no context.
		if (logger.isDebugEnabled()) {
			logger.debug("verify access_token");
		}
		APIResult<String> result = new APIResult<String>();
		try {
			// 处理TOKEN，如果配置为JWT则返回非JWT的accessToken
			accessToken = toRedisToken(accessToken);
			String atkey = appConfig.getRedisKey("access.token", accessToken);
			// jatkey is the "0" marker that outlives the access hash. Checking it after the hash
			// is missing lets verify tell an expired token from one that was never issued.
			String jatkey = appConfig.getRedisKey("access.token", accessToken, "0");
			if (logger.isDebugEnabled()) {
				logger.debug("verify accessToken, atkey has {}, jatkey has {}.", RedisUtil.redisTemplate.hasKey(atkey), RedisUtil.redisTemplate.hasKey(jatkey));
			}

			// 如果没有此有效的访问令牌，返回非法令牌，如果有，则处理有效期失效时逻辑
			if (!RedisUtil.redisTemplate.hasKey(atkey)) {
				if (RedisUtil.redisTemplate.hasKey(jatkey)) {
					result.setState(StateEnum.EXPIRED_TOKEN.getCode());
					throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
				} else if (RedisUtil.redisTemplate.hasKey(appConfig.getRedisKey("login.temporary", accessToken))) {
					result.setState(StateEnum.ILLEGAL_LIMIT_STATE.getCode());
					return result;
				} else {
					result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
					throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
				}
			}

			// 如果有此访问令牌，则验证是否有效，即其是否在有效期内，并存在
			Object gtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "grant.type");
			// For client tokens user.name is absent, and only client.id is used below.
			Object unObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "user.name");
			Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");

			// 如果是授权码或密码方式的登录，获取username即可
			String gt = gtObject.toString();
			// Exposed as a variable so callers can tell user tokens from client tokens.
			result.addVariable("grant.type", gt);
			if ("authorization_code".equalsIgnoreCase(gt)
					|| "password_credentials".equalsIgnoreCase(gt)) {
				String un = unObject.toString();
				result.setData(un);
				result.addVariable("clientId", cidObject);

				// 获取手机和邮箱
				DefaultPartyUserPo defaultPartyUserPo = defaultPartyUserRepository.getByAccount4Cache(un);
				// A missing user record gives empty mobile and email and skips the status checks,
				// so the token still verifies.
				result.addVariable("mobile",defaultPartyUserPo != null ? defaultPartyUserPo.getMobile(): "");
				result.addVariable("email",defaultPartyUserPo != null ? defaultPartyUserPo.getEmail(): "");
				// 验证帐号状态
				if (defaultPartyUserPo != null) {
					// Status values are compared ignoring case; DISABLED raises
					// ExpiredAccountException and DELETED raises UnknownAccountException. The
					// catch below sets ILLEGAL_TOKEN for any exception thrown with the state still
					// SUCCESS, so these types change only the recorded cause.
					PartyEmployeePo partyEmployeePo = partyEmployeeRepository.get(defaultPartyUserPo.getId());
					String status = partyEmployeePo.getStatus();
					if (UserStatus.INACTIVE.getValue().equalsIgnoreCase(status)) {
						throw new InactiveException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.inactive"));
					}
					if (UserStatus.LOCKED.getValue().equalsIgnoreCase(status)) {
						throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
					}
					if (UserStatus.EXPIRED.getValue().equalsIgnoreCase(status)) {
						throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.expired"));
					}
					if (UserStatus.DISABLED.getValue().equalsIgnoreCase(status)) {
						throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.disabled"));
					}
					if (UserStatus.DELETED.getValue().equalsIgnoreCase(status)) {
						throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.deleted"));
					}
				}
			} else {
				// 否则为客户端方式的令牌，则获取其中的client_id即可
				if ("client_credentials".equalsIgnoreCase(gt)) {
					// Client tokens report the client id both as data and as the clientId
					// variable.
					String cid = cidObject.toString();
					result.setData(cid);
					result.addVariable("clientId", cidObject);
				} else {
					result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
					throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
				}
			}
		} catch (Exception e) {
			// Every failure ends as ILLEGAL_TOKEN unless a more specific state, such as
			// EXPIRED_TOKEN, was set before the throw.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		return result;
	}
	
	/**
	 * 校验令牌
	 */
	@ApiOperation(value = "校验令牌", notes = "传入令牌")
	@Override
	public APIResult<String> verify(
			@ApiParam(name = "access_token", value = "访问令牌", required = true) @RequestParam(name = "access_token", required = true) String accessToken,
			@ApiParam(name = "needContext", value = "是否返回上下文", required = false) @RequestParam(name = "needContext", required = false, defaultValue = "false") boolean needContext,
			@ApiParam(name = "lightContext", value = "是否精简后再返回上下文", required = false) @RequestParam(name = "lightContext", required = false, defaultValue = "false") boolean lightContext,
			@ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId
			) {
		// Performs the same lookup and status checks as the one-argument verify, with three
		// additions. The systemId header is echoed for every grant, and the status lookup runs
		// against the tenant named by the header when multi-tenancy is on. Context data can also
		// be built and either returned or written to Redis for direct reads.
		if (logger.isDebugEnabled()) {
			logger.debug("verify access_token");
		}
		APIResult<String> result = new APIResult<String>();
		try {
			// 处理TOKEN，如果配置为JWT则返回非JWT的accessToken
			accessToken = toRedisToken(accessToken);
			String atkey = appConfig.getRedisKey("access.token", accessToken);
			String jatkey = appConfig.getRedisKey("access.token", accessToken, "0");
			if (logger.isDebugEnabled()) {
				logger.debug("verify accessToken, atkey has {}, jatkey has {}.", RedisUtil.redisTemplate.hasKey(atkey), RedisUtil.redisTemplate.hasKey(jatkey));
			}

			// 如果没有此有效的访问令牌，返回非法令牌，如果有，则处理有效期失效时逻辑
			if (!RedisUtil.redisTemplate.hasKey(atkey)) {
				if (RedisUtil.redisTemplate.hasKey(jatkey)) {
					result.setState(StateEnum.EXPIRED_TOKEN.getCode());
					throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
				} else if (RedisUtil.redisTemplate.hasKey(appConfig.getRedisKey("login.temporary", accessToken))) {
					result.setState(StateEnum.ILLEGAL_LIMIT_STATE.getCode());
					return result;
				} else {
					result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
					throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
				}
			}

			// 如果有此访问令牌，则验证是否有效，即其是否在有效期内，并存在
			Object gtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "grant.type");
			Object unObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "user.name");
			Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");

			// 如果是授权码或密码方式的登录，获取username即可
			String gt = gtObject.toString();
			result.addVariable("grant.type", gt);
			
			String systemId = getRequest().getHeader("X-Authorization-systemid");
			result.addVariable("systemId", systemId);
			
			if ("authorization_code".equalsIgnoreCase(gt)
					|| "password_credentials".equalsIgnoreCase(gt)) {
				String un = unObject.toString();
				String mobile = "";
				String email = "";
				result.setData(un);
				result.addVariable("clientId", cidObject);
				
				try {
					// 多租户策略
					if (TenantUtil.isTenantEnabled()) {
						// The forced tenant and data-source alias cover only the user and employee
						// lookups. The finally block restores the tenant's own alias and clears
						// the forced tenant even when a status check throws.
						TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
						String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
						// A blank alias leaves the current data source in place.
						if (StringUtil.isNotBlank(dsAlias)) {
							DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
						}
					}
					
					// 获取手机和邮箱
					DefaultPartyUserPo defaultPartyUserPo = defaultPartyUserRepository.getByAccount4Cache(un);
					mobile = defaultPartyUserPo != null ? defaultPartyUserPo.getMobile(): "";
					result.addVariable("mobile",mobile);
					email = defaultPartyUserPo != null ? defaultPartyUserPo.getEmail(): "";
					result.addVariable("email",email);
					// 验证帐号状态
					if (defaultPartyUserPo != null) {
						PartyEmployeePo partyEmployeePo = partyEmployeeRepository.get(defaultPartyUserPo.getId());
						String status = partyEmployeePo.getStatus();
						if (UserStatus.INACTIVE.getValue().equalsIgnoreCase(status)) {
							throw new InactiveException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.inactive"));
						}
						if (UserStatus.LOCKED.getValue().equalsIgnoreCase(status)) {
							throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
						}
						if (UserStatus.EXPIRED.getValue().equalsIgnoreCase(status)) {
							throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.expired"));
						}
						if (UserStatus.DISABLED.getValue().equalsIgnoreCase(status)) {
							throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.disabled"));
						}
						if (UserStatus.DELETED.getValue().equalsIgnoreCase(status)) {
							throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.deleted"));
						}
					}
				} catch (Exception e) {
					// Rethrows unchanged; the block exists for its finally.
					throw e;
				} finally {
					// 还原数据源并清理强制租户
					if (TenantUtil.isTenantEnabled()) {
						DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
						TenantContext.clearForceTenantObject();
					}
				}
				// A true lightContext skips context entirely here, the same as a false
				// needContext. The tenantId used is the header value, not the user's own tenant as
				// in the generators.
				if (needContext && !lightContext) {
					// 处理上下文信息
					APIResult<Map<String, Object>> contextResult = new APIResult<Map<String, Object>>();
					InnerContextUtil.createContextData(tenantId,systemId,un,contextResult,un,mobile,email);
					if (!contextResult.isSuccess()) {
						throw new BaseException(contextResult.getState(),
								contextResult.getCause());
					}					
					Map<String, Object> conextMap = contextResult.getData();
					// 如果是直连模式
					if (tokenConfig.isDirect()) {
						// The key is built directly, not through appConfig.getRedisKey, as
						// account, tenant and ".context": account u1 in tenant t1 gives
						// "u1.t1.context". It expires after getDirectMinutes minutes and is
						// rewritten on each verify that asks for context.
						String key = StringUtil.build(un, ".", tenantId, ".context");
						// 如果是压缩模式
						if (tokenConfig.isDirectGzip()) {
							// 开启压缩模式  
							byte[] bits = ZipUtil.gzip(JacksonUtil.toJsonString(conextMap), "UTF-8");  
							// Gzip mode stores the UTF-8 JSON as compressed bytes, so readers of
							// the key must gunzip before parsing. Plain mode stores the JSON
							// string.
							RedisUtil.redisTemplate.opsForValue().set(key, bits ,tokenConfig.getDirectMinutes(), TimeUnit.MINUTES);
						} 
						// 普通模式
						else {
							// 写入
							RedisUtil.redisTemplate.opsForValue().set(key, JacksonUtil.toJsonString(conextMap),tokenConfig.getDirectMinutes(), TimeUnit.MINUTES);
						}
					} 
					// 如果是非直连模式，则将上下文信息放置到result中返回
					else {
						// Without direct mode, the map travels back in the result as the "context"
						// variable.
						result.addVariable("context", conextMap);
					}
				}
			} else {
				// 否则为客户端方式的令牌，则获取其中的client_id即可
				if ("client_credentials".equalsIgnoreCase(gt)) {
					String cid = cidObject.toString();
					result.setData(cid);
					result.addVariable("clientId", cidObject);
				} else {
					result.setState(StateEnum.ILLEGAL_GRANT_TYPE.getCode());
					throw new BaseException(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), StateEnum.ILLEGAL_GRANT_TYPE.getText());
				}
			}
		} catch (Exception e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("access token failed:", e);
		}
		return result;
	}

	@ApiOperation(value = "获取令牌列表", notes = "传入令牌参数")
	public APIResult<APIPageList<TokenVo>> query(
			@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@ApiParam(name = "request", value = "令牌参数(json格式)", required = true) @RequestBody(required = true) APIRequest request
			) {
		// Admin-only listing of refresh tokens with their access tokens. The token may arrive
		// under either header spelling, and the underscore form wins when it is non-blank.
		APIResult<APIPageList<TokenVo>> result = new APIResult<APIPageList<TokenVo>>();
		try {
			if (StringUtil.isBlank(accessToken)) {
				accessToken = accessTokenNomal;
			}
			
			// Uses the one-argument verify, so no tenant switch applies here.
			APIResult<String> tokenResult = verify(accessToken);
			if (!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
				return result;
			}
			
			// 只有管理员可以查看令牌列表
			if (!isSuper(tokenResult.getData())) {
				// isSuper looks up the verified data as an account. A client token therefore
				// passes only if an account named like the client id is a super user.
				throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_ADMIN.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_ADMIN.getText());
			}
			APIPageList<TokenVo> pageList = pageList(request);
			result.setData(pageList);
		} catch (Exception e) {
			// Any exception, including the non-admin one, overwrites the state with
			// ERROR_SYSTEM_AUTH. Unlike the token endpoints, this method does not report a
			// specific state from the throw.
			result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
			result.setMessage(StateEnum.ERROR_SYSTEM_AUTH.getText());
			if (null != e) {
				result.setCause(ExceptionUtil.analysisCause(e));
				logger.error(e.getMessage(), e);
			}
		}
		return result;
	}
	
	@ApiOperation(value = "令牌删除", notes = "传入令牌及类型")
	public APIResult<Void> remove(
			@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@ApiParam(name = "tokenParamVo", value = "令牌参数", required = true) @RequestBody(required = true) TokenParamVo tokenParamVo
			) {
		// Admin-only revocation by token list. The "token" type deletes access hashes and their
		// markers; "refresh" deletes each refresh hash along with the access hash and marker it
		// names. The caller's own access and refresh tokens are refused.
		APIResult<Void> result = new APIResult<Void>();
		try {
			if (StringUtil.isBlank(accessToken)) {
				accessToken = accessTokenNomal;
			}
			
			APIResult<String> tokenResult = verify(accessToken);
			if (!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(I18nUtil.getMessage(StringUtil.build("state.", tokenResult.getState())));
				return result;
			}
			// 只有管理员可以删除令牌
			if (!isSuper(tokenResult.getData())) {
				throw new BaseException(StateEnum.ILLEGAL_TOKEN_DELETE.getCode(), StateEnum.ILLEGAL_TOKEN_DELETE.getText());
			}
			// 处理TOKEN，如果配置为JWT则使用非JWT的accessToken
			accessToken = toRedisToken(accessToken);
			// Compared after conversion with toRedisToken, so the list is expected to hold
			// Redis-form tokens, as query returns them.
			if (tokenParamVo.getTokens().contains(accessToken)) {
				throw new BaseException(StateEnum.ILLEGAL_TOKEN_DELETE.getCode(), StateEnum.ILLEGAL_TOKEN_DELETE.getText());
			}
			String atkey = appConfig.getRedisKey("access.token", accessToken);
			Object accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "refresh.token");
			// The caller's own refresh token is protected too, by reading it from the caller's
			// access hash.
			if (null != accessTokenObject && tokenParamVo.getTokens().contains(accessTokenObject.toString())) {
				throw new BaseException(StateEnum.ILLEGAL_TOKEN_DELETE.getCode(), StateEnum.ILLEGAL_TOKEN_DELETE.getText());
			}
			
			// The "token" type leaves refresh hashes in place, so the refresh token of a revoked
			// access token can still obtain a new one. Because the marker is also removed, verify
			// reports the revoked token as ILLEGAL_TOKEN.
			if ("token".equals(tokenParamVo.getType())) {
				for (String token : tokenParamVo.getTokens()) {
					atkey = appConfig.getRedisKey("access.token", token);
					accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "refresh.token");
					String jatkey = appConfig.getRedisKey("access.token", token, "0");
					RedisUtil.redisTemplate.delete(atkey);
					RedisUtil.redisTemplate.delete(jatkey);
				}
			} else if ("refresh".equals(tokenParamVo.getType())) {
				for (String token : tokenParamVo.getTokens()) {
					String rtkey = appConfig.getRedisKey("refresh.token", token);
					accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(rtkey, "access.token");
					// 已过期的刷新令牌
					if (null == accessTokenObject) {
						// A refresh hash without access.token, for example one that has already
						// expired, is skipped, and its key is not deleted.
						continue;
					}
					// The access hash named by the refresh hash is removed with it, so revoking a
					// refresh token also ends its current access token.
					atkey = appConfig.getRedisKey("access.token", accessTokenObject.toString());
					String jatkey = appConfig.getRedisKey("access.token", accessTokenObject.toString(), "0");
					RedisUtil.redisTemplate.delete(atkey);
					RedisUtil.redisTemplate.delete(jatkey);
					RedisUtil.redisTemplate.delete(rtkey);
				}
			} else {
				// Any other type fails, and the offending value goes into the message.
				throw new BaseException(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getText(), tokenParamVo.getType()), tokenParamVo.getType());
			}
		} catch (Exception e) {
			result.setState(StateEnum.ERROR_SYSTEM_AUTH.getCode());
			result.setMessage(StateEnum.ERROR_SYSTEM_AUTH.getText());
			if (null != e) {
				result.setCause(ExceptionUtil.analysisCause(e));
				logger.error(e.getMessage(), e);
			}
		}
		return result;
	}

	// 是否超级管理员
	private boolean isSuper(String account) {
		// False for an unknown account as well as for a non-super one.
		PartyUserPo user = partyUserRepository.getByAccount(account);
		return BeanUtils.isNotEmpty(user) && user.isSuper();
	}

	// 分页处理
	private APIPageList<TokenVo> pageList(APIRequest request) {
		// Asks findByPrefix for up to Integer.MAX_VALUE keys under the refresh.token prefix and
		// pages them in memory. The cost grows with the total number of refresh tokens, not with
		// the page size.
		QueryFilter queryFilter = getQueryFilter(request);
		com.lc.ibps.components.cache.redis.RedisUtil redisUtil = com.lc.ibps.components.cache.redis.RedisUtil.Singleton.getInstance();

		// 获取所有的refresh.token节点信息
		Set<String> refreshTokenKeys = redisUtil.findByPrefix(Integer.MAX_VALUE, appConfig.getRedisKey("refresh.token"));
		// The filter is used only for its page.
		List<TokenVo> tokenList = list(redisUtil, queryFilter, refreshTokenKeys);
		
		// 处理分页信息
		return getAPIPageList(tokenList);
	}

	// 过滤得到列表数据
	private List<TokenVo> list(com.lc.ibps.components.cache.redis.RedisUtil redisUtil, QueryFilter queryFilter, Set<String> tokenKeys) {
		// Keys are paged in the iteration order of the given set. The page total counts every key
		// found, including non-hash keys skipped below, so a page can hold fewer entries than its
		// size.
		List<String> tokenKeyList = new ArrayList<String>(tokenKeys);
		Page page = queryFilter.getPage();
		PageList<TokenVo> tokenList = new PageList<TokenVo>();
		PageResult pageResult = new PageResult(page.getPageNo(),page.getPageSize(),tokenKeys.size());
		tokenList.setPageResult(pageResult);
		int start = page.getStartIndex();
		int keySize = tokenKeyList.size();
		// A start past the key count returns an empty page that still carries the page result.
		// With 25 keys, a start index of 20 and a page size of 10, the loop below visits indexes
		// 20 to 24 and returns at most five tokens.
		if (keySize < start) {
			return tokenList;
		}

		int pageSize = page.getPageSize();
		String key = null;
		TokenVo token = null;
		Calendar calendar = null;
		
		for (int i = start; (i < (start + pageSize)) && (i < keySize); i++) {
			key = tokenKeyList.get(i);
			if (logger.isDebugEnabled()) {
				logger.debug("key={}", key);
			}
			// A key that expired after the scan has type NONE and is skipped by the HASH check.
			DataType dataType = RedisUtil.redisTemplate.type(key);
			// 只处理HASH
			if (DataType.HASH.name().equals(dataType.name())) {
				Object grantTypeObject = RedisUtil.redisTemplate.opsForHash().get(key, "grant.type");
				Object usernameObject = RedisUtil.redisTemplate.opsForHash().get(key, "user.name");
				Object clientIdObject = RedisUtil.redisTemplate.opsForHash().get(key, "client.id");
				Object accessTokenObject = RedisUtil.redisTemplate.opsForHash().get(key, "access.token");
				Object refreshTokenObject = RedisUtil.redisTemplate.opsForHash().get(key, "refresh.token");
				token = new TokenVo();
				
				if (null != refreshTokenObject) {
					token.setRefreshToken(refreshTokenObject.toString());
				}
				// The TTL in seconds becomes an absolute date by adding it, in milliseconds, to
				// the current clock: a TTL of 3600 gives a date one hour from now.
				token.setRefreshTokenTtlSeconds(redisUtil.ttl(key));
				calendar = DateUtil.calendar(SystemClock.now() + token.getRefreshTokenTtlSeconds() * 1000L);
				token.setRefreshTokenTtlDate(calendar.getTime());
				
				// Compared case-sensitively here, unlike elsewhere. Anything other than exactly
				// "client_credentials" is listed as a user token, identified by username.
				if ("client_credentials".equals(grantTypeObject.toString())) {
					token.setIdentityType(ApiGrantType.CLIENT.getValue());
					token.setIdentity(clientIdObject.toString());
				} else {
					token.setIdentityType(ApiGrantType.USER.getValue());
					token.setIdentity(usernameObject.toString());
				}
				String atkey = appConfig.getRedisKey("access.token", accessTokenObject.toString());
				// The access side is filled only while its hash exists, so an entry whose access
				// token has expired lists the refresh token alone.
				if (RedisUtil.redisTemplate.hasKey(atkey)) {
					//当前有效
					token.setAccessToken(accessTokenObject.toString());
					token.setAccessTokenTtlSeconds(redisUtil.ttl(atkey));
					calendar = DateUtil.calendar(SystemClock.now() + token.getAccessTokenTtlSeconds() * 1000L);
					token.setAccessTokenTtlDate(calendar.getTime());
				}
				tokenList.add(token);
			}
		}

		return tokenList;
	}
	
	/**
	 * Accepts pc, default, app or system, ignoring case, and returns the tag as sent. Anything
	 * else sets ILLEGAL_SINGLE_TAG_TYPE and throws, and a blank or missing header becomes
	 * "default", so later callers always get a non-null tag.
	 */
	private String obtainSingleType(String singleTag,  APIResult<TokenEntity> result) {
		if (StringUtil.isNotBlank(singleTag)) {
			if (!singleTag.equalsIgnoreCase("pc")
					&& !singleTag.equalsIgnoreCase("default")
					&& !singleTag.equalsIgnoreCase("app")
					&& !"system".equalsIgnoreCase(singleTag)) {
				result.setState(StateEnum.ILLEGAL_SINGLE_TAG_TYPE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_SINGLE_TAG_TYPE.getCode(), StateEnum.ILLEGAL_SINGLE_TAG_TYPE.getText());
			}
		} else {
			singleTag = "default";
		}
		return singleTag;
	}
	
	/**
	 * Returns true only when multi-terminal login is on, the tag is not system, and a non-blank
	 * tag saved by the previous login differs from this one ignoring case. A previous "pc" with
	 * "app" now gives true, while "PC" then "pc" gives false. Once past the first two checks, any
	 * saved tag is deleted even when the answer is false, so tagSavedToRedis must follow to record
	 * the new one.
	 */
	private boolean singleEndedLogin(String key, String singleTag) {

		if (singleTag.equalsIgnoreCase("system")) {
			return false;
		}
		if (!multiTerminalLoginEnable) {
			return false;
		}
		boolean singleEndedLogin = false;
		String singleTypeRedisKey = appConfig.getRedisKey("single.type", key);
		// 存在以前的客户端登录标记，则判断是否是同一类型登录
		// 如果不是同一类型登录，则需要清理之前的token
		if (RedisUtil.redisTemplate.hasKey(singleTypeRedisKey)) {
			// Read through redisTemplateString, the template tagSavedToRedis writes with, so the
			// value comes back as the plain tag string.
			String singleTypeResult = RedisUtil.redisTemplateString.opsForValue().get(singleTypeRedisKey);
			if (StringUtil.isNotBlank(singleTypeResult)) {
				// 如果两次不相同，则是不同设备登录
				if (!singleTag.equalsIgnoreCase(singleTypeResult)) {
					singleEndedLogin = true;
				}
			}
			RedisUtil.redisTemplateString.delete(singleTypeRedisKey);
		}
		return singleEndedLogin;
	}
	/**
	 * Stores the tag under the same single.type key for getAcexpires seconds. System logins, a
	 * disabled multi-terminal setting and a blank key store nothing, so a system login neither
	 * triggers nor records a terminal switch.
	 */
	private void tagSavedToRedis(String key, String singleTag){
		if (singleTag.equalsIgnoreCase("system")) {
			return;
		}
		if (!multiTerminalLoginEnable || StringUtil.isBlank(key) || StringUtil.isBlank(singleTag)) {
			return;
		}
		RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("single.type", key), singleTag, tokenConfig.getAcexpires(), TimeUnit.SECONDS);
	}
	
}
