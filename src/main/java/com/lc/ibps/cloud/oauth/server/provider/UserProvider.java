/*
 * Serves the user side of the OAuth server: password, SMS-code, WeChat and third-party login,
 * captcha issue and check, logout, unlocking locked accounts, cache clearing, password checks, and
 * building per-user context maps. Most endpoints create an APIResult first, run their work in a
 * try, and in each catch set an error state only if the state is still success, so a state chosen
 * earlier in the try is kept. Every successful login path ends the same way: a random state string
 * is stored in Redis under 'login.state' mapped to the account, with the access-token lifetime,
 * and returned to the client. Protected endpoints take the token from either of two header
 * spellings and verify it through the lazily injected token service before doing anything else.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import cn.hutool.captcha.AbstractCaptcha;

import com.github.benmanes.caffeine.cache.Cache;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.org.constant.LockMode;
import com.lc.ibps.base.core.cache.LocalCaffeineCache;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.exception.TenantSchemaUncrateException;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.CaptchaVo;
import com.lc.ibps.cloud.oauth.entity.LoginThirdPartyVo;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.entity.LoginWechatVo;
import com.lc.ibps.cloud.oauth.exception.DisabledAccountException;
import com.lc.ibps.cloud.oauth.exception.ExcessiveAttemptsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredAccountException;
import com.lc.ibps.cloud.oauth.exception.ExpiredCaptchaException;
import com.lc.ibps.cloud.oauth.exception.ExpiredCredentialsException;
import com.lc.ibps.cloud.oauth.exception.InactiveException;
import com.lc.ibps.cloud.oauth.exception.IncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LengthCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;
import com.lc.ibps.cloud.oauth.exception.ManyIncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.NonCaptchaException;
import com.lc.ibps.cloud.oauth.exception.NonMatchCaptchaException;
import com.lc.ibps.cloud.oauth.exception.NonRequestIdException;
import com.lc.ibps.cloud.oauth.exception.UnknownAccountException;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.oauth.server.util.AliyunMessageUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.log.persistence.entity.LogPo;
import com.lc.ibps.common.utils.LogUtils;
import com.lc.ibps.components.httpclient.model.HttpStatus;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyAttrPo;
import com.lc.ibps.org.party.persistence.entity.PartyAttrValuePo;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyUserLimitPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;
import com.lc.ibps.org.party.repository.PartyAttrRepository;
import com.lc.ibps.org.party.repository.PartyAttrValueRepository;
import com.lc.ibps.org.spi.SpiUserService;
import com.lc.ibps.org.spi.SpiUserServiceUtil;
import com.lc.ibps.register.constants.RegDBConstants;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import me.zhyd.oauth.config.AuthConfig;
import me.zhyd.oauth.exception.AuthException;
import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.model.AuthUser;
import me.zhyd.oauth.request.AuthQqRequest;
import me.zhyd.oauth.request.AuthRequest;
import me.zhyd.oauth.request.AuthWeChatEnterpriseQrcodeRequest;
import me.zhyd.oauth.request.AuthWeChatOpenRequest;
import me.zhyd.oauth.request.IBPSAuthDingTalkRequest;
import me.zhyd.oauth.utils.AuthStateUtils;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring service implementing IUserService on top of BaseProvider; appConfig, userConfig,
 * tokenConfig, logger, the party repositories and helpers such as uuid(), login0(), cacheKeys()
 * and cleanCacheKeys() are not declared here and come from its supertypes.
 */
@Api(tags = "用户中心", value = "用户")
@Service
public class UserProvider extends BaseProvider implements IUserService {
	
	@Autowired
	@Lazy
	private ITokenService tokenService;
	/**
	 * Source of the request secret value that replaces the password once an SMS code has passed,
	 * so login0 can accept the login without the user's real password.
	 */
	@Autowired
	@Lazy
	private SecrectConfig secrectConfig;
		
