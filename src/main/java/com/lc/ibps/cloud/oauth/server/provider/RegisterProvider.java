/*
 * Serves the self-service account endpoints: reporting registration and tenant flags, registering
 * by mobile, sending verification codes by SMS or email, and changing or resetting passwords for
 * registered, employee or tenant users. Each method builds an APIResult, catches every exception,
 * and turns it into a state code plus a localized cause, so callers read failures from the result.
 * Verification codes are shared through Redis: a send method stores a code under a key from
 * appConfig.getRedisKey, and a later register or reset call must present the same code before it
 * changes data. After a password changes, the user and token caches are cleared for that user id.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.org.exception.OrgException;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.CaptchaUtils;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.server.util.AliyunMessageUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.mail.EmailUtil;
import com.lc.ibps.components.mail.model.Mail;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.spi.SpiUserService;
import com.lc.ibps.org.spi.SpiUserServiceUtil;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.vo.ChangePasswdVo;
import com.lc.ibps.register.vo.ResetPasswordVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 注册服务接口。
 */
@Api(tags = "用户注册中心", value = "注册")
@Service
public class RegisterProvider extends BaseProvider implements IRegService {

	/**
	 * Redis key prefix for email codes; sendCaptcha writes under it and the ResetPasswordVo
	 * overload of resetPasswd reads and deletes under it, so both must keep the same prefix.
	 */
	private static final String EMAIL_KEY = "register_email";

	@Resource
	@Lazy
	private IUserService iUserService;

