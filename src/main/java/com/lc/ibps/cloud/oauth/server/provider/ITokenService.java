package com.lc.ibps.cloud.oauth.server.provider;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.SwitchVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenParamVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;

/**
 * 令牌服务（/token），实现：TokenProvider
 */
@RequestMapping("/token")
@ResponseBody
public interface ITokenService {

	/**
	 * 申请令牌（authorization_code、password_credentials、client_credentials、refresh_token）
	 */
	@PostMapping("/accessToken")
	APIResult<TokenEntity> accessToken(@RequestBody(required = true) AccessTokenVo accessTokenVo,
			@RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag);

	/**
	 * 管理员切换用户
	 */
	@PostMapping("/switchUser")
	APIResult<TokenEntity> switchUser(@RequestBody(required = true) SwitchVo switchVo,
			@RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag);

	/**
	 * 退出切换用户
	 */
	@PostMapping("/exitSwitchUser")
	APIResult<TokenEntity> exitSwitchUser(@RequestBody(required = true) SwitchVo switchVo,
			@RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag);

	/**
	 * 校验令牌（简单）：data 为用户名或 client_id
	 */
	@GetMapping("/verify/simple")
	APIResult<String> verify(@RequestParam(name = "access_token", required = true) String accessToken);

	/**
	 * 校验令牌（租户、可返回上下文）
	 */
	@GetMapping("/verify")
	APIResult<String> verify(@RequestParam(name = "access_token", required = true) String accessToken,
			@RequestParam(name = "needContext", required = false, defaultValue = "false") boolean needContext,
			@RequestParam(name = "lightContext", required = false, defaultValue = "false") boolean lightContext,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId);

	/**
	 * 令牌列表（分页）
	 */
	@PostMapping("/query")
	APIResult<APIPageList<TokenVo>> query(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestBody(required = true) APIRequest request);

	/**
	 * 删除令牌（type：token / refresh）
	 */
	@PostMapping("/remove")
	APIResult<Void> remove(
			@RequestHeader(name = "X-Authorization-access_token", required = false) String accessToken,
			@RequestHeader(name = "X-Authorization-access-token", required = false) String accessTokenNomal,
			@RequestBody(required = true) TokenParamVo tokenParamVo);
}
