package com.lc.ibps.cloud.oauth.server.provider;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AuthorizeCheckVo;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;

/**
 * 授权服务（/authorize），实现：AuthorizeProvider
 */
@RequestMapping("/authorize")
@ResponseBody
public interface IAuthorizeService {

	/**
	 * 申请授权码：传入 client_id 和 login_state
	 */
	@PostMapping("/authorize")
	APIResult<String> authorize(@RequestBody(required = true) AuthorizeVo authorizeVo);

	/**
	 * 第三方平台申请校验码
	 */
	@GetMapping("/apply3rd")
	APIResult<String> apply3rd(@RequestHeader(value = "Referer", required = true) String referer,
			@RequestParam(name = "client_id", required = true) String client_id,
			@RequestParam(name = "redirect_uri", required = true) String redirect_uri);

	/**
	 * 第三方平台凭校验码登录，申请登录状态码
	 */
	@PostMapping("/loginStateApply3rd")
	APIResult<String> loginStateApply3rd(@RequestBody(required = true) AuthorizeCheckVo authorizeCheckVo);
}
