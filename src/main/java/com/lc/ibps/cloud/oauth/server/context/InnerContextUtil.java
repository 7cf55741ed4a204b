/*
 * Builds the login context map for a user (account record, tenant choice, employee, org,
 * positions, roles, groups and subsystems) and hands it back through an APIResult. Each
 * create*ContextData method matches the login name against the registered account, mobile or
 * email. It then reads the map from a local Caffeine cache keyed by account, scope and tenant, and
 * calls the matching fill* method on a cache miss or when caching is off. The fill* methods pick
 * the tenant with transferTenantId and load the user through getByAccount. They then force that
 * tenant and its data source while querying the org repositories, and restore both in a finally
 * block.
 */
package com.lc.ibps.cloud.oauth.server.context;

import com.github.benmanes.caffeine.cache.Cache;
import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.cache.LocalCaffeineCache;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.helper.RegDataToUser;
import com.lc.ibps.cloud.oauth.server.config.UserContextConfig;
import com.lc.ibps.org.auth.persistence.entity.SubSystemPo;
import com.lc.ibps.org.auth.repository.SubSystemRepository;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyRolePo;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyPositionPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserGroupPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyRoleRepository;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;
import com.lc.ibps.org.party.repository.PartyGroupRepository;
import com.lc.ibps.org.party.repository.PartyOrgRepository;
import com.lc.ibps.org.party.repository.PartyPositionRepository;
import com.lc.ibps.org.party.repository.PartyUserGroupRepository;
import com.lc.ibps.org.spi.SpiUserService;
import com.lc.ibps.org.spi.SpiUserServiceUtil;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.repository.RegDataRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下文工具类
 *
 */
public class InnerContextUtil {
	protected static final Logger logger = LoggerFactory.getLogger(InnerContextUtil.class);

	/**
	 * The config bean is fetched from the application context on every call rather than held in a
	 * field, so each cache check reads the bean's current enabled flag and sizes.
	 */
	private static UserContextConfig getUserContextConfig(){
    	return AppUtil.getBean(UserContextConfig.class);
    }

	/**
	 * Cache name, maximum size and expiry duration all come from UserContextConfig, and the
	 * duration is always read as minutes. Every create*ContextData method shares this one cache
	 * and keeps its entries apart only through the key infixes.
	 */
	public static Cache<String, Object> getOrCreateCaffeineCache(){
    	UserContextConfig userContextConfig = getUserContextConfig();
    	return LocalCaffeineCache.getOrCreateCache(userContextConfig.getCacheName(), userContextConfig.getMaximumSize(), userContextConfig.getDuration(), TimeUnit.MINUTES);
    }

