/*
 * Creates and closes WeChat JS payment orders. Each call resolves the public account by appid,
 * loads the merchant linked to that account by its mchId, and builds a Wepay client from the pair.
 * prePay fills a JS payment request from the DTO and the current HTTP request; closeOrders throws
 * when the close call reports failure.
 */
package com.lanlania.fastboot.starter.wechat.service.impl;

import com.lanlania.fastboot.starter.wechat.dto.WechatJsPayDTO;
import com.lanlania.fastboot.starter.wechat.service.WechatService;
import com.lanlania.fastboot.starter.wechat.service.WepayService;
import com.lanlania.fastboot.util.web.IpAddressHelper;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Resource;

import me.hao0.wechat.model.base.WechatMp;
import me.hao0.wepay.core.Wepay;
import me.hao0.wepay.model.pay.JsPayRequest;
import me.hao0.wepay.model.pay.JsPayResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service("wepayService")
public class WepayServiceImpl implements WepayService {

    private static final Logger log = LoggerFactory.getLogger(WepayServiceImpl.class);

    @Resource
    private WechatService wechatService;

    private static final BigDecimal TEST_TOTAL_FEE = new BigDecimal("0.05");

    @Override
    public JsPayResponse prePay(WechatJsPayDTO wechatJsPayDTO) {
        // A true test flag replaces whatever fee was sent with TEST_TOTAL_FEE; a null flag counts
        // as false.
        if (wechatJsPayDTO.getIsTest() != null && wechatJsPayDTO.getIsTest()) {
            // 测试环境全部支付为0.05
            wechatJsPayDTO.setTotalFee(TEST_TOTAL_FEE);
        }

        // 微信公众号配置
        WechatMp wechatMp = wechatService.getWechatMp(wechatJsPayDTO.getAppid());
        // 微信支付配置
        Wepay wepay = wechatService.getWepay(wechatMp, wechatService.getWechatMch(wechatMp.getMchId()));

        // The merchant is always the one named by the account's mchId, so an account without one
        // fails in getWechatMch.
        JsPayRequest jsPayRequest = new JsPayRequest();
        jsPayRequest.setBody(wechatJsPayDTO.getBody());
        jsPayRequest.setOutTradeNo(wechatJsPayDTO.getOrderNo());
        // The decimal fee is scaled by 100 and truncated to an int: 0.05 becomes 5, 12.345 becomes
        // 1234.
        jsPayRequest.setTotalFee(wechatJsPayDTO.getTotalFee().multiply(new BigDecimal("100")).intValue());
        jsPayRequest.setOpenId(wechatJsPayDTO.getOpenid());
        // Needs a thread bound to a web request; with no request attributes the cast target is
        // null and this throws.
        jsPayRequest.setClientIp(IpAddressHelper.getRemoteHost(((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest()));
        jsPayRequest.setNotifyUrl(wechatJsPayDTO.getNotifyUrl());
        // Start time is the server's local time as 14 digits, year first through seconds.
        jsPayRequest.setTimeStart(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        return wepay.pay().jsPay(jsPayRequest);
    }

    @Override
    public void closeOrders(String appid, String ordersNo) {
        WechatMp wechatMp = wechatService.getWechatMp(appid);
        Wepay wepay = wechatService.getWepay(wechatMp, wechatService.getWechatMch(wechatMp.getMchId()));
        boolean closeOrderResult = wepay.order().closeOrder(ordersNo);
        // A false result from closeOrder becomes a RuntimeException naming the order number.
        if (!closeOrderResult) {
            throw new RuntimeException(String.format("close order %s failure,cause it return null !", ordersNo));
        }
    }
}
