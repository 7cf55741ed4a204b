package com.lc.ibps.org.spi;

import java.util.List;
import java.util.Map;

import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 用户服务SPI（支持多租户），实现通过 java.util.ServiceLoader 加载
 */
public interface SpiUserService {

	/**
	 * 按账号（账号/手机/邮箱）获取用户；参数 tenantId 限定租户成员（admin=true 时不限定）
	 */
	PartyUserPo getByAccount(String account, OperatorParamter... params);

	/**
	 * 按用户ID获取用户
	 */
	PartyUserPo get(String userId, OperatorParamter... params);

	/**
	 * 是否租户管理员
	 */
	boolean isTenantAdmin(String account);

	/**
	 * 用户的主租户（id,name），没有时为空Map
	 */
	Map<String, Object> getMainTenantByAccount(String account);

	/**
	 * 用户所属租户列表（id,name），可修改
	 */
	@SuppressWarnings("rawtypes")
	List<Map> findTenantByAccount(String account);

	/**
	 * 该手机号是否为租户用户
	 */
	boolean isTenantUser(String mobile, OperatorParamter... params);

	/**
	 * 修改租户用户的密码（传入明文）
	 */
	void updateTenantPassword(String mobile, String password, OperatorParamter... params);

	/**
	 * 清除租户管理员相关缓存
	 */
	void cleanTenantAdminCache(String userId);

	/**
	 * 清除用户租户缓存
	 */
	void cleanTenantCache(String userId);
}
