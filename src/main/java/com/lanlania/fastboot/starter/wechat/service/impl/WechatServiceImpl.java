/*
 * Looks up WeChat public-account, merchant and enterprise-app records through a Redis cache and
 * builds WeChat API and payment clients from them. Each lookup reads a JSON string under a "mps:",
 * "mch:" or "agent:" key, and on a miss queries the mapper and writes the result back. Calls with
 * no key fall back to the account configured in the project properties. Access-token and ticket
 * loaders are kept in static maps, one per appid, so every client built for the same appid shares
 * them.
 */
package com.lanlania.fastboot.starter.wechat.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.lanlania.fastboot.autoconfigure.wechat.WechatProperties;
import com.lanlania.fastboot.starter.wechat.loader.WechatMpAccessTokenLoader;
import com.lanlania.fastboot.starter.wechat.loader.WechatTicketLoader;
import com.lanlania.fastboot.starter.wechat.mapper.WechatAppMapper;
import com.lanlania.fastboot.starter.wechat.mapper.WechatMchMapper;
import com.lanlania.fastboot.starter.wechat.mapper.WechatMpMapper;
import com.lanlania.fastboot.starter.wechat.mapper.WechatUserMapper;
import com.lanlania.fastboot.starter.wechat.service.WechatService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import me.hao0.wechat.core.Wechat;
import me.hao0.wechat.core.WechatBuilder;
import me.hao0.wechat.loader.AccessTokenLoader;
import me.hao0.wechat.loader.TicketLoader;
import me.hao0.wechat.model.base.WechatApp;
import me.hao0.wechat.model.base.WechatMch;
import me.hao0.wechat.model.base.WechatMp;
import me.hao0.wechat.model.base.WechatUser;
import me.hao0.wepay.core.Wepay;
import me.hao0.wepay.core.WepayBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service("wechatService")
public class WechatServiceImpl implements WechatService {

    private static final Logger log = LoggerFactory.getLogger(WechatServiceImpl.class);

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private WechatProperties projectWechatProperties;

    @Resource
    private WechatMpMapper wechatMpMapper;

    @Resource
    private WechatMchMapper wechatMchMapper;

    @Resource
    private WechatUserMapper wechatUserMapper;

    @Resource
    private WechatAppMapper wechatAppMapper;

    /**
     * Shared by all instances, one per appid; each is created atomically on the appid's first use and then reused.
     */
    private static final Map<String, AccessTokenLoader> accessTokenLoaders = new ConcurrentHashMap<>();

    private static final Map<String, TicketLoader> ticketLoaders = new ConcurrentHashMap<>();

    /**
     * The Redis template is captured only when the loader for an appid is first created; later
     * calls for that appid return the stored loader and ignore the argument.
     */
    private AccessTokenLoader getAccessTokenLoader(String appid, StringRedisTemplate stringRedisTemplate) {
        return accessTokenLoaders.computeIfAbsent(appid, key -> new WechatMpAccessTokenLoader(key, stringRedisTemplate));
    }

    private TicketLoader getTicketLoader(String appid, StringRedisTemplate stringRedisTemplate) {
        return ticketLoaders.computeIfAbsent(appid, key -> new WechatTicketLoader(key, stringRedisTemplate));
    }

    @Override
    public Wechat getWechat() {
        return getWechat(getWechatMp());
    }

    @Override
    public <T> Wechat getWechat(T param) {
        // A WechatMp is used as is; any other value, null included, is first resolved to an
        // account by getWechatMp(param), then passed back through this branch.
        if (param instanceof WechatMp) {
            WechatMp wechatMp = (WechatMp) param;
            return WechatBuilder.newBuilder(wechatMp.getAppid(), wechatMp.getSecret())
                    .accessTokenLoader(getAccessTokenLoader(wechatMp.getAppid(), stringRedisTemplate))
                    .ticketLoader(getTicketLoader(wechatMp.getAppid(), stringRedisTemplate))
                    .build();
        } else {
            return getWechat(getWechatMp(param));
        }
    }

    @Override
    public WechatMp getWechatMp() {
        // 当前公众号主键
        Object param = projectWechatProperties.getActiveMpid();
        // The configured account id wins; the appid is read only when no id is set, and if both
        // are missing Assert throws IllegalArgumentException.
        if (param == null) {
            param = projectWechatProperties.getActiveAppid();
            Assert.notNull(param, "you're not configure wechat flag in project ");
        }
        return getWechatMp(param);
    }

