/*
 * A row of wechat_app that ties an enterprise app's agent id to its account. Fields map to
 * snake_case columns such as agent_id.
 */
package me.hao0.wechat.model.base;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * An enterprise app of an account. Table wechat_app.
 */
public class WechatApp {

    /**
     * The JDBC generator writes the key the database creates on insert back into id.
     */
    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer id;

    /**
     * Holds WechatMp.id, not an appid.
     */
    private Integer mpid;

    private Integer agentId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getMpid() {
        return mpid;
    }

    public void setMpid(Integer mpid) {
        this.mpid = mpid;
    }

    public Integer getAgentId() {
        return agentId;
    }

    public void setAgentId(Integer agentId) {
        this.agentId = agentId;
    }
}
