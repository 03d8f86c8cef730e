package com.torveria.android;

/**
 * The notification strategies that can be chosen with PushLink.setCurrentStrategy.
 */
public enum StrategyEnum {
	STATUS_BAR, FRIENDLY_POPUP, ANNOYING_POPUP, NINJA
}
