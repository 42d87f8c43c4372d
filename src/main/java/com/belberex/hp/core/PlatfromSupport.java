/*
 * AnalyticsManager.getUserId names MAIN_ACCOUNT icons as PHONE.
 */
package com.belberex.hp.core;

/**
 * 登录平台（用户类型）。只比较名称字符串，名称与 CONFIG/O2OB_USER 中保存的用户类型一致。
 */
public enum PlatfromSupport {
	PHONE, EMAIL, MAIN_ACCOUNT, QQ, SinaWeibo, WEIXIN
}
