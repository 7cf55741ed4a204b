/*
 * Carries the body of a user login. Besides account and password, it holds the captcha fields, the
 * tenant to log into and a flag for tenant-admin login. For behavior captchas, the captcha field
 * holds the captchaVerification value, which UserConfig.verificationCaptcha checks together with
 * requestId.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 用户登录请求对象
 */
public class LoginVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 账号（账号、手机或邮箱） */
	private String username;
	/** 密码（可能为客户端加密后的密文） */
	private String password;
	/** 验证码请求ID */
	private String requestId;
	/** 验证码（行为验证码时为二次校验参数 captchaVerification） */
	private String captcha;
	/** 验证码类型 */
	private String captchaType;
	/** 手机验证码 */
	private String phoneCaptcha;
	/** 租户ID */
	private String tenantId;
	/** 租户编码 */
	private String tenantCode;
	/** 是否租户管理员登录 */
	private boolean admin;
	/** 客户端标识 */
	private String clientKey;
	/** 第三方平台校验码 */
	private String check_code;

	/**
	 * No-argument constructor for bean-style binding; every field starts null and admin starts
	 * false.
	 */
	public LoginVo() {
	}

	/**
	 * Sets only the four core fields; the tenant fields stay null and admin stays false.
	 */
	public LoginVo(String username, String password, String requestId, String captcha) {
		this.username = username;
		this.password = password;
		this.requestId = requestId;
		this.captcha = captcha;
	}

	/**
	 * Runs the four-argument constructor first, then adds tenantId and admin; tenantCode is left
	 * null.
	 */
	public LoginVo(String username, String password, String requestId, String captcha, String tenantId, boolean admin) {
		this(username, password, requestId, captcha);
		this.tenantId = tenantId;
		this.admin = admin;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public String getCaptchaType() {
		return captchaType;
	}

	public void setCaptchaType(String captchaType) {
		this.captchaType = captchaType;
	}

	public String getPhoneCaptcha() {
		return phoneCaptcha;
	}

	public void setPhoneCaptcha(String phoneCaptcha) {
		this.phoneCaptcha = phoneCaptcha;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	/**
	 * Primitive boolean, so an absent value binds as false rather than null.
	 */
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	/**
	 * The snake_case accessor keeps the bound name check_code, the same as on AuthorizeCheckVo.
	 */
	public String getCheck_code() {
		return check_code;
	}

	public void setCheck_code(String check_code) {
		this.check_code = check_code;
	}
}