	/**
	 * 获得系统配置信息
	 */
	@ApiOperation(value = "系统变量", notes = "系统变量")
	public APIResult<Map<String, Object>> systemInfo() {
		// Repositories, regData, partyUser, appConfig, userConfig and logger are not declared here
		// and come from the superclass chain.
		APIResult<Map<String, Object>> result = new APIResult<>();
		try {
			Map<String, Object> map = new HashMap<>();
			// Gives a client, in one call, the same flags open and openTenant return, plus whether
			// it must encrypt passwords before sending them.
			map.put("registerEnabled", RegDBConstants.REGISTER_ENABLED);
			map.put("tenantEnabled", TenantUtil.isTenantEnabled());
			map.put("clientEncrypt", userConfig.getClientEncrypt());
			result.setData(map);
		} catch (Exception e) {
			// Any failure here is reported with the ERROR_BPMN code and text, not a
			// registration-specific code.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 获得注册模式是否开启
	 *
	 * @return
	 */
	@ApiOperation(value = "是否注册模式", notes = "是否注册模式")
	public APIResult<Boolean> open() {
		APIResult<Boolean> result = new APIResult<>();
		try {
			result.setData(RegDBConstants.REGISTER_ENABLED);
		} catch (Exception e) {
			// The cause is looked up under the key "state." plus the numeric state, with the
			// analysed exception cause as its argument.
			result.setState(StateEnum.ILLEGAL_OBTAIN_REGISTRATION_STATUS.getCode());
			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}

		return result;
	}

	@ApiOperation(value = "是否租户模式", notes = "是否租户模式")
	public APIResult<Boolean> openTenant() {
		APIResult<Boolean> result = new APIResult<>();
		try {
			// Only reports the tenant switch; nothing here changes it.
			result.setData(TenantUtil.isTenantEnabled());
		} catch (Exception e) {
			result.setState(StateEnum.ILLEGAL_OBTAIN_TENANT_MODE_STATUS.getCode());
			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 获得注册信息
	 *
	 * @param mobile 手机号
	 * @return
	 */
	@ApiOperation(value = "获取注册信息", notes = "获取注册信息")
	public APIResult<RegDataPo> get(@ApiParam(name = "mobile", value = "手机号码", required = true) @RequestParam(name = "mobile", required = true) String mobile) {
		APIResult<RegDataPo> result = new APIResult<>();
		try {
			// When registration is off, data is never set, so the caller gets an APIResult with no
			// payload rather than an error.
			if (RegDBConstants.REGISTER_ENABLED) {
				RegDataPo regDataPo = regDataRepository.getByMobile(mobile);
				result.setData(regDataPo);

			}
		} catch (Exception e) {
			result.setState(StateEnum.ILLEGAL_OBTAIN_REGISTRATION_STATUS.getCode());
			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}
		return result;
	}

	@ApiOperation(value = "修改密码", notes = "修改密码", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> changePassword(@ApiParam(name = "changePasswdVo", value = "用户修改密码对象", required = true) @RequestBody(required = true) ChangePasswdVo changePasswdVo) {
		APIResult<Void> result = new APIResult<>();
		try {
			// Only the first id is used; an empty array or a missing record fails with a runtime
			// exception and is reported as ILLEGAL_USER_MODIFY_PASSWORD by the generic catch.
			String[] userIds = changePasswdVo.getUserIds();
			// All three passwords arrive encrypted by the client and are decrypted before any
			// comparison, so the equality checks below work on plain text.
			String primitivePassword = EncryptUtil.decryptPassword(changePasswdVo.getPrimitivePassword());
			String newPassword = EncryptUtil.decryptPassword(changePasswdVo.getNewPassword());
			String repeatPassword = EncryptUtil.decryptPassword(changePasswdVo.getRepeatPassword());
			// The stored password is compared as a SHA-256 digest of the decrypted old password,
			// so a wrong old password fails before the new ones are looked at.
			String enPassword = EncryptUtil.encryptSha256(primitivePassword);
			RegDataPo regPo = regDataRepository.get(userIds[0]);
			if (!enPassword.equals(regPo.getPassWd())) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.changePassword.ex.incorrect"));
			}
			// Checks run in order: old password correct, new matches repeat, new differs from old;
			// the first failing one sets the message.
			if (!newPassword.equals(repeatPassword)) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.changePassword.ex.notEqual"));
			}
			if (primitivePassword.equals(newPassword)) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.changePassword.ex.equal"));
			}
			// The plain new password is handed to updatePasswd; whatever encoding it needs is up
			// to regData.
			regPo.setPassWd(newPassword);
			regData.updatePasswd(regPo);

			// 清除用户缓存和令牌缓存
			iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regPo.getId());
			iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regPo.getId());
		} catch (OrgException e) {
			// Messages from the checks above are already localized, so they become the cause
			// directly instead of going through the "state." key lookup.
			result.setState(StateEnum.ILLEGAL_USER_MODIFY_PASSWORD.getCode());
			result.setCause(e.getMessage());
			logger.error("{}", e.getMessage(), e);
		} catch (Exception e) {
			// Keeps a state set before the throw and only replaces the success code with the
			// generic failure for this operation.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_USER_MODIFY_PASSWORD.getCode());
			}
			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 注册
	 *
	 * @param regDataPo 用户注册对象
	 * @return
	 */
	@ApiOperation(value = "注册", notes = "传入注册对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> register(@ApiParam(name = "regDataPo", value = "用户注册对象", required = true) @RequestBody(required = true) RegDataPo regDataPo) {
		APIResult<Void> result = new APIResult<>();
		try {
			String code = regDataPo.getValidCode();
			// The code comes from Redis under the register_mobile key for this mobile; a missing
			// key means no code was sent or it has expired.
			String validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register_mobile", regDataPo.getMobile()));
			// Example: if no code was stored, state becomes the expired-or-mismatch code, the
			// BaseException is caught below, and because the state is no longer success it is kept
			// and the cause is read from "state." plus that code.
			if (validCode == null) {
				result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
				throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
						StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
			}
			// 校验验证码
			if (!validCode.equalsIgnoreCase(code)) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
			}
			// 解密密码
			regDataPo.setPassWd(EncryptUtil.decryptPassword(regDataPo.getPassWd()));

			// Checked against the mobile before the record is created.
			regDataRepository.isExist(regDataPo.getMobile());
			regData.create(regDataPo);
			// The code is removed only after create succeeds, so a failed registration leaves it
			// in Redis for another try until it expires.
			RedisUtil.redisTemplateString.delete(appConfig.getRedisKey("register_mobile", regDataPo.getMobile())); // 注册后直接删除该验证码
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.register"));
		} catch (Exception e) {
			// Same rule as elsewhere: a specific state set before the throw wins, otherwise
			// ILLEGAL_USER_REGISTRATION is used.
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_USER_REGISTRATION.getCode());
			}

			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);

		}

		return result;
	}

	/**
	 * 重置密码-用户注册使用
	 *
	 * @param regDataPo 用户注册对象
	 * @return
	 */
	@ApiOperation(value = "重置密码-用户注册使用", notes = "传入注册对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> resetPasswd(@ApiParam(name = "regDataPo", value = "用户注册对象", required = true) @RequestBody(required = true) RegDataPo regDataPo) {
		APIResult<Void> result = new APIResult<>();
		try {
			String code = regDataPo.getValidCode();
			String validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register_mobile", regDataPo.getMobile()));
			if (validCode == null) {
				result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
				throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
						StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
			}
			// 校验验证码
			if (!validCode.equalsIgnoreCase(code)) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
			}
			// The request password is saved first because regDataPo is replaced by the stored
			// record on the next line, which would otherwise lose it.
			String pwd = regDataPo.getPassWd();
			// If no record exists for the mobile, the next line throws and the generic catch
			// reports ILLEGAL_PASSWORD_RESET.
			regDataPo = regDataRepository.getByMobile(regDataPo.getMobile());
			// 解密密码
			regDataPo.setPassWd(EncryptUtil.decryptPassword(pwd));
			regData.updatePasswd(regDataPo);
			// The key is built from the stored record's mobile, which was looked up by the same
			// mobile, so it matches the key checked above.
			RedisUtil.redisTemplateString.delete(appConfig.getRedisKey("register_mobile", regDataPo.getMobile())); // 重置密码后直接删除该验证码

			// 清除用户缓存和令牌缓存
			iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regDataPo.getId());
			iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regDataPo.getId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd"));
		} catch (Exception e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
			}

			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 重置密码-登陆界面忘了密码
	 *
	 * @param resetPasswordVo 用户重置密码对象
	 * @return
	 */
	@ApiOperation(value = "重置密码-登陆界面忘了密码", notes = "传入重置对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> resetPasswd(@ApiParam(name = "resetPasswordVo", value = "用户重置密码对象", required = true) @RequestBody(required = true) ResetPasswordVo resetPasswordVo) {
		APIResult<Void> result = new APIResult<>();
		try {
			String code = resetPasswordVo.getValidCode();
			String validCode = null;
			// A mobile takes priority: when both mobile and email are given, only the SMS code is
			// checked and the email is ignored.
			if (StringUtil.isNotBlank(resetPasswordVo.getMobile())) {
				validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register_mobile", resetPasswordVo.getMobile()));
			} else { // 邮箱方式
				if (StringUtil.isNotBlank(resetPasswordVo.getEmail())) {
					validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey(EMAIL_KEY, resetPasswordVo.getEmail()));
				} else {
					// With neither mobile nor email there is no key to read, so the call stops
					// with the missing-parameter state.
					result.setState(StateEnum.ERROR_SAAS_REGISTER_MISSING_PARAMETER_PHONE_NUMBER_OR_EMAIL.getCode());
					throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_MISSING_PARAMETER_PHONE_NUMBER_OR_EMAIL.getCode(),
							StateEnum.ERROR_SAAS_REGISTER_MISSING_PARAMETER_PHONE_NUMBER_OR_EMAIL.getText());
				}
			}

			if (validCode == null) {
				result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
				throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
						StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
			}
			// 校验验证码
			if (!validCode.equalsIgnoreCase(code)) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
			}

			// The account is found through the employee table by MOBILE_ or EMAIL_, following the
			// same mobile-first choice as the code lookup; only one row is requested.
			QueryFilter queryFilter = new DefaultQueryFilter();
			queryFilter.setPageLimitOne();
			if (StringUtil.isNotBlank(resetPasswordVo.getMobile())) {
				queryFilter.addFilterWithRealValue("MOBILE_", resetPasswordVo.getMobile(), resetPasswordVo.getMobile(), QueryOP.EQUAL);
			} else if (StringUtil.isNotBlank(resetPasswordVo.getEmail())) {
				queryFilter.addFilterWithRealValue("EMAIL_", resetPasswordVo.getEmail(), resetPasswordVo.getEmail(), QueryOP.EQUAL);
			}

			List<PartyEmployeePo> employees = partyEmployeeRepository.query(queryFilter);
			if (BeanUtils.isEmpty(employees)) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
			}

			// The employee id is used directly as the id of the user whose password is reset.
			String userId = employees.get(0).getId();

			PartyUserPo po = partyUserRepository.get(userId);
			// Unlike the registration flows, this writes the decrypted password to the
			// organization user record through partyUser.
			po.setPassword(EncryptUtil.decryptPassword(resetPasswordVo.getPassWd()));   // 解密密码

			partyUser.updatePassword(po);

			// 验证码使用后删除
			if (StringUtil.isNotBlank(resetPasswordVo.getMobile())) {
				RedisUtil.redisTemplateString.delete(appConfig.getRedisKey("register_mobile", resetPasswordVo.getMobile()));
			} else if (StringUtil.isNotBlank(resetPasswordVo.getEmail())) {
				RedisUtil.redisTemplateString.delete(appConfig.getRedisKey(EMAIL_KEY, resetPasswordVo.getEmail()));
			}

			// 清除用户缓存和令牌缓存
			iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), po.getId());
			iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), po.getId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd"));

		} catch (OrgException e) {
			// A missing employee raises OrgException, whose localized message becomes the cause
			// under ILLEGAL_PASSWORD_RESET.
			result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
			result.setCause(e.getMessage());
			logger.error("{}", e.getMessage(), e);
		} catch (Exception e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
			}

			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 重置密码-企业注册使用
	 *
	 * @param regDataPo 用户注册对象
	 * @return
	 */
	@ApiOperation(value = "重置密码-企业注册使用", notes = "传入注册对象", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> resetPasswdTenant(@ApiParam(name = "regDataPo", value = "用户注册对象", required = true) @RequestBody(required = true) RegDataPo regDataPo) {
		APIResult<Void> result = new APIResult<>();
		try {
			String code = regDataPo.getValidCode();
			String validCode = RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("register_mobile", regDataPo.getMobile()));
			if (validCode == null) {
				result.setState(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode());
				throw new BaseException(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(),
						StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getText());
			}
			// 校验验证码
			if (!validCode.equalsIgnoreCase(code)) {
				result.setState(StateEnum.ILLEGAL_VALID_CODE.getCode());
				throw new BaseException(StateEnum.ILLEGAL_VALID_CODE.getCode(), StateEnum.ILLEGAL_VALID_CODE.getText());
			}
			// Tenant accounts are handled by a user service loaded through SpiUserServiceUtil,
			// with the mobile as the account name.
			SpiUserService service = SpiUserServiceUtil.load();
			service.updateTenantPassword(regDataPo.getMobile(), EncryptUtil.decryptPassword(regDataPo.getPassWd()));
			// The id is fetched after the update so the caches below can be cleared for the right
			// user; an unknown account fails here and is reported as ILLEGAL_PASSWORD_RESET.
			regDataPo.setId(service.getByAccount(regDataPo.getMobile()).getId());

			// 清除用户缓存和令牌缓存
			iUserService.cleanUserCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regDataPo.getId());
			iUserService.cleanTokenCache(ContextUtil.getCurrentAccessToken(), ContextUtil.getCurrentAccessToken(), regDataPo.getId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd"));
		} catch (Exception e) {
			if (StateEnum.SUCCESS.getCode() == result.getState()) {
				result.setState(StateEnum.ILLEGAL_PASSWORD_RESET.getCode());
			}

			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,result.getState()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 个人发送验证码
	 *
	 * @param mobile 手机号
	 * @return
	 */
	@ApiOperation(value = "发送验证码", notes = "传入注册对象")
	public APIResult<Void> sendSms(@ApiParam(name = "mobile", value = "手机号码", required = true) @RequestParam(name = "mobile", required = true) String mobile,
								   @ApiParam(name = "forget", value = "是否重置密码", required = true) @RequestParam(name = "forget", required = true) boolean forget) {
		APIResult<Void> result = new APIResult<>();
		try {
			// forget selects the direction of the check: for a reset the mobile must already be
			// registered, for a new registration it must not be.
			RegDataPo po = regDataRepository.getByMobile(mobile);
			if (forget && BeanUtils.isEmpty(po)) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
			}
			if (!forget && BeanUtils.isNotEmpty(po)) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.registered"));
			}
			// The property sms.model picks the sender and defaults to the Aliyun enterprise
			// sender; for any other value no message is sent and the empty result is returned.
			String model = AppUtil.getProperty("sms.model", "AliyunMessageUtil.enterprise");
			if ("AliyunMessageUtil.enterprise".equalsIgnoreCase(model)) {
				// The sender's own APIResult replaces the local one, so its state and message are
				// what the caller sees.
				result = AliyunMessageUtil.enterprise(appConfig, mobile);
			}
		} catch (OrgException e) {
			result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
			result.setCause(e.getMessage());
			logger.error("{}", e.getMessage(), e);
		} catch (Exception e) {
			result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
			// Both catches use ILLEGAL_MESSAGE_FAILED_TO_SEND; the generic one builds the cause
			// from that code's "state." message.
			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 个人发送验证码
	 *
	 * @param mobile 手机号
	 * @param email  邮箱
	 * @return
	 */
	@ApiOperation(value = "发送验证码", notes = "传入注册对象")
	public APIResult<Void> sendCaptcha(@ApiParam(name = "mobile", value = "手机号码", required = false) @RequestParam(name = "mobile", required = false) String mobile,
									   @ApiParam(name = "email", value = "邮箱", required = false) @RequestParam(name = "email", required = false) String email,
									   @ApiParam(name = "forget", value = "是否重置密码", required = true) @RequestParam(name = "forget", required = true) boolean forget) {
		APIResult<Void> result = new APIResult<>();
		try {
			// Unlike sendSms, existence is checked against employees by MOBILE_ or EMAIL_, the
			// same lookup the ResetPasswordVo reset uses, with mobile preferred over email.
			QueryFilter queryFilter = new DefaultQueryFilter();
			if (StringUtil.isNotBlank(mobile)) {
				queryFilter.addFilterWithRealValue("MOBILE_", mobile, mobile, QueryOP.EQUAL);
			} else if (StringUtil.isNotBlank(email)) {
				queryFilter.addFilterWithRealValue("EMAIL_", email, email, QueryOP.EQUAL);
			} else {
				// With neither mobile nor email there is nothing to look up or send to, so the
				// call fails before querying.
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.resetPasswd.ex.missingMobileOrEmail"));
			}

			List<PartyEmployeePo> employeeList = partyEmployeeRepository.query(queryFilter);

			if (forget && BeanUtils.isEmpty(employeeList)) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
			}
			if (!forget && BeanUtils.isNotEmpty(employeeList)) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.registered"));
			}

			if (StringUtil.isNotBlank(mobile)) { // 手机验证码
				String model = AppUtil.getProperty("sms.model", "AliyunMessageUtil.enterprise");
				if ("AliyunMessageUtil.enterprise".equalsIgnoreCase(model)) {
					result = AliyunMessageUtil.enterprise(appConfig, mobile);
				}
			} else { // 邮箱验证码
				// Email path: a six-digit numeric code is generated and sent from the
				// mail.from-address property to the given address.
				String fromEmailAddress = AppUtil.getProperty("mail.from-address");
				Mail mail = new Mail();
				mail.setSenderAddress(fromEmailAddress);
				mail.setReceiverAddresses(email);
				mail.setSubject("重置密码验证码");
				String captcha = CaptchaUtils.generateNum(6);
				mail.setContent(captcha);

				if (logger.isDebugEnabled()) {
					logger.debug(">>>>>>>>>sending email from {} to {}.", fromEmailAddress, email);
				}

				// The mail is sent before the code is stored, so if sending throws, no code is
				// left in Redis for that address.
				EmailUtil.sendEmail(mail);
				if (logger.isDebugEnabled()) {
					logger.debug("<<<<<<<<<sended email from {} to {}.", fromEmailAddress, email);
				}

				// The code lives for three minutes under the register_email key; resetPasswd must
				// be called with it within that time or it reports the code as expired.
				RedisUtil.redisTemplateString.opsForValue().set(appConfig.getRedisKey(EMAIL_KEY, email), captcha, 3, TimeUnit.MINUTES);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.personal"));
			}

		} catch (OrgException e) {
			result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
			result.setCause(e.getMessage());
			logger.error("{}", e.getMessage(), e);
		} catch (Exception e) {
			result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 企业租户发送验证码
	 *
	 * @param mobile 手机号
	 * @return
	 */
	@ApiOperation(value = "发送验证码", notes = "传入注册对象")
	public APIResult<Void> sendSmsTenant(@ApiParam(name = "mobile", value = "手机号码", required = true) @RequestParam(name = "mobile", required = true) String mobile,
										 @ApiParam(name = "forget", value = "是否重置密码", required = true) @RequestParam(name = "forget", required = true) boolean forget) {
		APIResult<Void> result = new APIResult<>();
		try {
			SpiUserService service = SpiUserServiceUtil.load();
			// Tenant existence comes from the SPI user service, not from the registration or
			// employee tables, with the same forget rule as sendSms.
			boolean isTenantUser = service.isTenantUser(mobile);
			if (forget && !isTenantUser) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.notExist"));
			}
			if (!forget && isTenantUser) {
				throw new OrgException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.RegisterProvider.sendSms.ex.registered"));
			}
			String model = AppUtil.getProperty("sms.model", "AliyunMessageUtil.enterprise");
			if ("AliyunMessageUtil.enterprise".equalsIgnoreCase(model)) {
				// The sender's own result is returned as is, so its state and message are what the
				// caller sees.
				result = AliyunMessageUtil.enterprise(appConfig, mobile);
			}
		} catch (OrgException e) {
			result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
			result.setCause(e.getMessage());
			logger.error("{}", e.getMessage(), e);
		} catch (Exception e) {
			result.setState(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode());
			result.setCause(I18nUtil.getMessage(StringUtil.build("state." ,StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode()), ExceptionUtil.analysisCause(e)));
			logger.error("{}", e.getMessage(), e);
		}
		return result;
	}

}
