/*
 * Carries a token deletion request: a list of token strings and whether they are access or refresh
 * tokens.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.util.List;

/**
 * 令牌删除参数
 */
public class TokenParamVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 令牌列表 */
	private List<String> tokens;
	/** 令牌类型：token 或 refresh */
	private String type;

	/**
	 * Null when the body omits the list.
	 */
	public List<String> getTokens() {
		return tokens;
	}

	public void setTokens(List<String> tokens) {
		this.tokens = tokens;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
