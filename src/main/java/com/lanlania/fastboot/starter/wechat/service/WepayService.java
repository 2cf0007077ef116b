package com.lanlania.fastboot.starter.wechat.service;

import com.lanlania.fastboot.starter.wechat.dto.WechatJsPayDTO;

import me.hao0.wepay.model.pay.JsPayResponse;

/**
 * WeChat Pay's JS payments of an account's merchant.
 */
public interface WepayService {

    JsPayResponse prePay(WechatJsPayDTO wechatJsPayDTO);

    void closeOrders(String appid, String ordersNo);
}
