/*
 * Authenticates OAuth clients and user logins, and manages token creation and Redis key lists for
 * providers that extend GenericProvider. Client checks start from validate(clientId), which loads
 * the client from a cache. Some paths then add secret, expiry and status checks, and then a scope
 * or grant-type check. A user login goes through login0: it tries a tenant-aware lookup first,
 * falls back to a plain lookup, and then login runs the status, password and password-policy
 * checks. Wrong passwords increment a per-account Redis counter that expires at the next midnight
 * and drives the captcha flag and account locking, and locking runs asynchronously through a
 * DisruptorEngine.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.lang.UUID;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.exception.PermissionNoExistException;
import com.lc.ibps.api.org.constant.UserStatus;
import com.lc.ibps.auth.constants.ClientStatus;
import com.lc.ibps.auth.constants.GrantType;
import com.lc.ibps.auth.constants.Scope;
import com.lc.ibps.auth.persistence.entity.AuthClientPo;
import com.lc.ibps.auth.repository.AuthClientRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.identifier.IdGenerator;
import com.lc.ibps.cloud.identifier.config.IdConfig;
import com.lc.ibps.cloud.oauth.entity.ContextDTO;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.exception.DisabledAccountException;
import com.lc.ibps.cloud.oauth.exception.ExcessiveAttemptsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredAccountException;
import com.lc.ibps.cloud.oauth.exception.ExpiredCredentialsException;
import com.lc.ibps.cloud.oauth.exception.ExpiredSecretException;
import com.lc.ibps.cloud.oauth.exception.InactiveException;
import com.lc.ibps.cloud.oauth.exception.IncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LengthCredentialsException;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;
import com.lc.ibps.cloud.oauth.exception.ManyIncorrectCredentialsException;
import com.lc.ibps.cloud.oauth.exception.NopassException;
import com.lc.ibps.cloud.oauth.exception.PenddingException;
import com.lc.ibps.cloud.oauth.exception.UnknownAccountException;
import com.lc.ibps.cloud.oauth.jwt.JwtUtil;
import com.lc.ibps.cloud.oauth.util.TokenUtil;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.oauth.server.config.UserLimitConfig;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.auth.persistence.entity.UserSecurityPo;
import com.lc.ibps.org.auth.repository.UserSecurityRepository;
import com.lc.ibps.org.party.domain.PartyEmployee;
import com.lc.ibps.org.party.domain.PartyUser;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyRoleRepository;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;
import com.lc.ibps.org.party.repository.PartyGroupRepository;
import com.lc.ibps.org.party.repository.PartyOrgRepository;
import com.lc.ibps.org.party.repository.PartyPositionRepository;
import com.lc.ibps.org.party.repository.PartyUserGroupRepository;
import com.lc.ibps.org.party.repository.PartyUserLimitRepository;
import com.lc.ibps.org.party.repository.PartyUserRepository;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.domain.RegData;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.repository.RegDataRepository;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.util.Pair;

/**
 * Description：登陆认证操作的基本封装类
 *
 */
public class BaseProvider extends GenericProvider {

    protected static final Logger logger = LoggerFactory.getLogger(BaseProvider.class);
    @Autowired
    @Lazy
    private IdGenerator idGenerator;
    @Autowired
    @Lazy
    protected PartyUserRepository partyUserRepository;
    @Autowired
    @Lazy
    protected PartyUser partyUser;
    @Autowired
    @Lazy
    protected DefaultPartyUserRepository defaultPartyUserRepository;
    /**
     * Performs the account lock and unlock writes used by lockUser and unlockByAccount.
     */
    @Resource
    @Lazy
    private PartyEmployee partyEmployee;
    @Autowired
    @Lazy
    protected PartyEmployeeRepository partyEmployeeRepository;
    @Autowired
    @Lazy
    protected AuthClientRepository authClientRepository;
    @Autowired
    @Lazy
    protected PartyUserLimitRepository partyUserLimitRepository;
    @Autowired
    @Lazy
    protected UserSecurityRepository userSecurityRepository;
    @Resource
    @Lazy
    protected PartyOrgRepository partyOrgRepository;
    @Resource
    @Lazy
    protected PartyPositionRepository partyPositionRepository;
    @Resource
    @Lazy
    protected PartyUserGroupRepository partyUserGroupRepository;
    @Resource
    @Lazy
    protected PartyGroupRepository partyGroupRepository;
    @Autowired
    @Lazy
    protected DefaultPartyRoleRepository defaultPartyRoleRepository;

