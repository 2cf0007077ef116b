/*
 * Holds the two project.wechat settings that Spring binds at startup. The test sets them again
 * before each case, and service calls without a parameter follow the new values.
 */
package com.lanlania.fastboot.autoconfigure.wechat;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The project's WeChat account: {@code project.wechat.active-mpid}, else {@code project.wechat.active-appid}.
 */
@ConfigurationProperties(prefix = "project.wechat")
public class WechatProperties {

    /**
     * This is checked first; when it is null, activeAppid picks the account instead.
     */
    private Integer activeMpid;

    private String activeAppid;

    public Integer getActiveMpid() {
        return activeMpid;
    }

    public void setActiveMpid(Integer activeMpid) {
        this.activeMpid = activeMpid;
    }

    public String getActiveAppid() {
        return activeAppid;
    }

    public void setActiveAppid(String activeAppid) {
        this.activeAppid = activeAppid;
    }
}
