package com.lc.ibps.register.constants;

/**
 * 注册模式常量
 */
public class RegDBConstants {

	/** 是否开启注册模式（启动时由 register.enabled 填充，见 RegisterSettings） */
	public static boolean REGISTER_ENABLED = false;

	/**
	 * A static holder only; the mutable flag is read and written directly.
	 */
	private RegDBConstants() {
	}
}