    @Override
    public <T> WechatMp getWechatMp(T param) {
        // A null key means the configured default; getWechatMp() never passes null back here, so
        // this cannot recurse endlessly.
        if (param == null) {
            return getWechatMp();
        }

        // The key is built from param's string form, so Integer 7 and String "7" both read and
        // write "mps:7". A cache miss yields null and falls through to the database.
        WechatMp wechatMp = JSONObject.parseObject(stringRedisTemplate.opsForValue().get(String.format("mps:%s", param)), WechatMp.class);
        if (wechatMp == null) {
            // Only Integer (primary key) and String (appid) are handled; any other type fails the
            // String cast below.
            if (param instanceof Integer) {
                Integer mpid = (Integer) param;
                // Interned strings are one object per distinct key within this JVM, so concurrent
                // loads of the same account run this query one at a time; the cache write below is
                // outside the lock.
                synchronized (String.format("mps:%s", mpid).intern()) {
                    wechatMp = wechatMpMapper.selectByPrimaryKey(mpid);
                }
                // A missing record throws before anything is cached, so each later call queries
                // the database again.
                Assert.notNull(wechatMp, "公众号MPID{" + mpid + "} 不存在");
            } else {
                String appid = (String) param;
                wechatMp = new WechatMp();
                wechatMp.setAppid(appid);
                synchronized (String.format("mps:%s", appid).intern()) {
                    wechatMp = wechatMpMapper.selectOne(wechatMp);
                }
                Assert.notNull(wechatMp, "公众号APPID{" + appid + "}不存在");
            }
            // The entry is written with no expiry.
            stringRedisTemplate.opsForValue().set(String.format("mps:%s", param), JSONObject.toJSONString(wechatMp));
        }

        return wechatMp;
    }

    @Override
    public <N> WechatMch getWechatMch(N mchNoMchId) {
        Assert.notNull(mchNoMchId, "商户未配置微信支付");

        // Same cache-aside scheme as getWechatMp(param), keyed "mch:" plus the Integer id or
        // String merchant number.
        WechatMch wechatMch = JSONObject.parseObject(stringRedisTemplate.opsForValue().get(String.format("mch:%s", mchNoMchId)), WechatMch.class);

        if (wechatMch == null) {
            // An Integer is the merchant primary key; anything else must be a String merchant
            // number.
            if (mchNoMchId instanceof Integer) {
                Integer mchId = (Integer) mchNoMchId;
                synchronized (String.format("mch:%s", mchId).intern()) {
                    wechatMch = wechatMchMapper.selectByPrimaryKey(mchId);
                }
                Assert.notNull(wechatMch, "商户号MCH_ID{" + mchId + "} 不存在");
            } else {
                String mchNo = (String) mchNoMchId;
                wechatMch = new WechatMch();
                wechatMch.setMchNo(mchNo);
                synchronized (String.format("mch:%s", mchNo).intern()) {
                    wechatMch = wechatMchMapper.selectOne(wechatMch);
                }
                Assert.notNull(wechatMch, "商户号MCH_NO{" + mchNo + "}不存在");
            }

            stringRedisTemplate.opsForValue().set(String.format("mch:%s", mchNoMchId), JSONObject.toJSONString(wechatMch));
        }


        return wechatMch;
    }

    @Override
    public WechatMch getWechatMch() {
        WechatMp wechatMp = getWechatMp();
        // The default account must have a merchant id, otherwise this throws
        // IllegalArgumentException naming the appid.
        Assert.notNull(wechatMp.getMchId(), "商户" + wechatMp.getAppid() + "未配置微信支付");
        return getWechatMch(getWechatMp().getMchId());
    }

    @Override
    public <T> String getAccessToken(T param) {
        WechatMp wechatMp = getWechatMp(param);

        // The token comes from the loader shared for the resolved appid, so repeated calls for one
        // account reuse the same loader.
        return getAccessTokenLoader(wechatMp.getAppid(), stringRedisTemplate).get();
    }

    @Override
    public String getAccessToken() {
        return getAccessTokenLoader(getWechatMp().getAppid(), stringRedisTemplate).get();
    }

    @Override
    public WechatApp getWechatApp(Integer agentId) {
        // Passing null as the account key makes getWechatMp resolve the configured default
        // account.
        return getWechatApp(null, agentId);
    }

