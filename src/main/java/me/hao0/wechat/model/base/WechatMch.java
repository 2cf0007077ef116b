/*
 * A merchant row that the service turns into a WeChat Pay client, whose merchant id and key come
 * from mchNo and mchKey.
 */
package me.hao0.wechat.model.base;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A WeChat Pay merchant, with its optional p12 certificate. Table wechat_mch.
 */
public class WechatMch {

    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer id;

    private String mchNo;

    private String mchKey;

    /**
     * PKCS12 bytes, null by default. The test stores a keystore saved with mchNo as its password
     * and then expects the Wepay client to carry an SSL socket factory.
     */
    private byte[] p12;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMchNo() {
        return mchNo;
    }

    public void setMchNo(String mchNo) {
        this.mchNo = mchNo;
    }

    public String getMchKey() {
        return mchKey;
    }

    public void setMchKey(String mchKey) {
        this.mchKey = mchKey;
    }

    public byte[] getP12() {
        return p12;
    }

    public void setP12(byte[] p12) {
        this.p12 = p12;
    }
}
