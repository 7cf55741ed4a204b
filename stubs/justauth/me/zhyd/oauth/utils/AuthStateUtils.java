// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.utils;

import java.util.UUID;

/**
 * 生成授权 state。
 */
public class AuthStateUtils {

	/** 随机 uuid（去掉 "-"） */
	public static String createState() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