    @Resource
    @Lazy
    protected RegDataRepository regDataRepository;
    /**
     * Persists the login time and login count updates that login makes for registered mobile
     * accounts.
     */
    @Resource
    @Lazy
    protected RegData regData;
    /**
     * Supplies the JWT settings, issuer, audience and expiry, and the remind period used as the
     * time to live of cached key lists.
     */
    @Autowired
    @Lazy
    protected TokenConfig tokenConfig;
    @Autowired
    @Lazy
    protected AppConfig appConfig;
    @Autowired
    @Lazy
    protected UserConfig userConfig;
    /**
     * Holds the lock threshold, whether locking is enabled, and the lock mode and duration;
     * getExpriedDate treats the duration as minutes.
     */
    @Autowired
    @Lazy
    protected UserLimitConfig userLimitConfig;
    /**
     * Its type chooses between the snowflake generator and random UUIDs in uuid().
     */
    @Autowired
    @Lazy
    private IdConfig idConfig;
    /**
     * Provides the request secret value that, when sent as the password, makes matchPassword skip
     * the password comparison.
     */
    @Autowired
    @Lazy
    private SecrectConfig secrectConfig;

    /**
     * 验证
     *
     * @param clientId 客户端ID
     */
    protected AuthClientPo validate(String clientId) {
        // Every other client check starts here. An empty result from the cached lookup stops the
        // request with PermissionNoExistException before any secret, scope or grant type is
        // examined.
        AuthClientPo client = authClientRepository.getByClientId4Cache(clientId);
        if (BeanUtils.isEmpty(client)) {
            throw new PermissionNoExistException(StateEnum.NO_EXIST_PERMISSION.getText());
        }
        return client;
    }

    /**
     * 验证作用域
     *
     * @param clientId 客户端ID
     * @param scope    作用域
     * @return
     */
    protected AuthClientPo validateScope(String clientId, String scope) {
        // Checks only that the client exists, not its secret or status, before checking the scope.
        AuthClientPo client = validate(clientId);
        validateScope(scope, client);
        return client;
    }

    /**
     * 验证授权模式
     *
     * @param clientId
     * @param grantType
     * @return
     */
    protected AuthClientPo validateGrantType(String clientId, String grantType) {
        // Skips the secret, expiry and status checks; the three-argument overload runs those
        // first.
        AuthClientPo client = validate(clientId);
        validateGrantType(grantType, client);
        return client;
    }

    /**
     * 验证
     *
     * @param clientId     客户端ID
     * @param clientSecret 客户端密钥
     */
    protected AuthClientPo validate(String clientId, String clientSecret) {
        AuthClientPo client = validate(clientId);

        // Checks run in a fixed order and the first failure wins: secret, expiry time, blank
        // status, then the pending, not-passed and expired statuses.
        if (!client.getClientSecret().equals(clientSecret)) {
            throw new BaseException(StateEnum.ILLEGAL_KEY.getCode(), StateEnum.ILLEGAL_KEY.getText());
        }

        // The client is refused with the expired-permission state when
        // DateUtil.compare(expireTime, now) returns true. This runs before the status checks, so
        // this error is reported even when the status is also pending.
        if (DateUtil.compare(client.getExpireTime(), new Date())) {
            throw new BaseException(StateEnum.ILLEGAL_PERMISSION_EXPIRED.getCode(), StateEnum.ILLEGAL_PERMISSION_EXPIRED.getText());
        }

        if (StringUtil.isBlank(client.getStatus())) {
            throw new BaseException(StateEnum.ILLEGAL_PERMISSION_ACCESS_AUTHORIZATION_STATUS_VALUE_EMPTY.getCode(), StateEnum.ILLEGAL_PERMISSION_ACCESS_AUTHORIZATION_STATUS_VALUE_EMPTY.getText());
        }

        // Status values are matched case-insensitively, and any status other than pending,
        // not-passed or expired lets the client through.
        if (ClientStatus.PEDDING.getValue().equalsIgnoreCase(client.getStatus())) {
            throw new PenddingException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.validate.ex.pending"));
        }

        if (ClientStatus.NOPASS.getValue().equalsIgnoreCase(client.getStatus())) {
            throw new NopassException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.validate.ex.nopass"));
        }

        if (ClientStatus.EXPIRED.getValue().equalsIgnoreCase(client.getStatus())) {
            throw new ExpiredSecretException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.validate.ex.expired"));
        }

        return client;
    }

