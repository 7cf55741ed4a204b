/*
 * Binds user.* properties for client encryption and the login captcha, and fronts the
 * behavior-captcha library. Behavior captchas run in three steps: getCaptcha issues a puzzle,
 * checkCaptcha checks the user's answer, and verificationCaptcha checks the resulting
 * captchaVerification at login. All three go through one lazily built CaptchaService. Its cache is
 * Redis when RedisUtil's string template exists at first use, else the library's local cache.
 * encrypt1 and encrypt turn an incoming password into its stored SHA-256 form, and the nested
 * Captcha class decides per type whether the image or behavior path applies.
 */
package com.lc.ibps.cloud.oauth.server.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

import com.anji.captcha.model.common.Const;
import com.anji.captcha.model.common.ResponseModel;
import com.anji.captcha.model.vo.CaptchaVO;
import com.anji.captcha.service.CaptchaCacheService;
import com.anji.captcha.service.CaptchaService;
import com.anji.captcha.service.impl.CaptchaServiceFactory;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.cloud.oauth.entity.CaptchaVo;
import com.lc.ibps.cloud.oauth.exception.NonMatchCaptchaException;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import cn.hutool.captcha.AbstractCaptcha;
import cn.hutool.captcha.LineCaptcha;

/**
 * 用户配置（user.*）：客户端加密策略、登录验证码、密码加密。
 * <p>
 * 行为验证码（滑块 blockPuzzle / 点选 clickWord）使用 com.anji-plus:captcha，缓存放在 redis（不可用时为本地缓存）。
 */
@Component
@ConfigurationProperties(prefix = "user")
public class UserConfig {

	/** 客户端加密策略（user.client-encrypt.*） */
	private Encrypt clientEncrypt = new Encrypt();
	/** 登录验证码（user.captcha.*） */
	private Captcha captcha = new Captcha();

	/** 行为验证码服务，首次使用时创建 */
	private volatile CaptchaService captchaService;

	public Encrypt getClientEncrypt() {
		return clientEncrypt;
	}

	public void setClientEncrypt(Encrypt clientEncrypt) {
		this.clientEncrypt = clientEncrypt;
	}

	public Captcha getCaptcha() {
		return captcha;
	}

	public void setCaptcha(Captcha captcha) {
		this.captcha = captcha;
	}