    @Override
    public <T> WechatApp getWechatApp(T param, Integer agentId) {
        // Checked before the account lookup, because agentId is part of both the cache key and the
        // query.
        if (agentId == null) {
            throw new IllegalArgumentException(" agentId are not allow null");
        }

        WechatMp wechatMp = getWechatMp(param);

        // The cache key holds the account's id and the agent id, as the database query does.
        WechatApp wechatApp = JSONObject.parseObject(stringRedisTemplate.opsForValue().get(String.format("agent:%s:%s", wechatMp.getId(), agentId)), WechatApp.class);
        if (wechatApp == null) {
            // The query matches on both agentId and the account's id, so the same agentId under
            // two accounts gives two separate records and cache entries.
            synchronized (String.format("agent:%s:%s", wechatMp.getId(), agentId).intern()) {
                wechatApp = new WechatApp();
                wechatApp.setAgentId(agentId);

                wechatApp.setMpid(wechatMp.getId());

                wechatApp = wechatAppMapper.selectOne(wechatApp);
            }
            // The message includes the original account key, which is null when the default
            // account was used.
            Assert.notNull(wechatApp, "企业应用号AGENT_ID{" + agentId + "} 不存在，\uD83D\uDC20 PARAMS {" + param + "}");

            stringRedisTemplate.opsForValue().set(String.format("agent:%s:%s", wechatMp.getId(), agentId), JSONObject.toJSONString(wechatApp));
        }


        return wechatApp;
    }

    @Override
    public Wepay getWepay() {
        WechatMp wechatMp = getWechatMp();
        WechatMch wechatMch = getWechatMch();
        // The client is built from the account's appid plus the merchant's key and number.
        WepayBuilder wepayBuilder = WepayBuilder.newBuilder(wechatMp.getAppid(), wechatMch.getMchKey(), wechatMch.getMchNo());
        // Certificates are attached only when the merchant holds non-empty PKCS#12 bytes, with the
        // merchant number passed as their password.
        if (wechatMch.getP12() != null && wechatMch.getP12().length > 0) {
            // 证书
            wepayBuilder.certs(wechatMch.getP12());
            // 密码
            wepayBuilder.certPasswd(wechatMch.getMchNo());
        }
        return wepayBuilder.build();
    }

    /**
     * Builds from the given records directly, with no cache or database lookups.
     */
    @Override
    public Wepay getWepay(WechatMp wechatMp, WechatMch wechatMch) {
        WepayBuilder wepayBuilder = WepayBuilder.newBuilder(wechatMp.getAppid(), wechatMch.getMchKey(), wechatMch.getMchNo());
        if (wechatMch.getP12() != null && wechatMch.getP12().length > 0) {
            // 证书
            wepayBuilder.certs(wechatMch.getP12());
            // 密码
            wepayBuilder.certPasswd(wechatMch.getMchNo());
        }
        return wepayBuilder.build();
    }

    @Override
    public <P, C> Wepay getWepay(P param, C mcParam) {
        // The account and the merchant are resolved independently, so the merchant need not be the
        // one linked to the account.
        WechatMp wechatMp = getWechatMp(param);
        WechatMch wechatMch = getWechatMch(mcParam);
        WepayBuilder wepayBuilder = WepayBuilder.newBuilder(wechatMp.getAppid(), wechatMch.getMchKey(), wechatMch.getMchNo());
        if (wechatMch.getP12() != null && wechatMch.getP12().length > 0) {
            // 证书
            wepayBuilder.certs(wechatMch.getP12());
            // 密码
            wepayBuilder.certPasswd(wechatMch.getMchNo());
        }

        return wepayBuilder.build();
    }

    @Override
    @Deprecated
    public WechatUser saveWechatUserInfo(WechatUser wechatUser) {
        // Any exception, including the failed openid Assert, is logged and turned into a null
        // return rather than propagated.
        try {
            String openid = wechatUser.getOpenid();
            Assert.notNull(openid, "An error occurred when saving wechat user to db ,cause the openid is null");

            WechatUser queryWechatUser = new WechatUser();
            queryWechatUser.setOpenid(openid);

            // Locking on the interned openid makes the select-then-insert/update for one openid
            // run one at a time within this JVM.
            synchronized (openid.intern()) {
                queryWechatUser = wechatUserMapper.selectOne(queryWechatUser);
                if (queryWechatUser == null) {
                    wechatUserMapper.insertSelective(wechatUser);
                } else {
                    // Copying the stored id makes the selective update target the existing row,
                    // leaving columns whose incoming values are null unchanged.
                    wechatUser.setId(queryWechatUser.getId());
                    wechatUserMapper.updateByPrimaryKeySelective(wechatUser);
                }
            }

            return wechatUser;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