	/**
	 * Checks one of three kinds of proof, then authenticates through login0 and issues a state.
	 * With client login-state on and a check code sent, only the Redis check-code key is tested;
	 * otherwise an SMS code, when sent, is validated, else an image or slider captcha is checked
	 * when captchas are enabled or forced for this IP. Each known failure exception from these
	 * checks or from login0 maps to its own state code in the catch blocks, and each writes a
	 * 'loginError' log entry.
	 */
	@Override
    @ApiOperation(value = "登录", notes = "传入用户名密码")
	public APIResult<String> login(@ApiParam(name = "loginVo", value = "用户登陆请求对象", required = true) @RequestBody(required = true) LoginVo loginVo) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("starting login.");
    	}
    	// Created before the try so that variables added during the checks, such as
    	// captchaOpenStatus, still reach the client when a later step fails.
    	APIResult<String> result = new APIResult<String>();
    	String username = loginVo.getUsername();
    	String check_code = loginVo.getCheck_code();
        try {
        	// The property is read as text; Boolean.valueOf gives true only for 'true' ignoring
        	// case, so an unset property or any other value keeps the captcha path in the else
        	// branch.
        	Boolean clientLoginStateAuthorizeOpen = Boolean.valueOf(AppUtil.getProperty("client.login-state.open", "false"));
        	// Both conditions are needed: with the feature on but no check code sent, the request
        	// falls back to the captcha checks rather than failing.
        	if(clientLoginStateAuthorizeOpen && StringUtil.isNotBlank(check_code)) {
        		String cckey = appConfig.getRedisKey("check.code", check_code);
				// A missing key means the code was never stored or has already been used or has
				// expired; the BaseException thrown here lands in the generic catch, so the
				// response state is ILLEGAL_LOGIN.
				if(!RedisUtil.redisTemplate.hasKey(cckey)) {
					throw new BaseException(StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getCode(), StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getText());
				}
				// Deleted right after the check so each check code allows exactly one login.
				RedisUtil.redisTemplate.delete(cckey);
			} else {
	        	String requestId = loginVo.getRequestId();
	        	String captcha = loginVo.getCaptcha();
	        	String phoneCaptcha = loginVo.getPhoneCaptcha();
	        	String captchaType = loginVo.getCaptchaType();
	        	// 登录验证码开启状态
	        	boolean captchaOpenStatus = userConfig.getCaptcha().isEnabled();
	        	// 返回是否显示验证码
	        	result.addVariable("captchaOpenStatus", captchaOpenStatus);
	    		// An SMS code takes priority: when one is sent, only it is checked and the image
	    		// captcha branch is skipped, even if captchas are enabled.
	    		if(StringUtil.isNotBlank(phoneCaptcha)) {
	            	// Any exception thrown by the SMS check leaves this method before login0 runs
	            	// and is mapped by the catch blocks below.
	            	AliyunMessageUtil.validate(appConfig, username, phoneCaptcha);
	            	// 手机验证码校验通过后，使用请求密钥作为密码用于后续逻辑
	            	loginVo.setPassword(secrectConfig.getRequestSecretValue());
	            } else {
	            	// The 'login.captcha' key is built from the client IP here but from a request
	            	// id in captcha(); only whether this per-IP value is non-blank matters below.
	            	String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
	    			String userCaptcha = RedisUtil.redisTemplateString.opsForValue().get(captchaKey);
					// Example: enabled=false, forceEnabled=true and a value stored for this IP
					// gives true, so captchaOpenStatus is overwritten to true before the captcha
					// is checked; enabled=false with no stored value skips the check entirely.
					if(captchaOpenStatus || (userConfig.getCaptcha().isForceEnabled() && StringUtil.isNotBlank(userCaptcha))) {
						result.addVariable("captchaOpenStatus", true);
						// 登录验证码验证
						captcha(requestId, username, captcha, captchaType);
					}
	            }
			}
        	// Runs only after the pre-checks above have passed; every exception it throws is
        	// turned into a state code by the catch blocks below.
        	PartyUserPo userPo = login0(loginVo);
        	
        	// The client receives this random state, not a token; the username is stored against
        	// it for tokenConfig.getAcexpires() seconds.
        	String state = uuid();
        	result.setData(state);
        	
            // 登录成功后，放入缓存
            RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("login.state", state), username, tokenConfig.getAcexpires(), TimeUnit.SECONDS);
            
            // 记住用户信息
            getRequest().setAttribute("uid", userPo.getUserId());
            // The user id and full name are kept on the current request as attributes 'uid' and
            // 'ufn' for code that runs later in the same request.
            getRequest().setAttribute("ufn", userPo.getFullname());
            
            // 记录操作日志
            LogPo logPo = LogUtils.create().request(getRequest()).type("login").op("access").createBy(userPo.getUserId()).createor(userPo.getFullname()).build();
            // A successful login is logged as type 'login', with the user id as creator id and the
            // full name as creator name.
            LogUtils.saveLog(logPo);
        } catch (UnknownAccountException e) {
        	// With registration enabled the client is told to register first; otherwise it gets
        	// the plain unknown-account code.
        	if(StateEnum.SUCCESS.getCode() == result.getState() && RegDBConstants.REGISTER_ENABLED) {
        		// 用户不存在，需先注册
    			result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode());
    		} else if(StateEnum.SUCCESS.getCode() == result.getState()) {
    			// 注册功能未打开
    			result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
    		}
        	// The cause text is taken from the exception by ExceptionUtil, not from a fixed
        	// message.
        	result.setCause(ExceptionUtil.analysisCause(e));
        	
        	// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	// Failure logs name the attempted username as creator because no user record is known
        	// when login fails.
        	LogUtils.saveLog(logPo);
        	
        	logger.error("login failed:", e);
		} catch (InactiveException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// An inactive account gets its own state so the client can tell it apart from a
				// wrong password.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_INACTIVE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
			
			logger.error("login failed:", e);
		} catch (ExpiredAccountException e) {
			// 账号过期
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// An expired account maps to ILLEGAL_ACCOUNT_EXPIRED; an expired password is
				// handled separately below with extra data.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_EXPIRED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
			
			logger.error("login failed:", e);
		} catch (ExpiredCredentialsException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// An expired password maps to ILLEGAL_ACCOUNT_EXPIRED_CREDENTIALS; unlike the
				// other failures it still returns data the client can use.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_EXPIRED_CREDENTIALS.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
        	logger.error("login failed:", e);
			
			// A fresh state is returned together with the userId and tenantId carried by the
			// exception, and the username is stored under 'login.temporary' for the access
			// lifetime, so a later call can find the account from this state.
			String state = uuid();
        	result.setData(state);
			result.addVariable("userId", e.getUserId());
			result.addVariable("tenantId", e.getTenantId());
			// The exception's own message becomes the result message, so the client sees the
			// reason text produced where the password was checked.
			result.setMessage(e.getMessage());
			// 添加临时数据
			RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("login.temporary", state), loginVo.getUsername(), tokenConfig.getAcexpires(), TimeUnit.SECONDS);		
		} catch (LengthCredentialsException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// A password that fails the length rule gets the same temporary-state handling as
				// an expired password.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_LENGTH_NOT_MEET_REQUIREMENTS.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
        	logger.error("login failed:", e);
			
			// Same key prefix 'login.temporary' and lifetime as the expired-password branch, so
			// both cases are read back the same way.
			String state = uuid();
        	result.setData(state);
        	
        	result.addVariable("userId", e.getUserId());
        	result.addVariable("tenantId", e.getTenantId());
			result.setMessage(e.getMessage());
			// 添加临时数据
			RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("login.temporary", state), loginVo.getUsername(), tokenConfig.getAcexpires(), TimeUnit.SECONDS);
		} catch (DisabledAccountException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// A disabled account maps to ILLEGAL_ACCOUNT_DISABLED.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_DISABLED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		} catch (IncorrectCredentialsException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// A single wrong password maps to ILLEGAL_ACCOUNT_PASSWORD.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        			
			logger.error("login failed:", e);
		} catch (ManyIncorrectCredentialsException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// Repeated wrong passwords map to a state asking the client to supply a validation
				// code on the next attempt.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
			logger.error("login failed:", e);
		} catch (ExcessiveAttemptsException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// Too many attempts and an explicitly locked account both report
				// ILLEGAL_ACCOUNT_LOCKED, so the client cannot tell them apart by state.
				result.setState(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		} catch (LockedAccountException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		} catch (NonRequestIdException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// Raised by captcha() when no request id was sent with the captcha answer.
				result.setState(StateEnum.ILLEGAL_NON_REQUEST_ID.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		} catch (NonCaptchaException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// Raised by captcha() when the captcha answer is blank.
				result.setState(StateEnum.ILLEGAL_NON_CAPTCHA.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		} catch (ExpiredCaptchaException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// Raised by captcha() when no stored captcha exists for the request id.
				result.setState(StateEnum.ILLEGAL_EXPIRED_CAPTCHA.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		} catch (NonMatchCaptchaException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// Raised by captcha() when the answer does not match; the stored captcha is
				// already deleted at that point.
				result.setState(StateEnum.ILLEGAL_NON_MATCH_CAPTCHA.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
		
			// 记录异常日志
		    LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
		    LogUtils.saveLog(logPo);
		    
			logger.error("login failed:", e);
		} catch (TenantSchemaUncrateException e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// A tenant whose schema is not yet created reports ILLEGAL_LOGIN, and the cause is
				// a fixed localized message rather than the exception text.
				result.setState(StateEnum.ILLEGAL_LOGIN.getCode());
			}
			result.setCause(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.UserProvider.ex.saas.schema.uncreate"));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		} catch (Exception e) {
			// Catch-all for any other failure, including the check-code BaseException above and
			// errors from the SMS check, reported as ILLEGAL_LOGIN.
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_LOGIN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			
			// 记录异常日志
        	LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(username).thr(e).build();
        	LogUtils.saveLog(logPo);
        	
			logger.error("login failed:", e);
		}
		
		return result;
	}

	/**
	 * Verifies an image or slider captcha for a request id. Blank request id and blank answer are
	 * rejected first, each with its own exception. When the mode for the type is true, the captcha
	 * object stored by the captcha endpoint is loaded from Redis and verified; the key is deleted
	 * on both match and mismatch, so each stored captcha allows one try. Otherwise the answer and
	 * request id are handed to userConfig for verification.
	 */
	private void captcha(String requestId, String account, String captcha, String captchaType) {
		if(StringUtil.isBlank(requestId)) {
			throw new NonRequestIdException("请求ID为空，请传入请求验证码响应数据中requestId变量值！");
		}
		if(StringUtil.isBlank(captcha)) {
			throw new NonCaptchaException("验证码为空，请填写验证码！");
		}
		
		// The captcha type decides whether the answer is checked here against the stored object or
		// by userConfig.
		if(userConfig.getCaptcha().getCaptchaMode(captchaType)) {
			// 从缓存中获取当前requestId验证码对象
			String key = appConfig.getRedisKey("login.captcha", requestId);
			// The object was stored under 'login.captcha' plus the request id by the captcha
			// endpoint; empty means it timed out or was already used.
			AbstractCaptcha captchaTool = (AbstractCaptcha) RedisUtil.redisTemplate.opsForValue().get(key);
			if(BeanUtils.isEmpty(captchaTool)) {
				throw new ExpiredCaptchaException("验证码过期，请刷新验证码！");
			} else {
				if(!captchaTool.verify(captcha)) {
					// Deleted before throwing so a wrong answer cannot be retried against the same
					// image; the client must request a new captcha.
					RedisUtil.redisTemplateString.delete(key);
					throw new NonMatchCaptchaException("验证码不正确！");
				}
				// 验证成功后，删除
				RedisUtil.redisTemplateString.delete(key);
			}
		} else {
			// Non-image modes are checked entirely by userConfig with the answer and the request
			// id.
			userConfig.verificationCaptcha(captcha, requestId);
		}
	}
		
    /**
     * Finds the token's Redis hash, reads its grant type and then either cleans every cached key
     * of the account or client (single-login mode for that grant type) or deletes just this access
     * token and its refresh token.
     */
    @ApiOperation(value = "登出", notes = "传入令牌")
	public APIResult<String> logout(
			@ApiParam(name = "access_token", value = "令牌", required = true) @RequestParam(name = "access_token", required = true) String accessToken
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("logout");
    	}
    	
		APIResult<String> result = new APIResult<String>();
		try {
			// 创建真实的令牌
			accessToken = toRedisToken(accessToken);

			// 验证jwt令牌是否存在
			String atkey = appConfig.getRedisKey("access.token", accessToken);
			// If neither the main key nor the key with the extra '0' part exists the token is
			// invalid; if only the '0' key exists it is reported as expired.
			String jatkey = appConfig.getRedisKey("access.token", accessToken, "0");
			if(!RedisUtil.redisTemplate.hasKey(atkey) && !RedisUtil.redisTemplate.hasKey(jatkey)) {
				// 无效令牌
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
				throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
			} else {
				if(!RedisUtil.redisTemplate.hasKey(atkey) && RedisUtil.redisTemplate.hasKey(jatkey)) {
					// 过期令牌
					result.setState(StateEnum.EXPIRED_TOKEN.getCode());
					throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode(), StateEnum.EXPIRED_TOKEN.getText());
				}
			}
			
			// Fields written into the access-token hash; only grant.type is checked for presence,
			// the others are turned into strings only in the branches that use them.
			Object gtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "grant.type");
			Object rtObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "refresh.token");
			Object cidObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "client.id");
			Object unObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "user.name");
			
			String gt = null, cid = null, un = null;
			if(BeanUtils.isEmpty(gtObject)) {
				// 无效令牌
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
				throw new BaseException(StateEnum.ILLEGAL_TOKEN.getCode(), StateEnum.ILLEGAL_TOKEN.getText());
			}
			
			String key = null;
			gt = gtObject.toString();
			if(logger.isDebugEnabled()) {
				logger.debug("grant type {}.", gt);
			}
			// Each grant type has its own single-login flag: when single, key becomes 'key' plus
			// the username (or the client id for client credentials) and the whole key set is
			// cleaned below; otherwise key stays null here.
			if("authorization_code".equalsIgnoreCase(gt)) {
				if(tokenConfig.getAuthorizationCode().isSingle()) {
					un = unObject.toString();
					key = appConfig.getRedisKey("key", un);
				} else {
					cacheKeys(key, atkey, rtObject.toString());
				}
			} else if("password_credentials".equalsIgnoreCase(gt)) {
				if(tokenConfig.getAuthorizationPassword().isSingle()) {
					un = unObject.toString();
					key = appConfig.getRedisKey("key", un);
				} else {
					cacheKeys(key, atkey, rtObject.toString());
				}
			} else if("client_credentials".equalsIgnoreCase(gt)) {
				if(tokenConfig.getAuthorizationClient().isSingle()) {
					cid = cidObject.toString();
					key = appConfig.getRedisKey("key", cid);
				} else {
					cacheKeys(key, atkey, rtObject.toString());
				}
			} else {
				// The state is set before throwing, so the catch keeps ILLEGAL_REQUEST instead of
				// replacing it with ILLEGAL_TOKEN.
				result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
				throw new BaseException(StateEnum.ERROR_REQUEST_TYPE_NOT_SUPPORTED.getCode(), StateEnum.ERROR_REQUEST_TYPE_NOT_SUPPORTED.getText());
			}
			
			// An empty key means the non-single branch ran: only this access-token hash and its
			// refresh-token key are removed.
			if(StringUtil.isEmpty(key)) {
				RedisUtil.redisTemplate.delete(atkey);
				String rtkey = appConfig.getRedisKey("refresh.token", rtObject.toString());
				RedisUtil.redisTemplate.delete(rtkey);
			} else {
				// Single-login mode: all keys cached under the account or client key are cleaned,
				// which ends every session of that account, not just this one.
				cleanCacheKeys(key);
			}
		} catch (Exception e) {
			// Any failure above that did not set a state of its own is reported as ILLEGAL_TOKEN.
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				// 无效令牌
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("logout failed:", e);
		}
		
		return result;
	}
	
    /**
     * Issues a captcha for a request id, generating a UUID when none is sent. The id and ts are
     * echoed so the client can send them back with its login. Uses the same enable rule as login:
     * on when globally enabled, or forced and a value exists for the caller's IP; otherwise
     * NOT_IMPLEMENTED_REQUEST is returned with no captcha.
     */
    @ApiOperation(value = "获取验证码", notes = "获取验证码")
	public APIResult<Object> captcha(
			@ApiParam(name = "captchaVo", value = "验证码对象", required = true) @RequestBody(required = true) CaptchaVo captchaVo
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("captcha ...");
    	}
    	APIResult<Object> result = new APIResult<Object>();
		try {
			if(StringUtil.isBlank(captchaVo.getRequestId())) {
				captchaVo.setRequestId(uuid());
			}
			// The client must return this id as requestId with its login, since captcha() looks up
			// the stored captcha by it.
			result.addVariable("requestId", captchaVo.getRequestId());
			result.addVariable("ts", captchaVo.getTs());
			
			// 登录验证码开启状态
			String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
			String userCaptcha = RedisUtil.redisTemplateString.opsForValue().get(captchaKey);
			if(userConfig.getCaptcha().isEnabled() || (userConfig.getCaptcha().isForceEnabled() && StringUtil.isNotBlank(userCaptcha))) {
				if(userConfig.getCaptcha().getCaptchaMode(captchaVo.getCaptchaType())) {
					// A new captcha is taken from the config for each request; the PNG goes to the
					// client as a base64 data URL.
					AbstractCaptcha captchaTool = userConfig.getCaptcha().getCaptcha();
					if(logger.isDebugEnabled()) {
						logger.debug("requestId {}.", captchaVo.getRequestId());
					}
					result.setData(StringUtil.build("data:image/png;base64,", captchaTool.getImageBase64()));
					
					String key = appConfig.getRedisKey("login.captcha", captchaVo.getRequestId());
					// The captcha object itself, holding its answer, is stored in Redis for the
					// configured timeout in seconds; captcha() reads it back under the same key.
					RedisUtil.redisTemplate.opsForValue().set(key, captchaTool, userConfig.getCaptcha().getTimeout(), TimeUnit.SECONDS);
				} else {
					// Other captcha types are produced by userConfig from the request object, and
					// nothing is stored here.
					result.setData(userConfig.getCaptcha(captchaVo));
				}
			} else {
				result.setState(StateEnum.NOT_IMPLEMENTED_REQUEST.getCode());
				// The message is looked up by the key 'state.' followed by the state code.
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.NOT_IMPLEMENTED_REQUEST.getCode())));
			}
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("logout failed:", e);
		}
		
		return result;
	}
	
	/**
	 * Checks a captcha answer ahead of login: userConfig's verdict is returned as data, and the
	 * request id is generated and echoed the same way as in the captcha endpoint. Any exception is
	 * reported as ILLEGAL_VALID_CODE.
	 */
	@ApiOperation(value = "核对验证码", notes = "核对验证码")
	public APIResult<Object> captchaCheck(
			@ApiParam(name = "captchaVo", value = "验证码对象", required = true) @RequestBody(required = true) CaptchaVo captchaVo
	) {
		if(logger.isDebugEnabled()) {
			logger.debug("captcha check...");
		}
		APIResult<Object> result = new APIResult<Object>();
		try {
			if(StringUtil.isBlank(captchaVo.getRequestId())) {
				captchaVo.setRequestId(uuid());
			}
			result.addVariable("requestId", captchaVo.getRequestId());
			result.addVariable("ts", captchaVo.getTs());

			result.setData(userConfig.checkCaptcha(captchaVo));

		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("logout failed:", e);
		}

		return result;
	}
	
	/**
	 * Sends an SMS code to the given phone through AliyunMessageUtil and copies its state, cause
	 * and message into the response. The requestId is only generated and echoed; it is not passed
	 * to the SMS call.
	 */
	@ApiOperation(value = "获取手机验证码", notes = "获取手机验证码")
	public APIResult<String> phoneCaptcha(
			@ApiParam(name = "requestId", value = "请求ID", required = false) @RequestParam(name = "requestId", required = false) String requestId,
            @ApiParam(name = "phone", value = "手机号码", required = true) @RequestParam(name = "phone", required = true) String phone
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("phone captcha ...");
    	}
    	APIResult<String> result = new APIResult<String>();
		try {
			if(StringUtil.isBlank(requestId)) {
				requestId = uuid();
			}
			result.addVariable("requestId", requestId);
			
			APIResult<Void> smsResult = AliyunMessageUtil.enterprise(appConfig, phone);
			
			// The response state comes entirely from the SMS call, so a failed send is returned as
			// that call reported it.
			result.setState(smsResult.getState());
			result.setCause(smsResult.getCause());
			result.setMessage(smsResult.getMessage());
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("logout failed:", e);
		}
		
		return result;
	}
	
	/**
	 * Reports whether the client must show a captcha, using the same rule as login and the captcha
	 * endpoint: globally enabled, or forced with a value stored for the caller's IP.
	 */
	@ApiOperation(value = "获取验证码开启状态", notes = "获取验证码开启状态")
	public APIResult<Boolean> captchaOpen(
			@ApiParam(name = "requestId", value = "请求ID", required = false) @RequestParam(name = "requestId", required = false) String requestId
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("captcha ...");
    	}
    	APIResult<Boolean> result = new APIResult<Boolean>();
		// Starts as false so that a failure in the Redis lookup still reports the captcha as off.
		result.setData(false);
		try {
			if(StringUtil.isBlank(requestId)) {
				requestId = uuid();
			}
			result.addVariable("requestId", requestId);
			
			// 登录验证码开启状态
			String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
			String userCaptcha = RedisUtil.redisTemplateString.opsForValue().get(captchaKey);
			if(userConfig.getCaptcha().isEnabled() || (userConfig.getCaptcha().isForceEnabled() && StringUtil.isNotBlank(userCaptcha))) {
				result.setData(true);
			}
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("logout failed:", e);
		}
		
		return result;
	}
	
	@ApiOperation(value = "获取客户端加密策略", notes = "获取客户端加密策略")
	public APIResult<UserConfig.Encrypt> getClientEncrypt() {
		APIResult<UserConfig.Encrypt> result =new  APIResult<UserConfig.Encrypt>();
		// No token check is made; the client encryption settings are returned as configured.
		result.setData(userConfig.getClientEncrypt());
		return result;
	}
	
	@ApiOperation(value = "用户解锁", notes = "用户解锁",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
    public APIResult<Void> unlock(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal
    	) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("unlock user.");
    	}
    	APIResult<Void> result = new APIResult<Void>();
		try {
			// The underscore header wins; the hyphen header is used only when the first is blank.
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
			// Single-argument verify; the context endpoints below use the four-argument form with
			// a tenant.
			APIResult<String> tokenResult = tokenService.verify(accessToken);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			
			if(TenantUtil.isTenantEnabled()) {
    			// Only tenants returned by findAllPassed are processed; an empty list falls back
    			// to one unlock in the current context.
    			List<Map> tenants = TenantQueryUtil.findAllPassed();
    			// SaaS 多租户
    			if(BeanUtils.isNotEmpty(tenants)) {
        			// Each tenant is forced into the context and its datasource switched before
        			// unlock(); the finally restores the current tenant's datasource and clears
        			// the forced tenant even on failure, so the next tenant starts clean. A
        			// failure in one tenant is rethrown and stops the remaining tenants.
        			for(Map tenant : tenants) {
            			try {
            				String tenantId = tenant.get("id").toString();
    						TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
    						String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId,  TenantUtil.getProviderId());
    						// A blank alias keeps whatever datasource is active, so unlock runs
    						// against it.
    						if(StringUtil.isNotBlank(dsAlias)) {
    							DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());   							
    						}
    						unlock();
    					} catch (Exception e) {
    						throw new BaseException(e);
            			} finally {
    						DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
    						TenantContext.clearForceTenantObject();
            			}
            		}
    			} else {
    				unlock();
    			}
    		} else {
    			unlock();
    		}
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ERROR_ORG.getCode());
            }
            result.setCause(ExceptionUtil.analysisCause(e));
            logger.error("unlock user failed:", e);
		}
		
		return result;
    }
	
	/**
	 * Loads the limit records for the configured lock mode with the current time, unlocks each
	 * record's account and removes its 'login.retry' counter from Redis.
	 */
	private void unlock() {
		List<PartyUserLimitPo> limits = partyUserLimitRepository.findByUnlockTime(LockMode.get(userLimitConfig.getMode()), new Date());
		if(BeanUtils.isNotEmpty(limits)) {
			String key = null;
			for(Iterator<PartyUserLimitPo> iterator = limits.iterator(); iterator.hasNext();) {
				PartyUserLimitPo limit = iterator.next();
				// Unlocking happens before the counter is removed; if it throws, the counter stays
				// and the remaining records are not processed.
				unlockByAccount(limit.getAccount());
				key = appConfig.getRedisKey("login.retry", limit.getAccount());
				RedisUtil.redisTemplateInteger.delete(key);
			}
		}
	}
	
	@ApiOperation(value = "删除自动锁定用户的缓存数据", notes = "删除自动锁定用户的缓存数据",
			extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))
	)
	@Signature
	public APIResult<Void> removeAutoCache(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
    		@ApiParam(name = "usernames", value = "用户账号数组", required = true) @RequestBody(required = true) String[] usernames
    	) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("unlock user.");
    	}
    	APIResult<Void> result = new APIResult<Void>();
		try {
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
			APIResult<String> tokenResult = tokenService.verify(accessToken);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			
			String key = null;
			// An empty array deletes nothing and still returns success; usernames are used as
			// given to build the keys.
			for(String username : usernames) {
				key = appConfig.getRedisKey("login.retry", username);
				RedisUtil.redisTemplateInteger.delete(key);
			}
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ERROR_ORG.getCode());
            }
            result.setCause(ExceptionUtil.analysisCause(e));
            logger.error("unlock user failed:", e);
		}
		
		return result;
	}
	
	/**
	 * Builds the user's context map for an explicit username. The tenant id falls back to the
	 * platform tenant, the token is verified for that tenant, and InnerContextUtil fills the
	 * result with the user's context data using the system id header.
	 */
	@ApiOperation(value = "用户上下文信息", notes = "根据用户名查询用户上下文数据")
    public APIResult<Map<String, Object>> context(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
    		@ApiParam(name = "username", value = "用户账号", required = true) @RequestParam(name = "username", required = true) String username
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("starting get context info.");
    	}
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Optional covers a null header; the next line also maps an empty or blank one, so
			// both end as the platform tenant.
			tenantId = Optional.ofNullable(tenantId).orElse(TenantContext.PLATFORM_TENANT_ID);
			tenantId = StringUtil.isBlank(tenantId) ? TenantContext.PLATFORM_TENANT_ID : tenantId;
			
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
			// When the token header holds several comma-separated values only the first is used,
			// e.g. 'abc,def' becomes 'abc'.
			if(StringUtil.isNotBlank(accessToken) && accessToken.contains(",")) {
				accessToken = accessToken.split(",")[0];
			}
			
			// Verification is scoped to the tenant; on failure its state and cause are copied and
			// no context is built.
			APIResult<String> tokenResult = tokenService.verify(accessToken, false, false, tenantId);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			String systemId = getRequest().getHeader("X-Authorization-systemid");
			// Mobile and email come back as variables on the verify result and are passed on as
			// strings alongside its data.
			InnerContextUtil.createContextData(tenantId, systemId, username, result, tokenResult.getData(), (String)tokenResult.getVariable("mobile"), (String)tokenResult.getVariable("email"));
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("get context info failed:", e);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("context is {}.", result);
		}
		
		
		
		return result;
	}
	
	/**
	 * Same token and tenant handling as the username context endpoint; only the tenant part of the
	 * context is built.
	 */
	@ApiOperation(value = "用户租户上下文信息", notes = "根据用户名查询用户租户上下文数据")
    public APIResult<Map<String, Object>> tenantContext(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
    		@ApiParam(name = "username", value = "用户账号", required = true) @RequestParam(name = "username", required = true) String username
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("starting get context info.");
    	}
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			tenantId = Optional.ofNullable(tenantId).orElse(TenantContext.PLATFORM_TENANT_ID);
			tenantId = StringUtil.isBlank(tenantId) ? TenantContext.PLATFORM_TENANT_ID : tenantId;
			
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
			if(StringUtil.isNotBlank(accessToken) && accessToken.contains(",")) {
                accessToken = accessToken.split(",")[0];
            }
			APIResult<String> tokenResult = tokenService.verify(accessToken, false, false, tenantId);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			String systemId = getRequest().getHeader("X-Authorization-systemid");
			// The tenant-specific builder fills the result directly, like the other context
			// builders.
			InnerContextUtil.createTenantContextData(tenantId, systemId, username, result, tokenResult.getData(), (String)tokenResult.getVariable("mobile"), (String)tokenResult.getVariable("email"));
			
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("get context info failed:", e);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("context is {}.", result);
		}
		
		
		
		return result;
	}
	
	/**
	 * Same token and tenant handling as the username context endpoint; only the organisation part
	 * of the context is built.
	 */
	@ApiOperation(value = "用户组织上下文信息", notes = "根据用户名查询用户组织上下文数据")
    public APIResult<Map<String, Object>> orgContext(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
    		@ApiParam(name = "username", value = "用户账号", required = true) @RequestParam(name = "username", required = true) String username
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("starting get context info.");
    	}
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
    	try {
			tenantId = Optional.ofNullable(tenantId).orElse(TenantContext.PLATFORM_TENANT_ID);
			tenantId = StringUtil.isBlank(tenantId) ? TenantContext.PLATFORM_TENANT_ID : tenantId;
			
    		if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
    		if(StringUtil.isNotBlank(accessToken) && accessToken.contains(",")) {
                accessToken = accessToken.split(",")[0];
            }
    		APIResult<String> tokenResult = tokenService.verify(accessToken, false, false, tenantId);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			String systemId = getRequest().getHeader("X-Authorization-systemid");
			InnerContextUtil.createOrgContextData(tenantId, systemId, username, result, tokenResult.getData(), (String)tokenResult.getVariable("mobile"), (String)tokenResult.getVariable("email"));
    	} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("get context info failed:", e);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("context is {}.", result);
		}
		
		
		
		return result;
	}
	
	/**
	 * Same token and tenant handling as the username context endpoint; only the position part of
	 * the context is built.
	 */
	@ApiOperation(value = "用户岗位上下文信息", notes = "根据用户名查询用户岗位上下文数据")
    public APIResult<Map<String, Object>> positionContext(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
    		@ApiParam(name = "username", value = "用户账号", required = true) @RequestParam(name = "username", required = true) String username
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("starting get context info.");
    	}
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			tenantId = Optional.ofNullable(tenantId).orElse(TenantContext.PLATFORM_TENANT_ID);
			tenantId = StringUtil.isBlank(tenantId) ? TenantContext.PLATFORM_TENANT_ID : tenantId;
			
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
			if(StringUtil.isNotBlank(accessToken) && accessToken.contains(",")) {
                accessToken = accessToken.split(",")[0];
            }
			APIResult<String> tokenResult = tokenService.verify(accessToken, false, false, tenantId);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			String systemId = getRequest().getHeader("X-Authorization-systemid");
			InnerContextUtil.createPositionContextData(tenantId, systemId, username, result, tokenResult.getData(), (String)tokenResult.getVariable("mobile"), (String)tokenResult.getVariable("email"));
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("get context info failed:", e);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("context is {}.", result);
		}
		
		
		
		return result;
	}
	
	/**
	 * Same token and tenant handling as the username context endpoint; only the role part of the
	 * context is built.
	 */
	@ApiOperation(value = "用户角色上下文信息", notes = "根据用户名查询用户角色上下文数据")
    public APIResult<Map<String, Object>> roleContext(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId,
    		@ApiParam(name = "username", value = "用户账号", required = true) @RequestParam(name = "username", required = true) String username
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("starting get context info.");
    	}
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			tenantId = Optional.ofNullable(tenantId).orElse(TenantContext.PLATFORM_TENANT_ID);
			tenantId = StringUtil.isBlank(tenantId) ? TenantContext.PLATFORM_TENANT_ID : tenantId;
			
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
			if(StringUtil.isNotBlank(accessToken) && accessToken.contains(",")) {
                accessToken = accessToken.split(",")[0];
            }
			APIResult<String> tokenResult = tokenService.verify(accessToken, false, false, tenantId);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			String systemId = getRequest().getHeader("X-Authorization-systemid");
			InnerContextUtil.createRoleContextData(tenantId, systemId, username, result, tokenResult.getData(), (String)tokenResult.getVariable("mobile"), (String)tokenResult.getVariable("email"));
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("get context info failed:", e);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("context is {}.", result);
		}
		
		
		
		return result;
	}
	
	/**
	 * Builds the context of the token's own user, using the verify result's data instead of a
	 * username. It also reads the system id, system-enabled flag and system alias headers, and may
	 * serve the map from a local Caffeine cache when the 'com.lc.context.user.enabled' local cache
	 * is on.
	 */
	@ApiOperation(value = "用户上下文信息", notes = "根据用户名查询用户上下文数据")
    public APIResult<Map<String, Object>> context(
    		@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "X-Authorization-tenantid", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId
	    ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("starting get context info.");
    	}
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			tenantId = Optional.ofNullable(tenantId).orElse(TenantContext.PLATFORM_TENANT_ID);
			tenantId = StringUtil.isBlank(tenantId) ? TenantContext.PLATFORM_TENANT_ID : tenantId;
			
			String systemId = getRequest().getHeader("X-Authorization-systemid");
			String systemEnabledStr = getRequest().getHeader("X-Authorization-system-enabled");
			// An absent header means false; Boolean.valueOf is true only for 'true' ignoring case.
			boolean systemEnabled = Boolean.valueOf(Optional.ofNullable(systemEnabledStr).orElse(Boolean.FALSE.toString()));
			String systemAlias = getRequest().getHeader("X-Authorization-system-alias");
			
    		if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
    		if(StringUtil.isNotBlank(accessToken) && accessToken.contains(",")) {
                accessToken = accessToken.split(",")[0];
            }
    		APIResult<String> tokenResult = tokenService.verify(accessToken, false, false, tenantId);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}

			Map<String, Object> data = null;
			// The cache key joins the verify data, the enabled flag, the alias or 'NA', and the
			// tenant, e.g. data 'u1', flag true, no alias and tenant 't1' give 'u1.true.NA.t1';
			// the system id is not part of it.
			if(LocalCaffeineCache.isLocalCacheEnabled("com.lc.context.user.enabled")) {
				Cache<String, Object> cache = InnerContextUtil.getOrCreateCaffeineCache();
				String key = StringUtil.build(tokenResult.getData(), ".", systemEnabled, ".", Optional.ofNullable(systemAlias).orElse("NA"), ".", tenantId);
				data = LocalCaffeineCache.get(cache, key);
				// On a miss a new map is filled and cached; later calls with the same key get the
				// cached map.
				if(data == null) {
					data = new HashMap<String, Object>();
					// 使用静态丰富数据方法进行数据填充
					InnerContextUtil.fillData(tokenResult.getData(), tenantId, systemId, systemEnabled, systemAlias, data);
					// 填充完毕后再执行缓存处理
					LocalCaffeineCache.put(cache, key, data);
					if(logger.isDebugEnabled()) {
			    		// The logged key holds only the verify data and tenant, not the full cache
			    		// key.
			    		logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(tokenResult.getData(), ".", tenantId));
				    }
				}
			} else {
				// With the local cache off, the map is rebuilt on every call.
				data = new HashMap<String, Object>();
				// 使用静态丰富数据方法进行数据填充
				InnerContextUtil.fillData(tokenResult.getData(), tenantId, systemId, systemEnabled, systemAlias, data);
			}
			result.setData(data);
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("get context info failed:", e);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("context is {}.", result);
		}
		
		
		
		return result;
	}
	
	/**
	 * Verifies the caller's token, looks up the user by id (through the SPI user service when
	 * tenants are on, else the party user repository) and cleans every key cached under 'key' plus
	 * the account, the same cleanup logout uses in single-login mode.
	 */
	@Override
	@ApiOperation(value = "清除用户token缓存", notes = "根据用户id清除用户token缓存")
	public APIResult<Map<String, Object>> cleanTokenCache(
			@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "userId", value = "用户id", required = true) @RequestBody(required = true) String userId
	) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
    		APIResult<String> tokenResult = tokenService.verify(accessToken);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			PartyUserPo po = null;
			if(TenantUtil.isTenantEnabled()) {
    			SpiUserService service = SpiUserServiceUtil.load();
    			po = service.get(userId);
    		} else {
    			po = partyUserRepository.get(userId);
    		}
			// The key is built from the account, not the user id, matching the key logout builds
			// from the username.
			String key = appConfig.getRedisKey("key", po.getAccount());
			cleanCacheKeys(key);
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
            }
            result.setCause(ExceptionUtil.analysisCause(e));
            logger.error("cleanAccessToken failed:", e);
		}
		return result;
	}
	
	/**
	 * Verifies the caller's token, removes the user's login retry counter, evicts the user id from
	 * the party user, employee and default party user repositories, and with tenants on clears the
	 * tenant-side cache through the SPI service.
	 */
	@Override
	@ApiOperation(value = "清除用户缓存", notes = "根据用户id清除用户缓存")
	public APIResult<Map<String, Object>> cleanUserCache(
			@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
    		@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
            @ApiParam(name = "userId", value = "用户id", required = true) @RequestBody(required = true) String userId
	) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			if(StringUtil.isBlank(accessToken)) {
                accessToken = accessTokenNomal;
            }
    		APIResult<String> tokenResult = tokenService.verify(accessToken);
			if(!tokenResult.isSuccess()) {
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}
			// 清除该用户的尝试次数
			PartyUserPo po = partyUserRepository.get(userId);
			if (BeanUtils.isNotEmpty(po)) {
				String key = appConfig.getRedisKey("login.retry", po.getAccount());
				RedisUtil.redisTemplateInteger.delete(key);
			}

			// 清除用户相关的仓库缓存
			partyUserRepository.evict(userId);
			// Eviction is by user id in all three repositories.
			partyEmployeeRepository.evict(userId);
			defaultPartyUserRepository.evict(userId);

			if(TenantUtil.isTenantEnabled()) {
				SpiUserService service = SpiUserServiceUtil.load();
				// Whether the current context is a tenant admin decides which SPI cache method is
				// called.
				if(TenantContext.isTenantAdmin()) {
					service.cleanTenantAdminCache(userId);
				} else {
					service.cleanTenantCache(userId);
				}
			}
		} catch (Exception e) {
			if(StateEnum.SUCCESS.getCode() == result.getState()) {
                result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
            }
            result.setCause(ExceptionUtil.analysisCause(e));
            logger.error("cleanUserCache failed:", e);
		}
		return result;
	}

	/**
	 * Checks a password for an account: after token verification the user is loaded, the given
	 * plain password is encrypted with userConfig.encrypt and compared with the stored value for
	 * exact equality. An unknown account throws UnknownAccountException, which the catch reports
	 * with ILLEGAL_TOKEN.
	 */
	@ApiOperation(value = "密码校验", notes = "密码校验")
	public APIResult<Boolean> validPass(
			@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@ApiParam(name = "loginVo", value = "用户登陆请求对象", required = true) @RequestBody(required = true) LoginVo loginVo
	) {
		APIResult<Boolean> result = new APIResult<>();
		try {
			if(StringUtil.isBlank(accessToken)) {
				accessToken = accessTokenNomal;
			}
			APIResult<String> tokenResult = tokenService.verify(accessToken);
			if (!tokenResult.isSuccess()) {
				// Data is set to false before returning so a failed token check never reads as a
				// password match.
				result.setData(false);
				result.setState(tokenResult.getState());
				result.setCause(tokenResult.getCause());
				return result;
			}

			String account = loginVo.getUsername();
			String password = loginVo.getPassword();

			PartyUserPo user;
			if (TenantUtil.isTenantEnabled()) {
				// Tenant mode passes the whole request object; otherwise the account is looked up
				// with the client key as an operator parameter.
				user = InnerContextUtil.getByAccount(loginVo, false);
			} else {
				// Skip-cache is set around the lookup so the repository reads the user fresh, and
				// is removed right after.
				defaultPartyUserRepository.setSkipCache();
				user = InnerContextUtil.getByAccount(account, false, OperatorParamter.Builder.create().add("clientKey", loginVo.getClientKey()).build());
				defaultPartyUserRepository.removeSkipCache();
			}

			if (BeanUtils.isEmpty(user)) {
				// The message key depends on whether registration is enabled, as in login.
				if (RegDBConstants.REGISTER_ENABLED) {
					throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.login.ex.unknown.register.first"));
				} else {
					throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.login.ex.unknown"));
				}
			}

			// 密码匹配验证
			password = userConfig.encrypt(password);
			// True only when the encrypted input equals the stored password exactly.
			if (user.getPassword().equals(password)) {
				result.setData(true);
			} else {
				result.setData(false);
			}

		} catch (Exception e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			}
			result.setCause(ExceptionUtil.analysisCause(e));
			logger.error("cleanUserCache failed:", e);
		}
		return result;
	}

	/**
	 * Logs in with a WeChat enterprise code using two HTTP calls: first an access token is fetched
	 * with the configured corp id and secret, then the client's code is exchanged for a UserId,
	 * which is matched to a user's WeChat account. A match issues a login state like the password
	 * login; no match returns ERROR_EMPLOYEE.
	 */
	@ApiOperation(value = "微信登陆", notes = "微信登录")
	public APIResult<String> loginByWechat(@RequestBody(required = true) LoginWechatVo loginWechatVo) {
		APIResult<String> result = new APIResult<>();
		// One HTTP client is used for both calls and closed in the finally block.
		CloseableHttpClient client = HttpClients.createDefault();
		List<NameValuePair> params = null;
		String userId = "";
		CloseableHttpResponse resp = null;
		try {
			String getToken = AppUtil.getProperty("wechat.gettoken");
			String getUserInfo = "";
			String access_token = "";

			params = new ArrayList<>();
			params.add(new BasicNameValuePair("corpid", AppUtil.getProperty("wechat.corpid")));
			params.add(new BasicNameValuePair("corpsecret", AppUtil.getProperty("wechat.corpsecret")));
			// The corp id and secret are form-encoded as UTF-8 and appended as the query string to
			// the configured token URL.
			HttpGet get = new HttpGet(StringUtil.build(getToken, "?", EntityUtils.toString(new UrlEncodedFormEntity(params, Consts.UTF_8))));
			resp = client.execute(get);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.OK.value()) {
				HttpEntity entity = resp.getEntity();
				Map<String,Object> respMap = JacksonUtil.toMap(EntityUtils.toString(entity, "utf-8"));
				// A non-200 status or a response without access_token leaves the token empty,
				// which ends the method with ILLEGAL_WECHAT_ERROT.
				access_token = respMap.containsKey("access_token") ? respMap.get("access_token").toString(): "";
			}
			if(StringUtil.isEmpty(access_token)){
				setExceptionResult(result, StateEnum.ILLEGAL_WECHAT_ERROT.getCode(), "获取access_token失败", new Exception("获取access_token失败"));
				return result;
			}

			// The configured user-info URL is a format string: the first %s takes the access
			// token, the second the client's code.
			getUserInfo = String.format(AppUtil.getProperty("wechat.getuserinfo"), access_token, loginWechatVo.getCode());
			HttpPost post = new HttpPost(getUserInfo);
			resp = client.execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.OK.value()) {
				HttpEntity entity = resp.getEntity();
				Map<String,Object> respMap = JacksonUtil.toMap(EntityUtils.toString(entity, "utf-8"));
				// The field name is 'UserId' with this capitalisation; a missing field or non-200
				// status leaves userId empty.
				userId = respMap.containsKey("UserId") ? respMap.get("UserId").toString(): "";
			}
			if(StringUtil.isEmpty(userId)){
				setExceptionResult(result, StateEnum.ILLEGAL_WECHAT_ERROT.getCode(), "获取userId失败", new Exception("获取userId失败"));
				return result;
			}

			// Looked up from the application context into a local variable that shadows the
			// inherited repository of the same name.
			DefaultPartyUserRepository defaultPartyUserRepository = AppUtil.getBean(DefaultPartyUserRepository.class);
			DefaultPartyUserPo user = defaultPartyUserRepository.getByWcAccount(userId);

			if(BeanUtils.isNotEmpty(user)) {
				String state = uuid();
				result.setData(state);

				// 登录成功后，放入缓存
				RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("login.state", state), user.getAccount(), tokenConfig.getAcexpires(), TimeUnit.SECONDS);

				// 记住用户信息
				getRequest().setAttribute("uid", user.getUserId());
				// Same request attributes as password login, so later code in the request sees the
				// same user id and name.
				getRequest().setAttribute("ufn", user.getFullname());

				// 记录操作日志
				LogPo logPo = LogUtils.create().request(getRequest()).type("login").op("access")
						.createBy(user.getUserId()).createor(user.getFullname()).build();
				LogUtils.saveLog(logPo);
			}else{
				// The failure log names the creator as 'wechat-' plus the WeChat UserId, since no
				// local user was found.
				LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(StringUtil.build("wechat-",userId)).build();
				LogUtils.saveLog(logPo);
				result = setResult(result, StateEnum.ERROR_EMPLOYEE.getCode(),
						I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_EMPLOYEE.getCode())), null);

			}

		}catch (Exception e){
			// Any exception, including HTTP or JSON parsing errors, is reported with the localized
			// WeChat error message rather than the original exception.
			setExceptionResult(result, StateEnum.ILLEGAL_WECHAT_ERROT.getCode(), StateEnum.ILLEGAL_WECHAT_ERROT.getText(), new Exception(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_WECHAT_ERROT.getCode()))));
		}finally {
			// Errors while closing are rethrown as BaseException out of the method after the
			// result has been built.
			try {
				if (client != null) client.close();
				if (resp != null) resp.close();
			} catch (IOException e) {
				throw new BaseException(StateEnum.ERROR_SYSTEM_CLOSE_OPERATION.getCode(), StateEnum.ERROR_SYSTEM_CLOSE_OPERATION.getText());
			}
		}
		return result;
	}

	/**
	 * Creates the third-party authorize URL for a source with a fresh state. When the Referer is
	 * an IP, the redirect URI is the configured base plus url; otherwise it is the Referer without
	 * its last character plus url, so a Referer ending in '/' followed by url '/cb' gives the
	 * Referer's base then '/cb'.
	 */
	@ApiOperation(value = "创建授权", notes = "创建授权request，生成授权界面，授权登录")
	public APIResult<Map<String,String>> getAuthorize(
			@ApiParam(name = "Referer", value = "调用地址", required = true) @RequestHeader(value = "Referer", required = true) String referer,
			@ApiParam(name = "source", value = "第三方来源标识", required = true) @RequestParam(name = "source", required = true) String source,
			@ApiParam(name = "url", value = "回调页面地址", required = true) @RequestParam(name = "url", required = true) String url){

		APIResult<Map<String,String>> result = new APIResult<>();
		try {
			String redirectUri = "";
			if(StringValidator.isIp(referer)){
				redirectUri = StringUtil.build(AppUtil.getProperty("justauth.redirect-uri"), url);
			} else{
				redirectUri = StringUtil.build(referer.substring(0, referer.length() - 1), url);
			}
			// Guards against a blank result, e.g. an unset redirect property with a blank url.
			if (StringUtil.isBlank(redirectUri)) {
				throw new BaseException(StateEnum.ERROR_THIRD_PART_REDIRECT_URI_SETTING.getCode(), StateEnum.ERROR_THIRD_PART_REDIRECT_URI_SETTING.getText());
			}

			// An unsupported source throws AuthException from getAuthRequest, reported below as
			// ILLEGAL_LOGIN.
			AuthRequest authRequest = getAuthRequest(source, redirectUri);

			// The state and authorize URL are returned together; the callback endpoint receives
			// the state back with the code.
			String state = AuthStateUtils.createState();
			String authorizeUrl = authRequest.authorize(state);

			Map<String, String> data = new HashMap<>();
			data.put("state", state);
			data.put("authorizeUrl", authorizeUrl);
			result.setData(data);

		} catch (Exception e) {
			// Every failure, whatever its kind, is reported as ILLEGAL_LOGIN with the exception
			// attached.
			setExceptionResult(result, StateEnum.ILLEGAL_LOGIN.getCode(), StateEnum.ILLEGAL_LOGIN.getText(), e);
		}

		return result;
	}

	/**
	 * Completes a third-party login: rebuilds a redirect URI, exchanges the state and code through
	 * the JustAuth request, then looks up the local user by a configured raw-info field (query or
	 * add mode) or, failing that, by mobile number, and issues a login state like the password
	 * login. Every failure is reported as ILLEGAL_LOGIN.
	 */
	@ApiOperation(value = "授权回调", notes = "授权回调")
	public APIResult<String> authorizeLogin(
			@ApiParam(name = "Referer", value = "调用地址", required = true) @RequestHeader(value = "Referer", required = true) String referer,
			@ApiParam(name = "loginThirdPartyVo", value = "第三方登录请求对象", required = true) @RequestBody(required = true) LoginThirdPartyVo loginThirdPartyVo) {
		APIResult<String> result = new APIResult<>();
		try {

			AuthCallback callback = new AuthCallback();

			//判断第三方平台
			String source = loginThirdPartyVo.getSource();

			String redirectUri = "";
			//根据调用地址是否为IP地址确定回调地址
			if(StringValidator.isIp(referer)){
				// Unlike the authorize step, the URI here is built from the configured suffix, not
				// from a url parameter: configured base plus '/' plus suffix for an IP Referer,
				// else the Referer plus the suffix.
				redirectUri = StringUtil.build(AppUtil.getProperty("justauth.redirect-uri"),"/", AppUtil.getProperty("justauth.redirect-uri-suffix"));
			} else{
				redirectUri = StringUtil.build(referer, AppUtil.getProperty("justauth.redirect-uri-suffix"));
			}
			if (StringUtil.isBlank(redirectUri)) {
				throw new BaseException(StateEnum.ERROR_THIRD_PART_REDIRECT_URI_SETTING.getCode(), StateEnum.ERROR_THIRD_PART_REDIRECT_URI_SETTING.getText());
			}

			callback.setState(loginThirdPartyVo.getState());
			callback.setCode(loginThirdPartyVo.getCode());
			AuthRequest authRequest = getAuthRequest(source, redirectUri);
			// The provider exchange happens before any local setting is checked.
			AuthResponse<AuthUser> response = authRequest.login(callback);

			// An empty response is rejected before its data is read.
			if (BeanUtils.isEmpty(response)) {
				throw new BaseException(StateEnum.ERROR_THIRD_PART_AUTHORIZATION_RESPONSE.getCode(), StateEnum.ERROR_THIRD_PART_AUTHORIZATION_RESPONSE.getText());
			}

			//判断第三方是否是开启的
			Boolean isPartnerOpen = Boolean.valueOf(AppUtil.getProperty("thirdpart.open", "true"));
			//查询和添加模式
			Boolean isPartnerQuery = Boolean.valueOf(AppUtil.getProperty(StringUtil.build("thirdpart.type.", source, ".value"), "false"));

			// Checked after the exchange with the provider, so a closed setting is reported only
			// once the code has been sent.
			if (!isPartnerOpen) {
				throw new BaseException(StateEnum.ERROR_THIRD_PART_PARTICIPANT_ATTRIBUTE_SETTING_CLOSE.getCode(), StateEnum.ERROR_THIRD_PART_PARTICIPANT_ATTRIBUTE_SETTING_CLOSE.getText());
			}

			//第三方平台获取对象用户信息，获取匹配字段
			String matchField = AppUtil.getProperty(StringUtil.build("justauth.type.", source, ".match-field"));
			// Without a configured match field there is nothing to compare, so the login fails
			// here.
			if (StringUtil.isBlank(matchField) ) {
				throw new BaseException(StateEnum.ERROR_THIRD_PART_PLATFORM_MATCH_FIELD.getCode(), StateEnum.ERROR_THIRD_PART_PLATFORM_MATCH_FIELD.getText());
			}
			AuthUser thirdPartData = response.getData();
			// Read from the provider's raw user info and cast to String, so a non-string value
			// there throws ClassCastException and ends as ILLEGAL_LOGIN.
			String thirdPartMarkValue =  (String) thirdPartData.getRawUserInfo().get(matchField);

			DefaultPartyUserRepository defaultPartyUserRepository = AppUtil.getBean(DefaultPartyUserRepository.class);
			DefaultPartyUserPo user = null;

			if (StringUtil.isNotBlank(thirdPartMarkValue)) {
				// Query mode finds the party attribute named by the
				// 'thirdpart.type.<source>.match-field' property, then the attribute value row
				// equal to the third-party value, and loads the user by that row's party id.
				if (isPartnerQuery) {
					//查询模式

					//参与者系统属性的标识key
					String attrKey = AppUtil.getProperty(StringUtil.build("thirdpart.type.", source, ".match-field"));
					PartyAttrRepository partyAttrRepository = AppUtil.getBean(PartyAttrRepository.class);
					PartyAttrPo partyAttrPo = partyAttrRepository.getByAttrKey(attrKey);
					// A configured key with no matching attribute is a configuration error and
					// stops the login.
					if (BeanUtils.isEmpty(partyAttrPo)){
						throw new BaseException(StateEnum.ERROR_THIRD_PART_PARTICIPANT_ATTRIBUTE_NOT_EXIST.getCode(), StateEnum.ERROR_THIRD_PART_PARTICIPANT_ATTRIBUTE_NOT_EXIST.getText());
					}

					PartyAttrValueRepository partyAttrValueRepository = AppUtil.getBean(PartyAttrValueRepository.class);
					PartyAttrValuePo partyAttrValuePo = partyAttrValueRepository.findByAttrKeyAndValue(partyAttrPo.getId(), thirdPartMarkValue);

					if (BeanUtils.isNotEmpty(partyAttrValuePo)) {
						// A matching attribute value row gives the party id used to load the user.
						user = defaultPartyUserRepository.get(partyAttrValuePo.getPartyID());
					} else {
						//未匹配到用户，清空标识值
						thirdPartMarkValue = "";
					}

				} else {
					//添加模式
					if (source.equals("wechat_enterprise")) {
						// In add mode only the wechat_enterprise source is matched, by WeChat
						// account; other sources leave user null and fall through to the mobile
						// lookup.
						user = defaultPartyUserRepository.getByWcAccount(thirdPartMarkValue);
					}
					if (BeanUtils.isEmpty(user)){
						thirdPartMarkValue = "";
					}

				}
			}

			// With no user found by the configured field, the mobile number from the provider is
			// used instead; wechat_open is allowed to have no mobile, in which case getByMobile is
			// called with a blank value.
			if (StringUtil.isBlank(thirdPartMarkValue) && BeanUtils.isEmpty(user)) {
				String mobile = thirdPartData.getMobile();
				// 手机号为空,并且微信登陆时,不进行为空判断
				if ( StringUtil.isBlank(mobile) && !source.equals("wechat_open")) {
					throw new BaseException(StateEnum.ERROR_THIRD_PART_MOBILE_NO_EXIST.getCode(), StateEnum.ERROR_THIRD_PART_MOBILE_NO_EXIST.getText());
				}

				user = defaultPartyUserRepository.getByMobile(mobile);
			}

			// No user by either route ends the login with
			// ERROR_THIRD_PART_USER_OR_PLATFORM_NO_EXIT.
			if (BeanUtils.isEmpty(user)) {
				throw new BaseException(StateEnum.ERROR_THIRD_PART_USER_OR_PLATFORM_NO_EXIT.getCode(), StateEnum.ERROR_THIRD_PART_USER_OR_PLATFORM_NO_EXIT.getText());
			}

			// Issues the login state in Redis, sets the request attributes and writes the access
			// log, as in password login.
			if(BeanUtils.isNotEmpty(user)) {
				String state = uuid();
				result.setData(state);

				// 登录成功后，放入缓存
				RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey("login.state", state), user.getAccount(), tokenConfig.getAcexpires(), TimeUnit.SECONDS);

				// 记住用户信息
				getRequest().setAttribute("uid", user.getUserId());
				getRequest().setAttribute("ufn", user.getFullname());

				// 记录操作日志
				LogPo logPo = LogUtils.create().request(getRequest()).type("login").op("access")
						.createBy(user.getUserId()).createor(user.getFullname()).build();
				LogUtils.saveLog(logPo);
			}else{
				LogPo logPo = LogUtils.create().request(getRequest()).type("loginError").op("access").createor(StringUtil.build("wechat-",user.getUserId())).build();
				LogUtils.saveLog(logPo);
				result = setResult(result, StateEnum.ERROR_EMPLOYEE.getCode(),
						I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_EMPLOYEE.getCode())), null);

			}

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ILLEGAL_LOGIN.getCode(), StateEnum.ILLEGAL_LOGIN.getText(), e);
		}

		return result;
	}

	/**
	 * Returns a small profile for the holder of an access token, but only when the 'check.code'
	 * field of the token's Redis hash equals the given code, ignoring case. Failures here are
	 * thrown as BaseException rather than written into the result.
	 */
	@ApiOperation(value = "第三方平台获取用户详细信息", notes = "第三方平台获取用户详细信息")
	public APIResult<Map<String, String>> getUserInfo(
			@ApiParam(name = "X-Authorization-access_token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@ApiParam(name = "X-Authorization-access-token", value = "访问令牌", required = false) @RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@ApiParam(name = "code", value = "凭证", required = true) @RequestParam(name = "code", required = true) String code) {

		APIResult<Map<String, String>> result = new APIResult<>();
		Map<String, String> data = new HashMap<>();

		// The underscore header wins; the hyphen header is used only when the first is blank.
		if (StringUtil.isBlank(accessToken)) {
			accessToken = accessTokenNomal;
		}

		// 处理TOKEN，如果配置为JWT则使用非JWT的accessToken
		String atkey = appConfig.getRedisKey("access.token", toRedisToken(accessToken));
		// Converted to its Redis form first, as in logout, so the hash key matches the one written
		// at token issue.
		Object codeObject = RedisUtil.redisTemplate.opsForHash().get(atkey, "check.code");
		//判断code跟accessToken对不对
		if (BeanUtils.isNotEmpty(codeObject) && codeObject.toString().equalsIgnoreCase(code)) {
			//用accessToken获取用户
			APIResult<Map<String, Object>> userResult = context(accessToken, accessToken, null);
			// The 'employee' entry of the context map is cast to PartyEmployeePo; a failed context
			// call gives null, which leads to ILLEGAL_ACCOUNT_NOT_EXIST.
			PartyEmployeePo user = userResult.isSuccess() ? (PartyEmployeePo) userResult.getData().get("employee") : null;

			if (BeanUtils.isNotEmpty(user)) {
				// Only these six fields are copied into the response map.
				data.put("account", user.getAccount());
				data.put("mobile", user.getMobile());
				data.put("email", user.getEmail());
				data.put("name", user.getName());
				data.put("gender", user.getGender());
				data.put("tenantId", user.getTenantId());
				result.setData(data);
			} else {
				throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_EXIST.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_EXIST.getText());
			}

		} else {
			// A missing check code or a code that does not match rejects the request with
			// ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.
			throw new BaseException(StateEnum.ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.getCode(), StateEnum.ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.getText());
		}

		return result;
	}

	/**
	 * Builds the JustAuth request for a source from properties named
	 * 'justauth.type.<source>.<field>'. The source is matched lower-cased: dingtalk uses app and
	 * client credentials, wechat_enterprise adds the agent id, qq and wechat_open use only the
	 * client id and secret. Any other source throws AuthException.
	 */
	private AuthRequest getAuthRequest(String source, String redirectUri) {

		AuthRequest authRequest = null;

		// All five properties are read for every source, even those a given provider does not use;
		// the property names use the source as given, not lower-cased.
		String appId = AppUtil.getProperty(StringUtil.build("justauth.type.", source, ".app-id"));
		String appSecret = AppUtil.getProperty(StringUtil.build("justauth.type.", source, ".app-secret"));
		String clientId = AppUtil.getProperty(StringUtil.build("justauth.type.", source, ".client-id"));
		String clientSecret = AppUtil.getProperty(StringUtil.build("justauth.type.", source, ".client-secret"));
		String agentId = AppUtil.getProperty(StringUtil.build("justauth.type.", source, ".agent-id"));

		// Lower-casing makes the match ignore case, so 'QQ' and 'qq' select the same request.
		switch (source.toLowerCase()) {
			case "dingtalk":
				authRequest = new IBPSAuthDingTalkRequest(AuthConfig.builder()
						.appId(appId)
						.appSecret(appSecret)
						.clientId(clientId)
						.clientSecret(clientSecret)
						.redirectUri(redirectUri)
						.build());
				break;
			case "wechat_enterprise":
				// 企业微信
				authRequest = new AuthWeChatEnterpriseQrcodeRequest(AuthConfig.builder()
						.clientId(clientId)
						.clientSecret(clientSecret)
						.redirectUri(redirectUri)
						.agentId(agentId)
						.build());
				break;
			case "qq":
				authRequest = new AuthQqRequest(AuthConfig.builder()
						.clientId(clientId)
						.clientSecret(clientSecret)
						.redirectUri(redirectUri)
						.build());
				break;
			case "wechat_open":
				authRequest = new AuthWeChatOpenRequest(AuthConfig.builder()
						.clientId(clientId)
						.clientSecret(clientSecret)
						.redirectUri(redirectUri)
						.build());
				break;
			default:
				break;
		}
		// Reached only for an unknown source, since each case assigns a request.
		if (null == authRequest) {
			throw new AuthException("未获取到有效的Auth配置");
		}

		return authRequest;
	}
}