	/***
	 * 获取用户上下文数据
	 * @param systemId
	 * @param username
	 * @param result
	 * @param regAccount
	 * @param regMobile
	 * @param regEmail
	 */
	public static void createContextData(String tenantId, String systemId, String username, APIResult<Map<String, Object>> result, String regAccount, String regMobile, String regEmail) {
		// A mobile or email login is accepted only when it is well-formed and equal to the
		// registered mobile or email. The context is still built and cached under regAccount, not
		// username, so mobile, email and account logins for one user share a single entry.
		if((StringValidator.isMobile(username) && username.equals(regMobile)) || (StringValidator.isEmail(username) && username.equals(regEmail))){
			Map<String, Object> data = null;
			// With caching disabled, the map is rebuilt from the repositories on every call and
			// nothing is stored.
			if(getUserContextConfig().isEnabled()){
			    Cache<String, Object> cache = getOrCreateCaffeineCache();
			    // The key is the account, a dot, then the tenant; for account u1 and tenant t1 it
			    // is "u1.t1". The other create methods insert ".tenant.", ".org.", ".position." or
			    // ".role.", so their partial maps never collide with this full one.
			    data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					// systemEnabled is false and the alias is null here. So the "systems" entry is
					// an empty list outside registration mode and null inside it.
					fillData(regAccount, tenantId, systemId, false, null, data);
					// The put happens only after fillData returns, so a failed fill caches
					// nothing. Two concurrent misses both run fillData, and the later put replaces
					// the earlier one.
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillData(regAccount, tenantId, systemId, false, null, data);
			}
			// Only data is set here; the result's state and message are left as the caller
			// prepared them.
			result.setData(data);
		} else if(username.equals(regAccount)){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
			    Cache<String, Object> cache = getOrCreateCaffeineCache();
			    data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillData(regAccount, tenantId, systemId, false, null, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillData(regAccount, tenantId, systemId, false, null, data);
			}
			result.setData(data);
		} else {
			// No match on mobile, email or account means no data is set. When registration is
			// enabled the state code tells the caller to register first; otherwise it says the
			// account is unknown. The message is looked up under "state." followed by that code,
			// so code N reads key "state.N".
			if(RegDBConstants.REGISTER_ENABLED){
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode())));
			} else {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode())));
			}
		}
	}
	/**
	 * Same matching and caching as createContextData, but keyed "<account>.tenant.<tenantId>" and
	 * filled by fillTenantData, so the cached map holds only the tenant entries.
	 */
	public static void createTenantContextData(String tenantId, String systemId, String username, APIResult<Map<String, Object>> result, String regAccount, String regMobile, String regEmail) {
		if((StringValidator.isMobile(username) && username.equals(regMobile)) || (StringValidator.isEmail(username) && username.equals(regEmail))){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
                data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".tenant.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillTenantData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".tenant.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".tenant.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillTenantData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else if(username.equals(regAccount)){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
                data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".tenant.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillTenantData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".tenant.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".tenant.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillTenantData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else {
			if(RegDBConstants.REGISTER_ENABLED){
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode())));
			} else {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode())));
			}
		}
	}
	/**
	 * Same flow, keyed "<account>.org.<tenantId>" and filled by fillOrgData; the cached map holds
	 * only the "org" entry.
	 */
	public static void createOrgContextData(String tenantId, String systemId, String username, APIResult<Map<String, Object>> result, String regAccount, String regMobile, String regEmail) {
		if((StringValidator.isMobile(username) && username.equals(regMobile)) || (StringValidator.isEmail(username) && username.equals(regEmail))){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
                data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".org.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillOrgData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".org.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".org.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillOrgData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else if(username.equals(regAccount)){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
                data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".org.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillOrgData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".org.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".org.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillOrgData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else {
			if(RegDBConstants.REGISTER_ENABLED){
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode())));
			} else {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode())));
			}
		}
	}
	/**
	 * Same flow, keyed "<account>.position.<tenantId>" and filled by fillPositionData. The cached
	 * map holds only "mainPosition", not the full positions list.
	 */
	public static void createPositionContextData(String tenantId, String systemId, String username, APIResult<Map<String, Object>> result, String regAccount, String regMobile, String regEmail) {
		if((StringValidator.isMobile(username) && username.equals(regMobile)) || (StringValidator.isEmail(username) && username.equals(regEmail))){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
				data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".position.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillPositionData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".position.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".position.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillPositionData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else if(username.equals(regAccount)){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
				data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".position.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillPositionData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".position.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".position.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillPositionData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else {
			if(RegDBConstants.REGISTER_ENABLED){
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode())));
			} else {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode())));
			}
		}
	}
	/**
	 * Same flow, keyed "<account>.role.<tenantId>" and filled by fillRoleData; the cached map
	 * holds only the "role" list.
	 */
	public static void createRoleContextData(String tenantId, String systemId, String username, APIResult<Map<String, Object>> result, String regAccount, String regMobile, String regEmail) {
		if((StringValidator.isMobile(username) && username.equals(regMobile)) || (StringValidator.isEmail(username) && username.equals(regEmail))){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
				data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".role.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillRoleData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".role.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".role.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillRoleData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else if(username.equals(regAccount)){
			Map<String, Object> data = null;
			if(getUserContextConfig().isEnabled()){
                Cache<String, Object> cache = getOrCreateCaffeineCache();
				data = LocalCaffeineCache.get(cache, StringUtil.build(regAccount, ".role.", tenantId));
				if(data == null){
					data = new HashMap<String, Object>();
					fillRoleData(regAccount, tenantId, systemId, data);
					LocalCaffeineCache.put(cache, StringUtil.build(regAccount, ".role.", tenantId), data);
					if (logger.isDebugEnabled()) {
						logger.debug("Put local<{}> cache -> {}", "context.user", StringUtil.build(regAccount, ".role.", tenantId));
					}
				}
			} else {
				data = new HashMap<String, Object>();
				fillRoleData(regAccount, tenantId, systemId, data);
			}
			result.setData(data);
		} else {
			if(RegDBConstants.REGISTER_ENABLED){
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode())));
			} else {
				result.setState(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode())));
			}
		}
	}

	/**
	 * When tenancy is on, this first tries the tenant-aware lookup, which passes password, tenant
	 * id, tenant code and admin flag to the user service. If that finds nothing, or tenancy is
	 * off, it falls back to an account-only lookup that drops those extra values.
	 */
	public static PartyUserPo getByAccount(LoginVo loginVo, boolean removePasswd){
		PartyUserPo user = null;
		if(TenantUtil.isTenantEnabled()){
			user = getByAccount0(loginVo, removePasswd);
		}
		if(BeanUtils.isEmpty(user)){
			user = getByAccount(loginVo.getUsername(), removePasswd);
		}
		return user;
	}

	/**
	 * 通过用户账号获取用户信息
	 *
	 * <pre>
	 * 常用作些service中查询用户信息功能。
	 * </pre>
	 *
	 * @param account 用户账号
	 * @param removePasswd 是否将密码等敏感信息移除
	 * @return PartyUserPo
	 */
	public static PartyUserPo getByAccount(String account, boolean removePasswd, OperatorParamter... operatorParamters) {
		// A null account fails with the account-empty state code and text before any lookup runs.
		Assert.notNull(account, StateEnum.ERROR_ACCOUNT_IS_EMPTY.getText(), StateEnum.ERROR_ACCOUNT_IS_EMPTY.getCode());
		PartyUserPo user = null;
		// In registration mode only mobile numbers are valid accounts: anything else throws. A
		// mobile with no registration record yields null rather than an error.
		if(RegDBConstants.REGISTER_ENABLED){
			if(!StringValidator.isMobile(account)){
				throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getCode(), StateEnum.ILLEGAL_ACCOUNT_NOT_PHONE_NUMBER.getText());
			}
			RegDataRepository regDataRepository = AppUtil.getBean(RegDataRepository.class);
			// Registration records are found by mobile number and turned into a user through
			// RegDataToUser.
			RegDataPo regDataPo = regDataRepository.getByMobile(account);
			if(regDataPo != null){
				user = RegDataToUser.toUser(regDataPo);
			}
		} else {
			// Outside registration mode the default SPI user service is used, whereas
			// getByAccount0 uses SpiUserServiceUtil.load(). The operator parameters are passed
			// through unchanged.
			SpiUserService service = SpiUserServiceUtil.loadDefault();
			user = service.getByAccount(account, operatorParamters);
		}
		// Password and data-check fields are cleared only when a user was found and the caller
		// asked for it; a null user is returned as null.
		if (BeanUtils.isNotEmpty(user) && removePasswd) {
			user.setPassword(null);
			user.setDataCheck(null);
		}
		return user;
	}

	/**
	 * Tenant-aware variant, called only from getByAccount(LoginVo). The admin flag is converted
	 * with StringUtil.build before being added next to password, tenant id and tenant code.
	 */
	private static PartyUserPo getByAccount0(LoginVo loginVo, boolean removePasswd) {
		Assert.notNull(loginVo.getUsername(), StateEnum.ERROR_ACCOUNT_IS_EMPTY.getText(), StateEnum.ERROR_ACCOUNT_IS_EMPTY.getCode());
		PartyUserPo user = null;
		SpiUserService service = SpiUserServiceUtil.load();
		user = service.getByAccount(loginVo.getUsername(), OperatorParamter.Builder.create().add("password", loginVo.getPassword()).add("tenantId", loginVo.getTenantId()).add("tenantCode", loginVo.getTenantCode()).add("admin", StringUtil.build(loginVo.isAdmin())).build());
		if (BeanUtils.isNotEmpty(user) && removePasswd) {
			user.setPassword(null);
			user.setDataCheck(null);
		}
		return user;
	}

	/***
	 * 填充数据
	 * @param username 账号
	 * @param tenantId 租户
	 * @param systemId 登录来源系统
	 * @param systemEnabled 是否获取系统信息在上下文中
	 * @param systemAlias 获取指定的系统alias（systemEnabled=true有效）
	 * @param data
	 */
	public static void fillData(String username, String tenantId, String systemId, boolean systemEnabled, String systemAlias, Map<String, Object> data){
		PartyUserPo user = null;
		// Registration mode for a mobile login. Here a missing registration record is an error,
		// unlike in getByAccount. Every key other than "user" and "systemId" is put explicitly as
		// null.
		if(RegDBConstants.REGISTER_ENABLED && StringValidator.isMobile(username)){
			RegDataRepository regDataRepository = AppUtil.getBean(RegDataRepository.class);
			RegDataPo regDataPo = regDataRepository.getByMobile(username);
			if(regDataPo == null){
				throw new BaseException(StateEnum.ILLEGAL_REGISTER_ACCOUNT_NOT_EXIST.getCode(), StateEnum.ILLEGAL_REGISTER_ACCOUNT_NOT_EXIST.getText());
			}
			// The user built from registration data has password and data-check cleared before it
			// is stored, matching removePasswd in getByAccount.
			user = RegDataToUser.toUser(regDataPo);
			user.setPassword(null);
			user.setDataCheck(null);
			data.put("user", user);
			data.put("isTenantAdmin", null);
			data.put("tenantId", null);
			data.put("mainTenant", null);
			data.put("tenants", null);
			data.put("employee", null);
			data.put("org", null);
			data.put("mainPosition", null);
			data.put("positions", null);
			data.put("role", null);
			data.put("group", null);
			data.put("systemId", systemId);
			data.put("systems", null);
		} else {
			// Tenant selection works out whether the account is a tenant admin, its main tenant
			// and all linked tenants. It then settles which tenant the rest of the lookups run
			// under.
			if(TenantUtil.isTenantEnabled()){
			    SpiUserService service = SpiUserServiceUtil.load();
			    // 判断是否管理员
			    boolean isTenantAdmin = service.isTenantAdmin(username);
			    data.put("isTenantAdmin", isTenantAdmin);
			    Map<String, Object> mainTenant = service.getMainTenantByAccount(username);
			    data.put("mainTenant", mainTenant);
			    List<Map> tenants = service.findTenantByAccount(username);
			    // Ids are collected from the service's list before any platform entry is
			    // prepended, so the membership check sees only real links.
			    Set<String> ids = new HashSet<String>();
			    for (Map map : tenants) {
			    	ids.add((String)map.get("id"));
				}
                // 如果传入租户无关联关系，且不是管理员，默认选中主租户
			    if(!ids.contains(tenantId) && !isTenantAdmin){
			    	// Example: the requested tenant t9 is not linked, the user is not an admin,
			    	// and the main tenant is t1, so tenantId becomes t1 before transferTenantId
			    	// runs. Admins keep whatever tenant they asked for, even one they have no link
			    	// to.
			    	tenantId = (String)mainTenant.get("id");
			    }
			    // 转化租户默认选中租户
			    String returnTenantId = transferTenantId(tenantId, isTenantAdmin, mainTenant);
			    data.put("tenantId", returnTenantId);

			    // Admins get a platform entry at index 0 of the tenant list. add(0, …) mutates the
			    // list returned by the service, so that list must be modifiable.
			    if(isTenantAdmin){
			    	Map<String, Object> mainPortal = new HashMap<String, Object>(16);
			    	mainPortal.put("id", TenantContext.PLATFORM_TENANT_ID);
			    	mainPortal.put("name", "主平台");
			    	tenants.add(0, mainPortal);
			    }
			    data.put("tenants", tenants);
			    // Only a blank tenantId is replaced. A non-blank one, including the platform id,
			    // is used as is for the user lookup and tenant switch below. This can differ from
			    // the stored "tenantId" when the select type is neither portal nor master.
			    if(StringUtil.isBlank(tenantId)){
			    	tenantId = returnTenantId;
			    }
			}
			// The user is looked up with the resolved tenant and with password fields removed.
			// When tenancy is off, tenantId is the caller's value untouched.
			user = InnerContextUtil.getByAccount(new LoginVo(username, null, null, null, tenantId, false), true);
			data.put("user", user);
			data.put("systemId", systemId);

			// Everything from here reads tenant-scoped tables, so the tenant is forced first and
			// undone in finally. The catch only rethrows, leaving the finally block to do the
			// cleanup on every exit.
			try {
				// 切换租户
				if(TenantUtil.isTenantEnabled()){
					// Forces the chosen tenant onto the current context. When that tenant maps to
					// a data source alias, the current data source is switched; a blank alias
					// leaves the current source in place.
					TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)){
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
					}
				}

				// The employee row is fetched by the user id. getOrg and getPosition return null
				// without querying when no employee is found.
				PartyEmployeePo employee = getEmploye(user.getUserId());
				data.put("employee", employee);

				PartyOrgPo org = getOrg(employee);
				data.put("org", org);

				PartyPositionPo position = getPosition(employee);
				data.put("mainPosition", position);
				// The full position list is put only when an employee exists. Otherwise the
				// "positions" key is not put at all, unlike the other keys, which are put even
				// with null values.
				if(BeanUtils.isNotEmpty(employee)){
					PartyPositionRepository partyPositionRepository = AppUtil.getBean(PartyPositionRepository.class);
					// employee.getId() goes into a user-id finder here, so the code relies on the
					// employee id and the user id being the same value.
					List<PartyPositionPo> positions = partyPositionRepository.findByUserId(employee.getId());
					data.put("positions", positions);
				}

				// Roles and groups are read by user id directly, so they are filled even when no
				// employee record exists.
				List<DefaultPartyRolePo> roles = getRoles(user.getUserId());
				data.put("role", roles);

				List<PartyGroupPo> groups = getGroups(user.getUserId());
				data.put("group", groups);

				// 系统
				List<SubSystemPo> systems = Lists.newArrayList();
				// With an alias, one subsystem is looked up and added. Without one, the list holds
				// the subsystems returned for the user's super-user flag and account. When
				// systemEnabled is false, the empty list is stored.
				if(systemEnabled){
					SubSystemRepository subSystemRepository = AppUtil.getBean(SubSystemRepository.class);
					if(StringUtil.isNotBlank(systemAlias)){
						SubSystemPo system = subSystemRepository.getByAlias(systemAlias);
						systems.add(system);
					} else {
						systems = subSystemRepository.getSubsystemListByUser(user.isSuper(), user.getAccount());
					}
				}
				data.put("systems", systems);
			} catch (Exception e){
				throw e;
			} finally {
				// 恢复数据源
				if(TenantUtil.isTenantEnabled()){
					DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
					TenantContext.clearForceTenantObject();
				}
			}
		}
	}

	/***
	 * 填充租户数据
	 * @param username 账号
	 * @param tenantId 租户
	 * @param systemId 登录来源系统
	 * @param data
	 */
	public static void fillTenantData(String username, String tenantId, String systemId, Map<String, Object> data){
		// Registration mode puts the four tenant keys as null. With tenancy off neither branch
		// puts anything, so the map stays empty and is cached empty.
		if(RegDBConstants.REGISTER_ENABLED && StringValidator.isMobile(username)){
			data.put("isTenantAdmin", null);
			data.put("tenantId", null);
			data.put("mainTenant", null);
			data.put("tenants", null);
		} else {
			// Same tenant selection as fillData, stopping after the tenant entries: no user lookup
			// and no data source switch.
			if(TenantUtil.isTenantEnabled()){
			    SpiUserService service = SpiUserServiceUtil.load();
			    // 判断是否管理员
			    boolean isTenantAdmin = service.isTenantAdmin(username);
			    data.put("isTenantAdmin", isTenantAdmin);
			    Map<String, Object> mainTenant = service.getMainTenantByAccount(username);
			    data.put("mainTenant", mainTenant);
			    List<Map> tenants = service.findTenantByAccount(username);
			    Set<String> ids = new HashSet<String>();
			    for (Map map : tenants) {
			    	ids.add((String)map.get("id"));
				}
                // 如果传入租户无关联关系，且不是管理员，默认选中主租户
			    if(!ids.contains(tenantId) && !isTenantAdmin){
			    	tenantId = (String)mainTenant.get("id");
			    }
			    // 转化租户默认选中租户
			    String returnTenantId = transferTenantId(tenantId, isTenantAdmin, mainTenant);
			    data.put("tenantId", returnTenantId);

			    if(isTenantAdmin){
			    	Map<String, Object> mainPortal = new HashMap<String, Object>(16);
			    	mainPortal.put("id", TenantContext.PLATFORM_TENANT_ID);
			    	mainPortal.put("name", "主平台");
			    	tenants.add(0, mainPortal);
			    }
			    data.put("tenants", tenants);
			}
		}
	}

	/***
	 * 填充组织数据
	 * @param username 账号
	 * @param tenantId 租户
	 * @param systemId 登录来源系统
	 * @param data
	 */
	public static void fillOrgData(String username, String tenantId, String systemId, Map<String, Object> data){
		// Fills only "org"; registration mode stores null for it.
		PartyUserPo user = null;
		if(RegDBConstants.REGISTER_ENABLED && StringValidator.isMobile(username)){
			data.put("org", null);
		} else {
			// Tenant selection as in fillData, but used only to choose the tenant for the lookups;
			// none of the tenant values are put into the map.
			if(TenantUtil.isTenantEnabled()){
			    SpiUserService service = SpiUserServiceUtil.load();
			    // 判断是否管理员
			    boolean isTenantAdmin = service.isTenantAdmin(username);
			    Map<String, Object> mainTenant = service.getMainTenantByAccount(username);
			    List<Map> tenants = service.findTenantByAccount(username);
			    Set<String> ids = new HashSet<String>();
			    for (Map map : tenants) {
			    	ids.add((String)map.get("id"));
				}
                // 如果传入租户无关联关系，且不是管理员，默认选中主租户
			    if(!ids.contains(tenantId) && !isTenantAdmin){
			    	tenantId = (String)mainTenant.get("id");
			    }
			    // 转化租户默认选中租户
			    String returnTenantId = transferTenantId(tenantId, isTenantAdmin, mainTenant);
			    if(StringUtil.isBlank(tenantId)){
			    	tenantId = returnTenantId;
			    }
			}
			user = InnerContextUtil.getByAccount(new LoginVo(username, null, null, null, tenantId, false), true);
			try {
				// 切换租户
				if(TenantUtil.isTenantEnabled()){
					TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)){
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
					}
				}
				// The org comes from the employee's group id, so a user with no employee or no
				// group id gets a null "org".
				PartyEmployeePo employee = getEmploye(user.getUserId());
				PartyOrgPo org = getOrg(employee);
				data.put("org", org);
			} catch (Exception e){
				throw e;
			} finally {
				// 恢复数据源
				if(TenantUtil.isTenantEnabled()){
					DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
					TenantContext.clearForceTenantObject();
				}
			}
		}

	}

	/***
	 * 填充岗位数据
	 * @param username 账号
	 * @param tenantId 租户
	 * @param systemId 登录来源系统
	 * @param data
	 */
	public static void fillPositionData(String username, String tenantId, String systemId, Map<String, Object> data){
		// Fills only "mainPosition"; registration mode stores null for it.
		PartyUserPo user = null;
		if(RegDBConstants.REGISTER_ENABLED && StringValidator.isMobile(username)){
			data.put("mainPosition", null);
		} else {
			if(TenantUtil.isTenantEnabled()){
			    SpiUserService service = SpiUserServiceUtil.load();
			    // 判断是否管理员
			    boolean isTenantAdmin = service.isTenantAdmin(username);
			    Map<String, Object> mainTenant = service.getMainTenantByAccount(username);
			    List<Map> tenants = service.findTenantByAccount(username);
			    Set<String> ids = new HashSet<String>();
			    for (Map map : tenants) {
			    	ids.add((String)map.get("id"));
				}
                // 如果传入租户无关联关系，且不是管理员，默认选中主租户
			    if(!ids.contains(tenantId) && !isTenantAdmin){
			    	tenantId = (String)mainTenant.get("id");
			    }
			    // 转化租户默认选中租户
			    String returnTenantId = transferTenantId(tenantId, isTenantAdmin, mainTenant);
			    if(StringUtil.isBlank(tenantId)){
			    	tenantId = returnTenantId;
			    }
			}
			user = InnerContextUtil.getByAccount(new LoginVo(username, null, null, null, tenantId, false), true);
			try {
				// 切换租户
				if(TenantUtil.isTenantEnabled()){
					TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)){
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
					}
				}
				// The main position is queried only when the employee's positions field is
				// non-blank; otherwise null is stored.
				PartyEmployeePo employee = getEmploye(user.getUserId());
				PartyPositionPo position = getPosition(employee);
				data.put("mainPosition", position);
			} catch (Exception e){
				throw e;
			} finally {
				// 恢复数据源
				if(TenantUtil.isTenantEnabled()){
					DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
					TenantContext.clearForceTenantObject();
				}
			}
		}

	}

	/***
	 * 填充角色数据
	 * @param username 账号
	 * @param tenantId 租户
	 * @param systemId 登录来源系统
	 * @param data
	 */
	public static void fillRoleData(String username, String tenantId, String systemId, Map<String, Object> data){
		// Fills only "role"; registration mode stores null for it.
		PartyUserPo user = null;
		if(RegDBConstants.REGISTER_ENABLED && StringValidator.isMobile(username)){
			data.put("role", null);
		} else {
			if(TenantUtil.isTenantEnabled()){
			    SpiUserService service = SpiUserServiceUtil.load();
			    // 判断是否管理员
			    boolean isTenantAdmin = service.isTenantAdmin(username);
			    Map<String, Object> mainTenant = service.getMainTenantByAccount(username);
			    List<Map> tenants = service.findTenantByAccount(username);
			    Set<String> ids = new HashSet<String>();
			    for (Map map : tenants) {
			    	ids.add((String)map.get("id"));
				}
                // 如果传入租户无关联关系，且不是管理员，默认选中主租户
			    if(!ids.contains(tenantId) && !isTenantAdmin){
			    	tenantId = (String)mainTenant.get("id");
			    }
			    // 转化租户默认选中租户
			    String returnTenantId = transferTenantId(tenantId, isTenantAdmin, mainTenant);
			    if(StringUtil.isBlank(tenantId)){
			    	tenantId = returnTenantId;
			    }
			}
			user = InnerContextUtil.getByAccount(new LoginVo(username, null, null, null, tenantId, false), true);
			try {
				// 切换租户
				if(TenantUtil.isTenantEnabled()){
					TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
					if(StringUtil.isNotBlank(dsAlias)){
						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
					}
				}
				// Roles are read by user id while the chosen tenant's data source is active.
				List<DefaultPartyRolePo> roles = getRoles(user.getUserId());
				data.put("role", roles);
			} catch (Exception e){
				throw e;
			} finally {
				// 恢复数据源
				if(TenantUtil.isTenantEnabled()){
					DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
					TenantContext.clearForceTenantObject();
				}
			}
		}
	}

	/**
	 * 转化为默认租户
	 * @param tenantId
	 * @param isTenantAdmin
	 * @param mainTenant
	 * @return
	 */
	private static String transferTenantId(String tenantId, boolean isTenantAdmin, Map<String, Object> mainTenant){
		// 转化租户默认选中租户
	    String returnTenantId = StringUtil.isNotBlank(tenantId) && !TenantContext.PLATFORM_TENANT_ID.equals(tenantId) ? tenantId : "";
        // The start value keeps tenantId unless it is blank or the platform id, in which case it
        // is "". The property db.tenant.select.type (default "portal") then decides the fallback.
        // For either known value the start value is replaced, so the blank/platform rule survives
        // only for other values.
        String tenantSelectType = AppUtil.getProperty("db.tenant.select.type", "portal");
        // 默认选中portal，管理员默认选择-999;非管理员默认选中主租户的id
        // 默认选中master，如果管理员时，默认选中master的id;非管理员默认选择-999
        if("portal".equalsIgnoreCase(tenantSelectType)){
        	// For "portal", a non-blank tenantId is returned as is, platform id included. For a
        	// blank one, admins get the platform id. Others get the main tenant's id, or the
        	// platform id when the main tenant has no "id" key. Example: blank, non-admin, main
        	// tenant t1 gives t1.
        	returnTenantId = StringUtil.isNotBlank(tenantId) ? tenantId : (isTenantAdmin ? TenantContext.PLATFORM_TENANT_ID : mainTenant.getOrDefault("id", TenantContext.PLATFORM_TENANT_ID).toString());
        } else if("master".equalsIgnoreCase(tenantSelectType)){
        	// "master" reverses the blank-input defaults: admins get the main tenant's id (the
        	// platform id if there is no "id" key), and non-admins get the platform id.
        	returnTenantId = StringUtil.isNotBlank(tenantId) ? tenantId : (isTenantAdmin ? mainTenant.getOrDefault("id", TenantContext.PLATFORM_TENANT_ID).toString() : TenantContext.PLATFORM_TENANT_ID);
        }

        // Example for an unknown select type: an input equal to the platform id returns "", and
        // input t5 returns t5.
        return returnTenantId;
	}

	/**
	 * Looks up the main post only when the employee exists and its positions field is non-blank,
	 * passing the employee id as the user id.
	 */
	private static PartyPositionPo getPosition(PartyEmployeePo employee){
		PartyPositionPo data = null;
		if(BeanUtils.isNotEmpty(employee) && StringUtil.isNotBlank(employee.getPositions())) {
			PartyPositionRepository partyPositionRepository = AppUtil.getBean(PartyPositionRepository.class);
			data = partyPositionRepository.findMainPostByUserId(employee.getId());
		}
		return data;
	}

	/**
	 * The employee's group id is read as an org id; a blank id or missing employee gives null
	 * without a query.
	 */
	private static PartyOrgPo getOrg(PartyEmployeePo employee){
		PartyOrgPo data = null;
		if(BeanUtils.isNotEmpty(employee) && StringUtil.isNotBlank(employee.getGroupID())) {
			PartyOrgRepository partyOrgRepository = AppUtil.getBean(PartyOrgRepository.class);
			data = partyOrgRepository.get(employee.getGroupID());
		}

		return data;
	}

	/**
	 * The employee is fetched by a primary key equal to the user id.
	 */
	private static PartyEmployeePo getEmploye(String userId){
		PartyEmployeeRepository partyEmployeeRepository = AppUtil.getBean(PartyEmployeeRepository.class);
        return partyEmployeeRepository.get(userId);
	}

	/**
	 * Returns the repository's role list for the user as is.
	 */
	private static List<DefaultPartyRolePo> getRoles(String userId){
		DefaultPartyRoleRepository defaultPartyRoleRepository = AppUtil.getBean(DefaultPartyRoleRepository.class);
		return defaultPartyRoleRepository.findUserRolesByUserId(userId);
	}

	/**
	 * Works in two steps: membership rows give group ids, then the groups are loaded by those ids.
	 * With no memberships it returns an immutable empty list without a second query, so callers
	 * must not add to it.
	 */
	private static List<PartyGroupPo> getGroups(String userId){
		PartyUserGroupRepository partyUserGroupRepository = AppUtil.getBean(PartyUserGroupRepository.class);
		List<PartyUserGroupPo> userGroup = partyUserGroupRepository.findByUserId(userId);
		List<String> groupIds = new ArrayList<String>();
		for (PartyUserGroupPo partyUserGroupPo : userGroup) {
			groupIds.add(partyUserGroupPo.getGroupId());
		}
		if(BeanUtils.isEmpty(groupIds)){
			return Collections.emptyList();
		}
		PartyGroupRepository partyGroupRepository = AppUtil.getBean(PartyGroupRepository.class);
		return partyGroupRepository.findByIds(groupIds);
	}

}
