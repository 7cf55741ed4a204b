/*
 * Carries the authorization-code request: the client id, the login state code obtained earlier and
 * a client state to echo back. Snake_case accessor names keep the bound names client_id and
 * login_state.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 授权码请求对象
 */
public class AuthorizeVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 客户端ID */
	private String client_id;
	/** 登录状态码 */
	private String login_state;
	/** 客户端状态值，原样返回 */
	private String state;

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getLogin_state() {
		return login_state;
	}

	public void setLogin_state(String login_state) {
		this.login_state = login_state;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
