package com.lanlania.fastboot.starter.wechat.service;

import me.hao0.wechat.core.Wechat;
import me.hao0.wechat.model.base.WechatApp;
import me.hao0.wechat.model.base.WechatMch;
import me.hao0.wechat.model.base.WechatMp;
import me.hao0.wechat.model.base.WechatUser;
import me.hao0.wepay.core.Wepay;

/**
 * WeChat accounts, merchants and enterprise apps, found by id or by appid, merchant number or agent id, and
 * the WeChat and WeChat Pay clients built from them. Without a parameter, the project's configured account.
 */
public interface WechatService {

    Wechat getWechat();

    <T> Wechat getWechat(T param);

    WechatMp getWechatMp();

    <T> WechatMp getWechatMp(T param);

    <N> WechatMch getWechatMch(N mchNoMchId);

    WechatMch getWechatMch();

    <T> String getAccessToken(T param);

    String getAccessToken();

    WechatApp getWechatApp(Integer agentId);

    <T> WechatApp getWechatApp(T param, Integer agentId);

    Wepay getWepay();

    Wepay getWepay(WechatMp wechatMp, WechatMch wechatMch);

    <P, C> Wepay getWepay(P param, C mcParam);

    WechatUser saveWechatUserInfo(WechatUser wechatUser);
}