    /**
     * 验证作用域
     *
     * @param clientId     客户端ID
     * @param clientSecret 客户端密钥
     * @return
     */
    protected AuthClientPo validateScope(String clientId, String clientSecret, String scope) {
        // Full credential and status validation runs before the scope check, so a bad secret is
        // reported ahead of an unsupported scope.
        AuthClientPo client = validate(clientId, clientSecret);
        validateScope(scope, client);
        return client;
    }

    /**
     * 验证作用域
     *
     * @param scope
     * @param client
     */
    private void validateScope(String scope, AuthClientPo client) {
        // Two errors are distinguished: a scope that Scope.isValid rejects, and a valid scope that
        // the client's scope string does not contain. Containment is tested with String.contains
        // on the stored string as a whole.
        if (!Scope.isValid(scope)) {
            throw new BaseException(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_EXIST.getCode(), StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_EXIST.getText());
        }
        if (StringUtil.isBlank(client.getScope()) || !client.getScope().contains(scope)) {
            throw new BaseException(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getText(), scope), scope);
        }
    }

    /**
     * 验证授权模式
     *
     * @param clientId
     * @param clientSecret
     * @param grantType
     * @return
     */
    protected AuthClientPo validateGrantType(String clientId, String clientSecret, String grantType) {
        AuthClientPo client = validate(clientId, clientSecret);
        validateGrantType(grantType, client);
        return client;
    }

    /**
     * 验证授权模式
     *
     * @param grantType
     * @param client
     */
    private void validateGrantType(String grantType, AuthClientPo client) {
        // The requested grant type must first be one that GrantType.isValid accepts, regardless of
        // the client.
        if (!GrantType.isValid(grantType)) {
            throw new BaseException(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_EXIST.getCode(), StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_EXIST.getText());
        }
        // A blank grant-type string and one lacking the requested type give the same not-supported
        // error with the grant type inserted into the message. The blank check also keeps the
        // contains call below from running on null.
        if (StringUtil.isBlank(client.getGrantTypes())) {
            throw new BaseException(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getText(), grantType), grantType);
        }
        if (!client.getGrantTypes().contains(grantType)) {
            throw new BaseException(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getCode(), String.format(StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT.getText(), grantType), grantType);
        }
    }

    /**
     * 非多租户登录
     *
     * @param loginVo
     * @return
     */
    private PartyUserPo login1(LoginVo loginVo) {
        // 验证用户信息
        String account = loginVo.getUsername();
        String password = loginVo.getPassword();

        // The account lookup runs with the repository cache skipped, and the clientKey is passed
        // as an operator parameter. removeSkipCache then restores normal caching for later calls.
        defaultPartyUserRepository.setSkipCache();
        PartyUserPo user = InnerContextUtil.getByAccount(account, false, OperatorParamter.Builder.create().add("clientKey", loginVo.getClientKey()).build());
        defaultPartyUserRepository.removeSkipCache();
        // Unlike loginTenant, this passes a null user on, so login reports the unknown-account
        // error.
        return login(password, user);
    }

    /**
     * 多租户登录
     * @param loginVo
     * @return
     */
    private PartyUserPo loginTenant(LoginVo loginVo) {
        // Returns null when no user is found so login0 can retry with the plain lookup. Any
        // failure after a user is found, such as a wrong password, is thrown and does not fall
        // back.
        PartyUserPo user = InnerContextUtil.getByAccount(loginVo, false);
        if (BeanUtils.isEmpty(user)) {
            return null;
        }
        return login(loginVo.getPassword(), user);
    }

    /**
     * 登录，启用多租户时先按租户登录
     */
    protected PartyUserPo login0(LoginVo loginVo) {
        PartyUserPo user = null;
        // With tenants disabled only login1 runs. With tenants enabled, login1 runs only when the
        // tenant lookup finds no user.
        if (TenantUtil.isTenantEnabled()) {
            user = loginTenant(loginVo);
        }
        //如果多租户者验证不通过再验证一次
        if (BeanUtils.isEmpty(user)) {
            user = login1(loginVo);
        }
        return user;
    }

    /**
     * Runs the checks in this order: existence, status, password, password policy, then
     * retry-counter cleanup and registration statistics. Each failure throws, so a returned user
     * has passed every enabled check.
     */
    private PartyUserPo login(String password, PartyUserPo user) {
        // 验证用户信息
        if (BeanUtils.isEmpty(user)) {
            // Whether registration is enabled decides which of the two unknown-account message
            // keys is used.
            if (RegDBConstants.REGISTER_ENABLED) {
                throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.login.ex.unknown.register.first"));
            } else {
                throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.login.ex.unknown"));
            }
        }
        String account = user.getAccount();
        DefaultPartyUserPo defaultPartyUser = new DefaultPartyUserPo();
        // The status is read from a DefaultPartyUserPo copy filled with the user's non-null
        // properties.
        BeanUtils.copyNotNullProperties(defaultPartyUser, user);

        // 验证状态
        String status = defaultPartyUser.getStatus();
        // Account status is enforced only when registration is disabled and the status is not
        // empty. Otherwise a locked or disabled status does not stop the login here.
        if (!RegDBConstants.REGISTER_ENABLED && BeanUtils.isNotEmpty(status)) {
            verifyStatus(status);
        }

        // 验证密码
        String originPwd = matchPassword(account, password, user);

        // 验证密码长度及是否过期
        userSecurityVerify(user, originPwd);

        // 尝试次数
        String key = appConfig.getRedisKey("login.retry", account);
        // matchPassword has already passed at this point. When reset-after-success is configured,
        // the per-account retry counter is deleted so earlier failures no longer count toward the
        // captcha or lock thresholds.
        if (userConfig.getCaptcha().isAfterSuccessResetRetry()) {
            RedisUtil.redisTemplateString.delete(key);
        }
        //更新注册用户信息
        if (RegDBConstants.REGISTER_ENABLED && StringValidator.isMobile(account)) {
            // Registration statistics apply only to accounts that pass StringValidator.isMobile,
            // because the record is looked up by mobile; a missing record is skipped.
            RegDataPo regDataPo = regDataRepository.getByMobile(account);
            if (regDataPo != null) {
                regDataPo.setLastLoginTime(new Date());
                // A missing login count starts at 1; otherwise it is incremented, so 4 becomes 5.
                regDataPo.setLoginTimes(
                        BeanUtils.isEmpty(regDataPo.getLoginTimes()) ? 1L : regDataPo.getLoginTimes() + 1L
                );
                regData.update(regDataPo);
            }
        }

        return user;
    }

    /**
     * 验证状态
     *
     * @param status
     */
    private void verifyStatus(String status) {
        // Returns normally for any status not listed below. A deleted account is reported with
        // UnknownAccountException rather than a separate exception type.
        if (StringUtil.isBlank(status)) {
            throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_STATUS_VALUE_EMPTY.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_STATUS_VALUE_EMPTY.getText());
        }

        if (UserStatus.INACTIVE.getValue().equalsIgnoreCase(status)) {
            throw new InactiveException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.inactive"));
        } else if (UserStatus.LOCKED.getValue().equalsIgnoreCase(status)) {
            throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
        } else if (UserStatus.EXPIRED.getValue().equalsIgnoreCase(status)) {
            throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.expired"));
        } else if (UserStatus.DISABLED.getValue().equalsIgnoreCase(status)) {
            throw new DisabledAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.disabled"));
        } else if (UserStatus.DELETED.getValue().equalsIgnoreCase(status)) {
            throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.deleted"));
        }
    }

    /**
     * 验证登录密码
     *
     * @param account
     * @param password
     * @param user
     * @return
     */
    @SuppressWarnings("Duplicates")
    private String matchPassword(String account, String password, PartyUserPo user) {
        // The return value is the second value of the pair from userConfig.encrypt1, which
        // userSecurityVerify uses for the length check. It stays empty when the request secret was
        // used.
        String originPwd = "";
        // The account is passed to verifyNoLogin before any password comparison, so its outcome
        // applies whether the password is right or wrong.
        userLimitConfig.verifyNoLogin(account);
        // A password equal to the configured request secret skips both the comparison and the
        // retry counter, leaving originPwd empty.
        if (secrectConfig.getRequestSecretValue().equals(password)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Login from other sysytem.");
            }
        } else {
            // The input is encoded with encrypt1 and compared to the stored password by string
            // equality; the first value of the pair is the encoded form.
            Pair<String, String> pwdPair = userConfig.encrypt1(password);
            password = pwdPair.getFirst();
            originPwd = pwdPair.getSecond();
            if (!user.getPassword().equals(password)) {
                if (logger.isWarnEnabled()) {
                    logger.warn("user {} input password does not match.", account);
                }

                // 尝试次数
                String key = appConfig.getRedisKey("login.retry", account);
                // The counter key is built from the account alone, so failures from any client or
                // IP address add to the same count. A missing key counts as zero.
                Integer realRetry = RedisUtil.redisTemplateInteger.opsForValue().get(key);
                realRetry = null == realRetry ? 0 : realRetry;

                // 当前有效次数
                int validRetry = userConfig.getCaptcha().getRetry();
                // 锁定次数
                int lockRetry = userLimitConfig.getRetry();
                // Every failure adds one and rewrites the value, then the expiry is reset to the
                // next midnight, so failures accumulate for the rest of the day.
                realRetry += 1;

                RedisUtil.redisTemplateInteger.opsForValue().set(key, realRetry);
                // 失效时间是明天的0点
                Date unlockTime = getTomorrowDate();
                RedisUtil.redisTemplateInteger.expireAt(key, unlockTime);
                // Thresholds are checked lock first. Example with lockRetry 5 and validRetry 3:
                // failures 1 and 2 report 4 and 3 attempts left; failures 3 and 4 also set the
                // captcha flag and report 2 and 1 left; failure 5 locks the account when limits
                // are enabled. With limits disabled, reaching the lock threshold only changes the
                // message to the default incorrect text.
                if (realRetry >= lockRetry) {
                    if (userLimitConfig.isEnabled()) {
                        // 锁定用户
                        lockUser(user);
                        // The lock is queued for asynchronous execution, so this exception is
                        // thrown without waiting for the stored account status to change.
                        throw new ExcessiveAttemptsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.locked"));
                    } else {
                        throw new IncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect.default"));
                    }
                } else if (realRetry >= validRetry) {
                    // The captcha flag is keyed by the requesting IP address, not by the account,
                    // and expires at the next midnight.
                    String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
                    RedisUtil.redisTemplateString.opsForValue().set(captchaKey, "Y");
                    // 明天0点失效
                    Date expireTime = getTomorrowDate();
                    RedisUtil.redisTemplateString.expireAt(captchaKey, expireTime);
                    if (logger.isWarnEnabled()) {
                        logger.warn(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.captcha", account));
                    }
                    if (userLimitConfig.isEnabled()) {
                        // The remaining count is lockRetry minus realRetry, for example 5 - 3 = 2.
                        throw new ManyIncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect", lockRetry - realRetry, lockRetry));
                    } else {
                        throw new ManyIncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect.default"));
                    }
                } else {
                    if (userLimitConfig.isEnabled()) {
                        throw new ManyIncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect", lockRetry - realRetry, lockRetry));
                    } else {
                        throw new ManyIncorrectCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.matchPassword.ex.incorrect.default"));
                    }
                }
            } else {
                // On success, when reset-after-success is configured, both the per-account retry
                // counter and this IP's captcha flag are removed.
                if (userConfig.getCaptcha().isAfterSuccessResetRetry()) {
                    String key = appConfig.getRedisKey("login.retry", account);
                    RedisUtil.redisTemplateInteger.delete(key);
                    String captchaKey = appConfig.getRedisKey("login.captcha", RequestUtil.getIpAddr(RequestContext.getHttpServletRequest()));
                    RedisUtil.redisTemplateString.delete(captchaKey);
                }
            }
        }
        return originPwd;
    }

    /**
     * 锁定用户
     * @param user
     */
    private void lockUser(PartyUserPo user) {
        // The lock executes as a queued disruptor event rather than inside the request.
        DisruptorModel<PartyUserPo> model = new DisruptorModel<PartyUserPo>();
        // 具体要执行的方法
        Function<PartyUserPo, Void> execution = vo -> {
            if (BeanUtils.isEmpty(vo)) {
                return null;
            }

            // With tenants enabled, the user's tenant id is set for the duration of the lock and
            // cleared in finally, even when locking throws, so it does not remain set for later
            // work on that thread.
            if (TenantUtil.isTenantEnabled()) {
                String tenantId = vo.getTenantId();
                try {
                    TenantContext.setTenantId(tenantId);
                    partyEmployee.lockByAccount(vo.getAccount(), userLimitConfig.getMode(), userLimitConfig.getTime());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clear();
                }
            } else {
                partyEmployee.lockByAccount(vo.getAccount(), userLimitConfig.getMode(), userLimitConfig.getTime());
            }
            return null;
        };

        // Copies the current logging MDC into the model so the queued execution can carry the
        // request's log context.
        model.setContext(LogUtil.getMDC());
        model.setExecution(execution);
        model.setExecutionInput(user);
        // The engine bean is fetched from the application context at call time rather than
        // injected.
        DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);

        // 推上队列执行
        disruptorEngine.publishEvent(model);
    }

    /**
     * 根据帐号解锁用户
     * @param account
     */
    protected void unlockByAccount(String account) {
        // Delegates to PartyEmployee with only the account.
        partyEmployee.unlockByAccount(account);
    }

    /**
     * 验证密码长度及是否过期
     *
     * @param user
     * @param password
     */
    private void userSecurityVerify(PartyUserPo user, String password) {
        // Uses the default security policy of the user's tenant; when there is no policy, both the
        // length and expiry checks are skipped.
        UserSecurityPo userSecurityPo = userSecurityRepository.getDefaultUserSecurity(user.getTenantId());
        if (BeanUtils.isEmpty(userSecurityPo)) {
            return;
        }

        // 验证密码长度是否在限制长度内
        int minLength = userSecurityPo.getMinLength();
        int maxLength = userSecurityPo.getMaxLength();
        // An empty password means the request secret was used, and the length check is then
        // skipped. Example with bounds 6 to 20: a 5-character password fails and a 20-character
        // one passes.
        int passwordLength = password.length();
        // 以请求密钥登录（其他系统、手机验证码）时无原密码，不验证长度
        if (!StringUtil.isEmpty(password) && (passwordLength < minLength || passwordLength > maxLength)) {
            throw new LengthCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.lengthNotMatchPassword.ex"), user.getId(), user.getTenantId());
        }
        // Password age counts from the last update, else from creation, else from now. For
        // example, a password updated on day 0 with a limit of 90 expires 90 days later. The
        // expired-credentials error is thrown when DateUtil.compare(expiry, now) is true.
        int limit = userSecurityPo.getTimeLimit();
        Date createTime = user.getCreateTime();
        Date updateTime = user.getUpdateTime();
        Date time = BeanUtils.isEmpty(updateTime) ? createTime : updateTime;
        if (BeanUtils.isEmpty(time)) {
            time = new Date();
        }
        Date exprieTime = DateUtil.addDays(time, limit);
        Date currentTime = new Date();

        if (DateUtil.compare(exprieTime, currentTime)) {
            throw new ExpiredCredentialsException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.expiredPassword.ex"), user.getId(), user.getTenantId());
        }
    }

    /**
     * Returns the start of the next day. For example, a call at 15:42 returns 00:00:00.000 of the
     * following day, which matchPassword uses as the expiry of the retry counter and captcha flag.
     */
    private Date getTomorrowDate() {
        Date date = new Date();
        date = DateUtil.addDays(date, 1);
        date = DateUtil.setHours(date, 0);
        date = DateUtil.setMinutes(date, 0);
        date = DateUtil.setSeconds(date, 0);
        date = DateUtil.setMilliseconds(date, 0);
        return date;
    }

    /**
     * 解锁时间
     * @return
     */
    protected Date getExpriedDate() {
        // The unlock time is now plus userLimitConfig.getTime() minutes, so 30 gives a time half
        // an hour ahead.
        DateTime dt = cn.hutool.core.date.DateUtil.offsetMinute(new Date(), userLimitConfig.getTime());
        return dt.toJdkDate();
    }

    /**
     * 创建令牌
     *
     * @param contextDTO
     * @return
     */
    protected String createToken(ContextDTO contextDTO) {
        String token;
        // With JWT enabled, JwtUtil builds the token from the context together with the token and
        // client-encryption settings. Otherwise the token is an id from uuid() and does not
        // contain the context.
        if (tokenConfig.isJwt()) {
            token = JwtUtil.createToken(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(),
                    tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(),
                    userConfig.getClientEncrypt().getIvKey(), userConfig.getClientEncrypt().getPrimaryKey(), userConfig.getClientEncrypt().getPublicKey(),
                    tokenConfig.getIssuer(), tokenConfig.getAudience(), tokenConfig.getSecret(), tokenConfig.getExpires(),
                    contextDTO);
        } else {
            token = uuid();
        }
        return token;
    }

    /**
     * 令牌在 redis 中的键：如果配置为JWT则返回非JWT的accessToken
     */
    protected String toRedisToken(String accessToken) {
        // Passes the same JWT and client-encryption settings as createToken, plus the JWT flag,
        // the leeway seconds and the token itself, so TokenUtil can derive the Redis key prefix
        // for that token.
        return TokenUtil.createTokenRedisKeyPrefix(tokenConfig.getJwtType(), tokenConfig.getJwtEncryptName(), tokenConfig.getJwt(), tokenConfig.getJwtSecret(), userConfig.getClientEncrypt().getEncryptName(),
                userConfig.getClientEncrypt().getIvKey(), userConfig.getClientEncrypt().getPrimaryKey(), userConfig.getClientEncrypt().getPublicKey(), accessToken, tokenConfig.getJwtLeewaySeconds(), tokenConfig.getIssuer(), tokenConfig.getSecret());
    }

    /**
     * Only the SnowFlake type uses the id generator. The uuid type and any other value both yield
     * a random UUID in hutool's simple form, 32 hex characters without hyphens.
     */
    protected String uuid() {
        //使用id-generator生成id
        if ("SnowFlake".equalsIgnoreCase(idConfig.getType())) {
            return idGenerator.getId();
        } else if ("uuid".equalsIgnoreCase(idConfig.getType())) {
            return UUID.randomUUID().toString(true);
        } else {
            return UUID.randomUUID().toString(true);
        }
    }

    /**
     * 清除后将值放入缓存
     *
     * @param key
     * @param cacheKeys
     */
    protected void cleanAndCacheKeys(String key, String... cacheKeys) {
        // Clearing runs first so the old list and the keys it names are deleted before the new
        // keys are written. In the reverse order, the new entries would be deleted too.
        cleanCacheKeys(key);
        cacheKeys(key, cacheKeys);
    }

    /**
     * 将值放入缓存
     *
     * @param key
     * @param cacheKeys
     */
    protected void cacheKeys(String key, String... cacheKeys) {
        // Nothing is written for a blank key or an empty set of values.
        if (StringUtil.isBlank(key) || BeanUtils.isEmpty(cacheKeys)) {
            return;
        }
        // Values are appended to the right of any existing list, and each call resets the list's
        // time to live to the remind setting in seconds.
        long size = RedisUtil.redisTemplateString.opsForList().rightPushAll(key, cacheKeys);
        //设置过期时间为 remind 秒
        RedisUtil.redisTemplateString.expire(key, tokenConfig.getRemind(), TimeUnit.SECONDS);
        if (logger.isDebugEnabled()) {
            logger.debug("{} size {}.", key, size);
        }
    }

    /**
     * 清除客户端 token 对应列表
     *
     * @param key
     */
    protected void cleanCacheKeys(String key) {
        if (StringUtil.isBlank(key)) {
            return;
        }
        // Reads the whole list, deletes every key it names, then deletes the list itself. The end
        // index equals the size, one past the last element, which Redis range clamps to the list
        // end.
        long size = RedisUtil.redisTemplateString.opsForList().size(key);
        if (logger.isDebugEnabled()) {
            logger.debug("{} size {}.", key, size);
        }
        List<String> keys = RedisUtil.redisTemplateString.opsForList().range(key, 0L, size);
        // 删除 token
        RedisUtil.redisTemplateString.delete(keys);
        // 删除列表本身
        RedisUtil.redisTemplateString.delete(key);
    }
}
