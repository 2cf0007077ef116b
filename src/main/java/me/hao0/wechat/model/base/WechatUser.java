/*
 * A user row that is found again by openid: saving the same openid twice yields one row and the
 * same id.
 */
package me.hao0.wechat.model.base;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A WeChat user of an account. Table wechat_user.
 */
public class WechatUser {

    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer id;

    /**
     * When this is null, saving returns null.
     */
    private String openid;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
