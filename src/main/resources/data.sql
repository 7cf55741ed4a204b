-- 种子数据（每次启动执行，INSERT IGNORE 保证可重复执行）。两个用户的密码都是 123456（SHA-256 存储）。

INSERT IGNORE INTO IBPS_AUTH_CLIENT (ID_, NAME_, CLIENT_ID_, CLIENT_SECRET_, SCOPE_, GRANT_TYPES_, STATUS_, EXPIRE_TIME_, CLIENT_URI_)
VALUES ('1', 'IBPS 客户端', 'ibps-client', 'ibps-secret', 'sso', 'code,authorization_code,password_credentials,client_credentials,refresh_token', 'pass', '2099-12-31 00:00:00', 'client.ibps.local');

INSERT IGNORE INTO IBPS_PARTY_USER (ID_, ACCOUNT_, PASSWORD_, FULLNAME_, MOBILE_, EMAIL_, IS_SUPER_, TENANT_ID_, CREATE_TIME_, UPDATE_TIME_) VALUES
('1', 'admin', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', '系统管理员', '13800000001', 'admin@ibps.local', 'Y', NULL, '2026-12-01 00:00:00', '2026-12-01 00:00:00'),
('2', 'user1', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', '普通用户', '13800000002', 'user1@ibps.local', 'N', NULL, '2026-12-01 00:00:00', '2026-12-01 00:00:00');

INSERT IGNORE INTO IBPS_PARTY_ORG (ID_, NAME_, ALIAS_) VALUES ('100', '总部', 'head');

INSERT IGNORE INTO IBPS_PARTY_POSITION (ID_, NAME_, ORG_ID_) VALUES ('200', '默认岗位', '100');

INSERT IGNORE INTO IBPS_PARTY_EMPLOYEE (ID_, ACCOUNT_, NAME_, STATUS_, GENDER_, MOBILE_, EMAIL_, GROUP_ID_, POSITIONS_, TENANT_ID_, CREATE_TIME_) VALUES
('1', 'admin', '系统管理员', 'actived', 'male', '13800000001', 'admin@ibps.local', '100', '200', NULL, '2026-12-01 00:00:00'),
('2', 'user1', '普通用户', 'actived', 'female', '13800000002', 'user1@ibps.local', '100', '200', NULL, '2026-12-01 00:00:00');

INSERT IGNORE INTO IBPS_PARTY_USER_POSITION (ID_, USER_ID_, POSITION_ID_, IS_MAIN_) VALUES
('201', '1', '200', 'Y'),
('202', '2', '200', 'Y');

INSERT IGNORE INTO IBPS_AUTH_SUBSYSTEM (ID_, NAME_, ALIAS_) VALUES ('500', 'IBPS 平台', 'ibps'), ('501', 'IBPS 移动端', 'mobile');

INSERT IGNORE INTO IBPS_PARTY_ROLE (ID_, NAME_, ROLE_ALIAS_, SYSTEM_ID_) VALUES ('300', '默认角色', 'default', '500');

INSERT IGNORE INTO IBPS_PARTY_USER_ROLE (ID_, USER_ID_, ROLE_ID_) VALUES
('301', '1', '300'),
('302', '2', '300');

INSERT IGNORE INTO IBPS_PARTY_GROUP (ID_, NAME_) VALUES ('400', '默认用户组');

INSERT IGNORE INTO IBPS_PARTY_USER_GROUP (ID_, USER_ID_, GROUP_ID_) VALUES
('401', '1', '400'),
('402', '2', '400');

-- 默认密码策略：长度 6 到 20，有效期 3650 天
INSERT INTO IBPS_AUTH_USER_SECURITY (ID_, MIN_LENGTH_, MAX_LENGTH_, TIME_LIMIT_, IS_DEFAULT_, TENANT_ID_) VALUES ('600', 6, 20, 3650, 'Y', NULL)
ON DUPLICATE KEY UPDATE MIN_LENGTH_ = 6;

-- 多租户（db.tenant.enabled=true 时使用）：两个审核通过的租户；tadmin 是租户甲的管理员，tuser 属于租户甲（主租户）和租户乙
INSERT IGNORE INTO IBPS_SAAS_TENANT (ID_, NAME_, CODE_, STATUS_, DS_ALIAS_) VALUES
('700', '租户甲', 'tenant-a', 'passed', NULL),
('701', '租户乙', 'tenant-b', 'passed', NULL);

INSERT IGNORE INTO IBPS_PARTY_USER (ID_, ACCOUNT_, PASSWORD_, FULLNAME_, MOBILE_, EMAIL_, IS_SUPER_, TENANT_ID_, CREATE_TIME_, UPDATE_TIME_) VALUES
('3', 'tadmin', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', '租户管理员', '13800000003', 'tadmin@ibps.local', 'N', '700', '2026-12-01 00:00:00', '2026-12-01 00:00:00'),
('4', 'tuser', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', '租户用户', '13800000004', 'tuser@ibps.local', 'N', '700', '2026-12-01 00:00:00', '2026-12-01 00:00:00');

INSERT IGNORE INTO IBPS_PARTY_EMPLOYEE (ID_, ACCOUNT_, NAME_, STATUS_, GENDER_, MOBILE_, EMAIL_, GROUP_ID_, POSITIONS_, TENANT_ID_, CREATE_TIME_) VALUES
('3', 'tadmin', '租户管理员', 'actived', 'male', '13800000003', 'tadmin@ibps.local', '100', '200', '700', '2026-12-01 00:00:00'),
('4', 'tuser', '租户用户', 'actived', 'female', '13800000004', 'tuser@ibps.local', '100', '200', '700', '2026-12-01 00:00:00');

INSERT IGNORE INTO IBPS_PARTY_USER_POSITION (ID_, USER_ID_, POSITION_ID_, IS_MAIN_) VALUES
('203', '3', '200', 'Y'),
('204', '4', '200', 'Y');

INSERT IGNORE INTO IBPS_SAAS_TENANT_USER (ID_, TENANT_ID_, USER_ID_, IS_ADMIN_, IS_MAIN_) VALUES
('711', '700', '3', 'Y', 'Y'),
('712', '700', '4', 'N', 'Y'),
('713', '701', '4', 'N', 'N');

-- 企业微信账号（微信登录、第三方添加模式按 WC_ACCOUNT_ 匹配；替身服务器 stubs/server/users.tsv 的 UserId admin-wc）
UPDATE IBPS_PARTY_USER SET WC_ACCOUNT_ = 'admin-wc' WHERE ID_ = '1' AND WC_ACCOUNT_ IS NULL;

-- 第三方查询模式的参与者属性（thirdpart.type.qq.match-field: qq_openid）：user1 的 QQ openid
INSERT IGNORE INTO IBPS_PARTY_ATTR (ID_, KEY_, NAME_) VALUES ('700', 'qq_openid', 'QQ OpenID');
INSERT IGNORE INTO IBPS_PARTY_ATTR_VALUE (ID_, ATTR_ID_, PARTY_ID_, VALUE_) VALUES ('701', '700', '2', 'qq-open-user1');
