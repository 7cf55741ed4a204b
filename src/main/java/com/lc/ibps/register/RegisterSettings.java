/*
 * Spring calls this setter once while building the bean, so the static flag holds the property, or
 * false if it is unset, only from then on.
 */
package com.lc.ibps.register;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.lc.ibps.register.constants.RegDBConstants;

/**
 * 启动时将 register.enabled 写入 RegDBConstants.REGISTER_ENABLED
 */
@Component
public class RegisterSettings {

	@Value("${register.enabled:false}")
	public void setRegisterEnabled(boolean registerEnabled) {
		RegDBConstants.REGISTER_ENABLED = registerEnabled;
	}
}
