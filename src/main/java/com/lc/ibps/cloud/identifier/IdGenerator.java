/*
 * Exposes UniqueIdUtil.getId as an injectable bean; each call returns what that utility produces,
 * and the bean holds no state of its own.
 */
package com.lc.ibps.cloud.identifier;

import org.springframework.stereotype.Component;

import com.lc.ibps.base.framework.id.UniqueIdUtil;

/**
 * 雪花算法主键生成器（id.worker-id、id.datacenter-id），与 UniqueIdUtil 共用同一个生成器。
 */
@Component
public class IdGenerator {

	/** 下一个雪花 id（字符串） */
	public String getId() {
		return UniqueIdUtil.getId();
	}
}
