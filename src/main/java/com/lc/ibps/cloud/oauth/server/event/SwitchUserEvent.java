/*
 * Spring application event whose source object is the SwitchUserModel describing one account
 * switching to another.
 */
package com.lc.ibps.cloud.oauth.server.event;

import org.springframework.context.ApplicationEvent;

/**
 * 切换用户事件，由 TokenProvider.switchUser 发布
 */
public class SwitchUserEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public SwitchUserEvent(SwitchUserModel model) {
		super(model);
	}
}
