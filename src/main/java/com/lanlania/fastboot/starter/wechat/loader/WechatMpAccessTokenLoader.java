/*
 * Lets the WeChat client read its cached access token from Redis and store a fresh one there, with
 * the key fixed per appid at construction.
 */
package com.lanlania.fastboot.starter.wechat.loader;

import java.util.concurrent.TimeUnit;

import me.hao0.wechat.loader.AccessTokenLoader;
import me.hao0.wechat.model.base.AccessToken;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Keeps an account's access token in Redis under "access_token:<appid>" until WeChat says that it expires.
 */
public class WechatMpAccessTokenLoader implements AccessTokenLoader {

    private final String key;

    private final StringRedisTemplate stringRedisTemplate;

    public WechatMpAccessTokenLoader(String appid, StringRedisTemplate stringRedisTemplate) {
        this.key = String.format("access_token:%s", appid);
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public String get() {
        // Returns null when the key is absent or its time to live has run out.
        return stringRedisTemplate.opsForValue().get(key);
    }

    @Override
    public void refresh(AccessToken accessToken) {
        // Redis drops the value after the number of seconds that WeChat reported in getExpire().
        stringRedisTemplate.opsForValue().set(key, accessToken.getAccessToken(), accessToken.getExpire(), TimeUnit.SECONDS);
    }
}
