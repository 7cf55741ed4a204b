// Stand-in for the platform maker's JustAuth fork (me.zhyd.oauth), written from its caller UserProvider; see stubs/justauth/README.md.
package me.zhyd.oauth.config;

/**
 * 第三方登录配置：由 UserProvider.getAuthRequest 按来源用 builder 填写。
 */
public class AuthConfig {

	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String agentId;
	private String appId;
	private String appSecret;

	public static AuthConfigBuilder builder() {
		return new AuthConfigBuilder();
	}

	public String getClientId() {
		return clientId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getAppId() {
		return appId;
	}

	public static class AuthConfigBuilder {
		private final AuthConfig config = new AuthConfig();

		public AuthConfigBuilder clientId(String clientId) {
			config.clientId = clientId;
			return this;
		}

		public AuthConfigBuilder clientSecret(String clientSecret) {
			config.clientSecret = clientSecret;
			return this;
		}

		public AuthConfigBuilder redirectUri(String redirectUri) {
			config.redirectUri = redirectUri;
			return this;
		}

		public AuthConfigBuilder agentId(String agentId) {
			config.agentId = agentId;
			return this;
		}

		public AuthConfigBuilder appId(String appId) {
			config.appId = appId;
			return this;
		}

		public AuthConfigBuilder appSecret(String appSecret) {
			config.appSecret = appSecret;
			return this;
		}

		/**
		 * Hands back the single instance this builder keeps filling, so setter calls after build()
		 * change a config already built; JustAuth's Lombok builder makes a new object on each
		 * build.
		 */
		public AuthConfig build() {
			return config;
		}
	}
}
