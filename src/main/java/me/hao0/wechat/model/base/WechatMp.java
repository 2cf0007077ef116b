/*
 * An official account row that the test finds both by id and by appid. Its appid and secret
 * identify it to WeChat.
 */
package me.hao0.wechat.model.base;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A WeChat official account; mchId is its merchant's id. Table wechat_mp.
 */
public class WechatMp {

    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer id;

    private String appid;

    private String secret;

    /**
     * Null when the account has no merchant. For such an account getWechatMch() throws
     * IllegalArgumentException, as the test with wx_no_mch shows.
     */
    private Integer mchId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Integer getMchId() {
        return mchId;
    }

    public void setMchId(Integer mchId) {
        this.mchId = mchId;
    }
}
