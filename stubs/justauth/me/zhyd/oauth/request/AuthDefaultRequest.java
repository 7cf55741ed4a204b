// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.request;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import me.zhyd.oauth.config.AuthConfig;
import me.zhyd.oauth.exception.AuthException;
import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.model.AuthUser;

/**
 * 各来源共用的授权逻辑，对接登录替身服务（系统属性 justauth.server，默认 http://127.0.0.1:18090）：
 * <ul>
 * <li>authorize: {server}/oauth/{source}/authorize?{idParam}=..&amp;[agentid=..&amp;]redirect_uri=..&amp;state=..</li>
 * <li>login: GET {server}/oauth/{source}/user?code=..&amp;client_id=..，应答 JSON 对象即用户</li>
 * </ul>
 */
public abstract class AuthDefaultRequest implements AuthRequest {

	protected final AuthConfig config;
	private final String source;
	private final String idParam;

	protected AuthDefaultRequest(AuthConfig config, String source, String idParam) {
		this.config = config;
		this.source = source;
		this.idParam = idParam;
	}

	/** 客户端标识，默认 clientId */
	protected String clientId() {
		return config.getClientId();
	}

	@Override
	public String authorize(String state) {
		if (StrUtil.isBlank(config.getRedirectUri())) {
			throw new AuthException("redirect uri of " + source + " is not set");
		}
		StringBuilder url = new StringBuilder(endpoint("authorize"))
				.append('?').append(idParam).append('=').append(URLUtil.encodeAll(id()));
		if (StrUtil.isNotBlank(config.getAgentId())) {
			url.append("&agentid=").append(URLUtil.encodeAll(config.getAgentId()));
		}
		// A null state goes out as an empty string here, whereas JustAuth makes up a random state
		// when none is given.
		return url.append("&redirect_uri=").append(URLUtil.encodeAll(config.getRedirectUri()))
				.append("&state=").append(URLUtil.encodeAll(StrUtil.nullToEmpty(state))).toString();
	}

	@Override
	public AuthResponse<AuthUser> login(AuthCallback callback) {
		if (callback == null || StrUtil.isBlank(callback.getCode())) {
			throw new AuthException("authorization code is empty");
		}
		String url = endpoint("user") + "?code=" + URLUtil.encodeAll(callback.getCode())
				+ "&client_id=" + URLUtil.encodeAll(id());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			int status = conn.getResponseCode();
			InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
			String body = in == null ? "" : IoUtil.read(in, StandardCharsets.UTF_8);
			if (status != 200) {
				throw new AuthException(source + " login failed: HTTP " + status + " " + body);
			}
			JSONObject json = JSONUtil.parseObj(body);
			if (json.containsKey("error")) {
				throw new AuthException(source + " login failed: " + json.getStr("error"));
			}
			Map<String, Object> raw = json;
			return new AuthResponse<>(new AuthUser(raw, json.getStr("mobile")));
		} catch (AuthException e) {
			throw e;
		} catch (IOException | RuntimeException e) {
			throw new AuthException(source + " login failed: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String id() {
		String id = clientId();
		if (StrUtil.isBlank(id)) {
			throw new AuthException("client id of " + source + " is not set");
		}
		return id;
	}

	private String endpoint(String action) {
		String server = StrUtil.removeSuffix(System.getProperty("justauth.server", "http://127.0.0.1:18090"), "/");
		return server + "/oauth/" + source + "/" + action;
	}
}
