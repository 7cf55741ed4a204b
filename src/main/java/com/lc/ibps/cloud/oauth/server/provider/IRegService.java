package com.lc.ibps.cloud.oauth.server.provider;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.vo.ChangePasswdVo;
import com.lc.ibps.register.vo.ResetPasswordVo;

/**
 * 注册服务（/register），实现：RegisterProvider
 */
@RequestMapping("/register")
@ResponseBody
public interface IRegService {

	/** 系统变量：registerEnabled、tenantEnabled、clientEncrypt */
	@GetMapping("/systemInfo")
	APIResult<Map<String, Object>> systemInfo();

	/** 是否注册模式 */
	@GetMapping("/open")
	APIResult<Boolean> open();

	/** 是否租户模式 */
	@GetMapping("/openTenant")
	APIResult<Boolean> openTenant();

	/** 获取注册信息 */
	@GetMapping("/get")
	APIResult<RegDataPo> get(@RequestParam(name = "mobile", required = true) String mobile);

	/** 修改密码 */
	@PostMapping("/changePassword")
	APIResult<Void> changePassword(@RequestBody(required = true) ChangePasswdVo changePasswdVo);

	/** 注册 */
	@PostMapping("/register")
	APIResult<Void> register(@RequestBody(required = true) RegDataPo regDataPo);

	/** 重置密码-用户注册使用 */
	@PostMapping("/resetPasswd")
	APIResult<Void> resetPasswd(@RequestBody(required = true) RegDataPo regDataPo);

	/** 重置密码-登录界面忘记密码（手机或邮箱验证码） */
	@PostMapping("/resetPasswd/forget")
	APIResult<Void> resetPasswd(@RequestBody(required = true) ResetPasswordVo resetPasswordVo);

	/** 重置密码-企业租户注册使用 */
	@PostMapping("/resetPasswdTenant")
	APIResult<Void> resetPasswdTenant(@RequestBody(required = true) RegDataPo regDataPo);

	/** 个人发送短信验证码 */
	@GetMapping("/sendSms")
	APIResult<Void> sendSms(@RequestParam(name = "mobile", required = true) String mobile,
			@RequestParam(name = "forget", required = true) boolean forget);

	/** 个人发送验证码（短信或邮件） */
	@GetMapping("/sendCaptcha")
	APIResult<Void> sendCaptcha(@RequestParam(name = "mobile", required = false) String mobile,
			@RequestParam(name = "email", required = false) String email,
			@RequestParam(name = "forget", required = true) boolean forget);

	/** 企业租户发送短信验证码 */
	@GetMapping("/sendSmsTenant")
	APIResult<Void> sendSmsTenant(@RequestParam(name = "mobile", required = true) String mobile,
			@RequestParam(name = "forget", required = true) boolean forget);
}
