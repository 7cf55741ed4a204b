/*
 * Sends and checks SMS verification codes through the Aliyun SendSms API, using redis as shared
 * storage between the two steps. enterprise stores a fresh code under
 * prefix:register_mobile:<mobile> before calling the API, and removes it again if sending fails.
 * validate later reads the same key and deletes it after one successful match. Both methods use
 * the static string template set up by RedisTemplateConfig, so they only work after that
 * initialisation has run.
 */
package com.lc.ibps.cloud.oauth.server.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/**
 * 阿里云短信验证码（sms.aliyun.*）：验证码保存在 redis 的 register_mobile 键下
 */
public class AliyunMessageUtil {

	private static final Logger logger = LoggerFactory.getLogger(AliyunMessageUtil.class);

	private static final String KEY = "register_mobile";

	/**
	 * 生成 6 位验证码，保存到 redis 后通过阿里云 SendSms（企业模板）发送
	 */
	public static APIResult<Void> enterprise(AppConfig appConfig, String mobile) {
		APIResult<Void> result = new APIResult<>();
		// Six random decimal digits, so leading zeros are possible, for example 042917; the value
		// is compared as a string and never as a number.
		String code = RandomUtil.randomNumbers(6);
		String key = appConfig.getRedisKey(KEY, mobile);
		// The code is written before the SMS request goes out, so the user can be validated as
		// soon as the message arrives. Expiry defaults to 300 seconds when sms.aliyun.code-timeout
		// is unset.
		long timeout = AppUtil.getProperty("sms.aliyun.code-timeout", Long.class, 300L);
		RedisUtil.redisTemplateString.opsForValue().set(key, code, timeout, TimeUnit.SECONDS);

		String regionId = AppUtil.getProperty("sms.aliyun.region-id", "cn-hangzhou");
		// A new client is built for every message and shut down in the finally block, whether
		// sending succeeds or fails.
		DefaultAcsClient client = new DefaultAcsClient(DefaultProfile.getProfile(regionId,
				AppUtil.getProperty("sms.aliyun.access-key-id"), AppUtil.getProperty("sms.aliyun.access-key-secret")));
		try {
			CommonRequest request = new CommonRequest();
			request.setSysMethod(MethodType.POST);
			request.setSysDomain(AppUtil.getProperty("sms.aliyun.domain", "dysmsapi.aliyuncs.com"));
			// ProtocolType.valueOf only matches exact constant names, so the configured value is
			// upper-cased first: "https" becomes HTTPS.
			request.setSysProtocol(ProtocolType.valueOf(AppUtil.getProperty("sms.aliyun.protocol", "HTTPS").toUpperCase()));
			request.setSysVersion("2017-05-25");
			request.setSysAction("SendSms");
			request.putQueryParameter("RegionId", regionId);
			request.putQueryParameter("PhoneNumbers", mobile);
			request.putQueryParameter("SignName", AppUtil.getProperty("sms.aliyun.sign-name"));
			request.putQueryParameter("TemplateCode", AppUtil.getProperty("sms.aliyun.template-code"));
			// The template variable is sent as JSON, for example {"code":"042917"}, and is filled
			// into the configured template.
			request.putQueryParameter("TemplateParam", new JSONObject().set("code", code).toString());

			CommonResponse response = client.getCommonResponse(request);
			JSONObject data = JSONUtil.parseObj(response.getData());
			// The API can answer without a ClientException yet still refuse the message. Any
			// response Code other than OK, compared without regard to case, is treated as a
			// failure, and its Code and Message are recorded as the cause.
			if (!"OK".equalsIgnoreCase(data.getStr("Code"))) {
				fail(result, key, data.getStr("Code") + ": " + data.getStr("Message"));
			} else if (logger.isDebugEnabled()) {
				logger.debug("sms sent to {}, biz id {}.", mobile, data.getStr("BizId"));
			}
		} catch (ClientException e) {
			logger.error("send sms to {} failed: {}", mobile, e.getMessage(), e);
			// Network or service errors raised by the SDK take the same failure path as a refused
			// message, so the caller always gets an APIResult and never this exception.
			fail(result, key, e.getErrCode() + ": " + e.getErrMsg());
		} finally {
			client.shutdown();
		}
		return result;
	}

	/**
	 * 校验短信验证码：不存在或不一致时抛出异常，一致时删除（一次有效）
	 */
	public static void validate(AppConfig appConfig, String mobile, String code) {
		String key = appConfig.getRedisKey(KEY, mobile);
		String stored = RedisUtil.redisTemplateString.opsForValue().get(key);
		// A missing key covers both expiry and a code already used. A null code argument never
		// matches, because equals is called on the stored value.
		if (stored == null || !stored.equals(code)) {
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
		}
		// Deleting only after a match means wrong guesses leave the code usable until it expires,
		// while a correct one makes it single-use.
		RedisUtil.redisTemplateString.delete(key);
	}

	/** 发送失败：记录原因，并删除未送达的验证码 */
	private static void fail(APIResult<Void> result, String key, String cause) {
		result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
		result.setMessage(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getText());
		result.setCause(cause);
		// Removing the key means a code the user never received cannot later pass validate.
		RedisUtil.redisTemplateString.delete(key);
	}
}