	/**
	 * 获取行为验证码（底图、滑块/文字、token、secretKey）
	 */
	public Object getCaptcha(CaptchaVo captchaVo) {
		// Only the type and requestId are passed on; requestId becomes the library's clientUid.
		CaptchaVO vo = new CaptchaVO();
		vo.setCaptchaType(captchaVo.getCaptchaType());
		vo.setClientUid(captchaVo.getRequestId());
		ResponseModel response = captchaService().get(vo);
		if (!response.isSuccess()) {
			// A library failure becomes a BaseException with ILLEGAL_VALID_CODE and the library's
			// message, so callers see one exception type.
			throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), response.getRepMsg());
		}
		return response.getRepData();
	}

	/**
	 * 核对行为验证码（token + pointJson），通过后客户端以 captchaVerification 登录
	 */
	public Object checkCaptcha(CaptchaVo captchaVo) {
		CaptchaVO vo = new CaptchaVO();
		vo.setCaptchaType(captchaVo.getCaptchaType());
		vo.setToken(captchaVo.getToken());
		vo.setPointJson(captchaVo.getPointJson());
		vo.setClientUid(captchaVo.getRequestId());
		ResponseModel response = captchaService().check(vo);
		// Failure maps to ILLEGAL_NON_MATCH_CAPTCHA, a different code from getCaptcha's, so a
		// wrong answer can be told apart from a failure to issue a puzzle.
		if (!response.isSuccess()) {
			throw new BaseException(StateEnum.ILLEGAL_NON_MATCH_CAPTCHA.getCode(), response.getRepMsg());
		}
		return response.getRepData();
	}

	/**
	 * 登录时二次校验行为验证码，一次有效；不通过抛出 NonMatchCaptchaException
	 *
	 * @param captcha   二次校验参数 captchaVerification
	 * @param requestId 请求ID
	 */
	public void verificationCaptcha(String captcha, String requestId) {
		CaptchaVO vo = new CaptchaVO();
		// captchaVerification and requestId are the only inputs; the captcha type is not set here.
		vo.setCaptchaVerification(captcha);
		vo.setClientUid(requestId);
		ResponseModel response = captchaService().verification(vo);
		if (!response.isSuccess()) {
			// Unlike the two methods above, failure throws NonMatchCaptchaException with the
			// library message appended, which login handling can catch as a captcha mismatch.
			throw new NonMatchCaptchaException("验证码不正确！" + response.getRepMsg());
		}
	}

	/**
	 * 密码加密：first 为存储形式（SHA-256），second 为解密后的明文（用于长度策略）
	 */
	public Pair<String, String> encrypt1(String password) {
		String plain = EncryptUtil.decryptPassword(password);
		// A null decryption result becomes empty text, so hashing never sees null and the plain
		// length seen by callers is 0.
		if (plain == null) {
			plain = "";
		}
		// first is what gets stored or compared; second is the plain password for policy checks
		// such as length.
		return Pair.of(EncryptUtil.encryptSha256(plain), plain);
	}

	/**
	 * 密码的存储形式
	 */
	public String encrypt(String password) {
		// Drops the plain text, for callers that need only the stored form.
		return encrypt1(password).getFirst();
	}

	private CaptchaService captchaService() {
		// Double-checked locking: the volatile field makes a fully built service visible to other
		// threads, and the second null check inside the lock stops two threads from each building
		// a service.
		if (captchaService == null) {
			synchronized (this) {
				if (captchaService == null) {
					Properties config = new Properties();
					config.put(Const.CAPTCHA_TYPE, "default");
					config.put(Const.CAPTCHA_WATER_MARK, "IBPS");
					// 点选验证码的默认字体（SourceHanSansCN-Normal.otf）不在包内，用包内自带的字体
					config.put(Const.CAPTCHA_FONT_TYPE, "WenQuanZhengHei.ttf");
					// The cache choice is made once, at first use; if the Redis template is still
					// null then, the local cache stays in use for this instance.
					if (RedisUtil.redisTemplateString != null) {
						RedisCaptchaCache cache = new RedisCaptchaCache();
						// Registration in the factory's cache map must come before getInstance, so
						// the factory finds the "redis" type named in the config.
						CaptchaServiceFactory.cacheService.put(cache.type(), cache);
						config.put(Const.CAPTCHA_CACHETYPE, cache.type());
					} else {
						config.put(Const.CAPTCHA_CACHETYPE, "local");
					}
					captchaService = CaptchaServiceFactory.getInstance(config);
				}
			}
		}
		return captchaService;
	}

	/**
	 * 行为验证码的 redis 缓存
	 */
	private static class RedisCaptchaCache implements CaptchaCacheService {

		/**
		 * Each key is placed under AppConfig.getRedisKey with the "captcha" group, and the
		 * AppConfig bean is fetched anew on every call.
		 */
		private String key(String key) {
			return AppUtil.getBean(AppConfig.class).getRedisKey("captcha", key);
		}

		@Override
		public void set(String key, String value, long expiresInSeconds) {
			// The entry expires after expiresInSeconds, so stale captcha data is dropped by Redis.
			RedisUtil.redisTemplateString.opsForValue().set(key(key), value, expiresInSeconds, TimeUnit.SECONDS);
		}

		@Override
		public boolean exists(String key) {
			// hasKey can return null, which Boolean.TRUE.equals turns into false.
			return Boolean.TRUE.equals(RedisUtil.redisTemplateString.hasKey(key(key)));
		}

		@Override
		public void delete(String key) {
			RedisUtil.redisTemplateString.delete(key(key));
		}

		@Override
		public String get(String key) {
			return RedisUtil.redisTemplateString.opsForValue().get(key(key));
		}

		@Override
		public Long increment(String key, long val) {
			// Atomic in Redis; a missing key starts from zero, so increment("k", 1) on a new key
			// returns 1.
			return RedisUtil.redisTemplateString.opsForValue().increment(key(key), val);
		}

		@Override
		public String type() {
			// Must equal the value put under CAPTCHA_CACHETYPE, so the factory selects this cache.
			return "redis";
		}
	}

	/**
	 * 客户端加密策略：AES/CBC/PKCS5Padding，密钥 primaryKey，向量 ivKey
	 */
	public static class Encrypt {

		/** 是否开启客户端加密传输 */
		private boolean encrypt;
		/** 加密算法 */
		private String encryptName;
		/** 向量 */
		private String ivKey;
		/** 密钥 */
		private String primaryKey;
		/** 公钥 */
		private String publicKey;

		/**
		 * False when unset.
		 */
		public boolean isEncrypt() {
			return encrypt;
		}

		public void setEncrypt(boolean encrypt) {
			this.encrypt = encrypt;
		}

		public String getEncryptName() {
			return encryptName;
		}

		public void setEncryptName(String encryptName) {
			this.encryptName = encryptName;
		}

		public String getIvKey() {
			return ivKey;
		}

		public void setIvKey(String ivKey) {
			this.ivKey = ivKey;
		}

		/**
		 * Same key and IV naming as JwtUtil's AES step, which takes primaryKey as the cipher key
		 * and ivKey as the initial vector.
		 */
		public String getPrimaryKey() {
			return primaryKey;
		}

		public void setPrimaryKey(String primaryKey) {
			this.primaryKey = primaryKey;
		}

		public String getPublicKey() {
			return publicKey;
		}

		public void setPublicKey(String publicKey) {
			this.publicKey = publicKey;
		}
	}

	/**
	 * 登录验证码配置
	 */
	public static class Captcha {

		/** 干扰线数量 */
		private static final int LINE_COUNT = 20;

		/** 是否开启登录验证码 */
		private boolean enabled;
		/** 同一 IP 密码错误达到 retry 次后强制验证码 */
		private boolean forceEnabled = true;
		/** 需要验证码的密码错误次数 */
		private int retry = 3;
		/** 登录成功后清除错误次数与 IP 标记 */
		private boolean afterSuccessResetRetry = true;
		/** 验证码有效期（秒） */
		private long timeout = 300;
		/** 图片宽度 */
		private int width = 120;
		/** 图片高度 */
		private int height = 40;
		/** 字符个数 */
		private int codeCount = 4;
		/** 行为验证码类型，其他类型为图片验证码 */
		private List<String> behaviorTypes = new ArrayList<>();

		/**
		 * true 为图片验证码模式（hutool），false 为行为验证码模式
		 */
		public boolean getCaptchaMode(String captchaType) {
			// Example with behaviorTypes [blockPuzzle, clickWord]: "clickWord" gives false
			// (behavior), while "image" or null gives true (image). With the default empty list,
			// every type is image mode. A null list makes any non-null type throw.
			return captchaType == null || !behaviorTypes.contains(captchaType);
		}

		/**
		 * 新建图片验证码（可序列化，存入 redis）
		 */
		public AbstractCaptcha getCaptcha() {
			// Each call builds a new captcha sized from the current settings; the defaults give a
			// 120×40 image with 4 characters and 20 noise lines.
			return new LineCaptcha(width, height, codeCount, LINE_COUNT);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isForceEnabled() {
			return forceEnabled;
		}

		public void setForceEnabled(boolean forceEnabled) {
			this.forceEnabled = forceEnabled;
		}

		public int getRetry() {
			return retry;
		}

		public void setRetry(int retry) {
			this.retry = retry;
		}

		public boolean isAfterSuccessResetRetry() {
			return afterSuccessResetRetry;
		}

		public void setAfterSuccessResetRetry(boolean afterSuccessResetRetry) {
			this.afterSuccessResetRetry = afterSuccessResetRetry;
		}

		/**
		 * Default 300 seconds, which is five minutes.
		 */
		public long getTimeout() {
			return timeout;
		}

		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getCodeCount() {
			return codeCount;
		}

		public void setCodeCount(int codeCount) {
			this.codeCount = codeCount;
		}

		public List<String> getBehaviorTypes() {
			return behaviorTypes;
		}

		public void setBehaviorTypes(List<String> behaviorTypes) {
			this.behaviorTypes = behaviorTypes;
		}
	}
}
