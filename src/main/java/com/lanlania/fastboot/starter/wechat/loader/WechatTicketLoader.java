/*
 * Stores JS tickets in Redis per appid and ticket type, so the WeChat client can reuse a ticket
 * until it expires instead of asking WeChat again.
 */
package com.lanlania.fastboot.starter.wechat.loader;

import java.util.concurrent.TimeUnit;

import me.hao0.wechat.loader.TicketLoader;
import me.hao0.wechat.model.js.Ticket;
import me.hao0.wechat.model.js.TicketType;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Keeps an account's JS tickets in Redis under "ticket:<appid>:<type>" until WeChat says that they expire.
 */
public class WechatTicketLoader implements TicketLoader {

    private final String appid;

    private final StringRedisTemplate stringRedisTemplate;

    public WechatTicketLoader(String appid, StringRedisTemplate stringRedisTemplate) {
        this.appid = appid;
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public String get(TicketType type) {
        return stringRedisTemplate.opsForValue().get(key(type));
    }

    @Override
    public void refresh(Ticket ticket) {
        stringRedisTemplate.opsForValue().set(key(ticket.getType()), ticket.getTicket(), ticket.getExpire(), TimeUnit.SECONDS);
    }

    /**
     * The type's own string goes into the key; for appid wx_test_mp and the jsapi type, the test
     * reads ticket:wx_test_mp:jsapi.
     */
    private String key(TicketType type) {
        return String.format("ticket:%s:%s", appid, type.type());
    }
}
