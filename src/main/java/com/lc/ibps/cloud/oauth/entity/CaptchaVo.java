/*
 * Carries captcha requests for both image and behavior captchas. UserConfig copies it onto the
 * captcha library's CaptchaVO: requestId becomes clientUid in the get, check and verification
 * calls, while token and pointJson are passed only by checkCaptcha.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 验证码请求对象
 */
public class CaptchaVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 请求ID */
	private String requestId;
	/** 时间戳，原样返回 */
	private Long ts;
	/** 验证码类型（图片验证码或行为验证码 blockPuzzle/clickWord） */
	private String captchaType;
	/** 行为验证码令牌（获取时返回，校验时传入） */
	private String token;
	/** 行为验证码坐标（可能已按 secretKey 加密） */
	private String pointJson;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public String getCaptchaType() {
		return captchaType;
	}

	public void setCaptchaType(String captchaType) {
		this.captchaType = captchaType;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPointJson() {
		return pointJson;
	}

	public void setPointJson(String pointJson) {
		this.pointJson = pointJson;
	}
}
