/*
 * Carries one JS payment request from the JSON body of the example's /pay endpoint to
 * WepayService.prePay, as plain get and set properties.
 */
package com.lanlania.fastboot.starter.wechat.dto;

import java.math.BigDecimal;

/**
 * A JS payment: the account's appid, the payer's openid, the order and its amount in yuan.
 */
public class WechatJsPayDTO {

    private String appid;

    private String openid;

    private String body;

    private String orderNo;

    private String notifyUrl;

    /**
     * The amount is in yuan. The test expects 0.001 to be refused as less than one fen, and in
     * test mode the service overwrites this field with 0.05.
     */
    private BigDecimal totalFee;

    /**
     * Null and false both pay totalFee as given; true switches to test mode.
     */
    private Boolean isTest;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public BigDecimal getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(BigDecimal totalFee) {
        this.totalFee = totalFee;
    }

    public Boolean getIsTest() {
        return isTest;
    }

    public void setIsTest(Boolean isTest) {
        this.isTest = isTest;
    }
}
