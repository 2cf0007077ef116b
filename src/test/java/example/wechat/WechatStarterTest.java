/*
 * Boots the example application on a random port and checks the starter end to end against the
 * database, Redis and the WeChat endpoints the clients call. Before each test, Redis is emptied
 * and the four tables are reset to one merchant, two accounts (one without a merchant) and one
 * enterprise app, with account 1 configured. Most tests call WechatService and WepayService
 * directly and inspect Redis keys and SQL rows. One test goes through HTTP with TestRestTemplate.
 */
package example.wechat;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlania.fastboot.autoconfigure.wechat.WechatProperties;
import com.lanlania.fastboot.starter.wechat.dto.WechatJsPayDTO;
import com.lanlania.fastboot.starter.wechat.service.WechatService;
import com.lanlania.fastboot.starter.wechat.service.WepayService;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.util.Map;

import javax.annotation.Resource;

import me.hao0.wechat.model.base.WechatUser;
import me.hao0.wechat.model.js.Config;
import me.hao0.wepay.core.Wepay;
import me.hao0.wepay.exception.WepayException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Each job of the starter, through the example application on MariaDB, Redis and the WeChat stand-in.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WechatStarterTest {

    /**
     * The appid of account 1, the configured account that has a merchant.
     */
    private static final String APPID = "wx_test_mp";

    /**
     * The number of merchant 1; the p12 test also uses it as the keystore password.
     */
    private static final String MCH_NO = "1900000001";

    @Resource
    private ApplicationContext context;

    @Resource
    private WechatService wechatService;

    @Resource
    private WepayService wepayService;

    @Resource
    private WechatProperties wechatProperties;

    @Resource
    private StringRedisTemplate redis;

    @Resource
    private JdbcTemplate jdbc;

    @Resource
    private TestRestTemplate rest;

    @BeforeEach
    void rows() {
        // Flushing first removes cached accounts, merchants and tokens, so a row changed by one
        // test is never served from an earlier test's cache.
        redis.getRequiredConnectionFactory().getConnection().flushDb();
        // The deletes run before the inserts in one batch, so the fixed ids 1 and 2 never clash
        // with leftover rows.
        jdbc.batchUpdate("DELETE FROM wechat_mp", "DELETE FROM wechat_mch", "DELETE FROM wechat_app", "DELETE FROM wechat_user",
                "INSERT INTO wechat_mch (id, mch_no, mch_key) VALUES (1, '1900000001', 'TestMchKey0123456789abcdefghijkl')",
                "INSERT INTO wechat_mp (id, appid, secret, mch_id) VALUES (1, 'wx_test_mp', 'secret', 1), (2, 'wx_no_mch', 's', NULL)",
                "INSERT INTO wechat_app (id, mpid, agent_id) VALUES (1, 1, 1000001)");
        // The properties bean is shared by all tests, so any change a test made is undone here.
        wechatProperties.setActiveMpid(1);
        wechatProperties.setActiveAppid(null);
    }

    @Test
    void startRegistersServicesAndMappers() {
        // These are the bean names that the auto-configuration's component and mapper scans are
        // expected to register.
        for (String name : new String[]{"wechatService", "wepayService", "wechatMpMapper", "wechatMchMapper", "wechatAppMapper", "wechatUserMapper"}) {
            assertTrue(context.containsBean(name), name);
        }
    }

    @Test
    void findsAccountsAndCachesThemInRedis() {
        // Loads account 1 through the configured mpid, which also caches it.
        assertEquals(APPID, wechatService.getWechatMp().getAppid());
        // The secret is changed in the table after the first read, so getting the old secret back
        // proves that the next read comes from Redis.
        jdbc.update("UPDATE wechat_mp SET secret = 'changed'");
        assertEquals("secret", wechatService.getWechatMp(1).getSecret());
        assertEquals(2, wechatService.getWechatMp("wx_no_mch").getId());
        // Accounts are cached under mps:<id> or mps:<appid>, depending on how they were looked up.
        assertTrue(redis.hasKey("mps:1") && redis.hasKey("mps:wx_no_mch"));
        // An unknown id or appid throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatMp(99));
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatMp("wx_unknown"));
    }

    @Test
    void configuredAccountIsMpidElseAppidElseAnError() {
        // With mpid null, the appid decides; account 2 has no merchant, so asking for the
        // configured merchant fails.
        wechatProperties.setActiveMpid(null);
        wechatProperties.setActiveAppid("wx_no_mch");
        assertEquals(2, wechatService.getWechatMp().getId());
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatMch());
        // With neither setting there is no configured account, so the call throws.
        wechatProperties.setActiveAppid(null);
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatMp());
    }

    @Test
    void findsMerchantsByIdAndNumber() {
        // The configured account's merchant: account 1 has mchId 1.
        assertEquals(MCH_NO, wechatService.getWechatMch().getMchNo());
        assertEquals(1, wechatService.getWechatMch(MCH_NO).getId());
        // Merchant cache keys use the prefix mch:, by id and by number.
        assertTrue(redis.hasKey("mch:1") && redis.hasKey("mch:" + MCH_NO));
        // The id 99 matches no merchant, and null is refused rather than treated as the configured
        // merchant.
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatMch(99));
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatMch(null));
    }

    @Test
    void findsEnterpriseAppsOfAnAccount() {
        // Given only an agent id, the app is looked up under the configured account (mpid 1) and
        // cached as agent:<mpid>:<agentId>.
        assertEquals(1, wechatService.getWechatApp(1000001).getId());
        assertTrue(redis.hasKey("agent:1:1000001"));
        // Agent 1000001 belongs to account 1, so asking for it under account 2 fails.
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatApp(2, 1000001));
        assertThrows(IllegalArgumentException.class, () -> wechatService.getWechatApp(null));
    }

    @Test
    void wechatClientKeepsTokenAndTicketInRedis() {
        // Building a JS config makes the client fetch both an access token and a jsapi ticket and
        // store them through the Redis loaders.
        Config config = wechatService.getWechat().js().getConfig("nonce", "http://example.org/");
        String token = redis.opsForValue().get("access_token:" + APPID);
        // Positive TTLs show that the loaders passed WeChat's expiry seconds on to Redis.
        assertTrue(redis.getExpire("access_token:" + APPID) > 0 && redis.getExpire("ticket:" + APPID + ":jsapi") > 0);
        // The configured account and a lookup by its appid share one token; account 2 gets its
        // own.
        assertEquals(token, wechatService.getAccessToken());
        assertEquals(token, wechatService.getAccessToken(APPID));
        assertNotEquals(token, wechatService.getAccessToken(2));
        // the stand-in issues a new ticket on every call: the same signature means the ticket came from Redis
        assertEquals(config.getSignature(), wechatService.getWechat(1).js().getConfig("nonce", config.getTimestamp(), "http://example.org/").getSignature());
    }

    @Test
    void wepayClientHasMerchantKeyAndCertificate() throws Exception {
        // The client for the configured account and its merchant. There is no p12 yet, so it has
        // no SSL socket factory.
        Wepay wepay = wechatService.getWepay();
        // One concatenation checks appid, merchant number and key in a single assertion.
        assertEquals(APPID + MCH_NO + "TestMchKey0123456789abcdefghijkl", wepay.getAppId() + wepay.getMchId() + wepay.getAppKey());
        assertNull(wepay.getSslSocketFactory());
        // Builds an empty PKCS12 keystore in memory and saves it with the merchant number as its
        // password.
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p12.store(bytes, MCH_NO.toCharArray());
        // The cast to Object passes the byte array as a single parameter value.
        jdbc.update("UPDATE wechat_mch SET p12 = ?", (Object) bytes.toByteArray());
        // Once a p12 is stored, the client built from it carries an SSL socket factory.
        assertNotNull(wechatService.getWepay(APPID, MCH_NO).getSslSocketFactory());
    }

    @Test
    void savesUsersByOpenid() {
        WechatUser user = new WechatUser();
        user.setOpenid("openid-1");
        // The first save inserts the user and returns it with its generated id.
        Integer id = wechatService.saveWechatUserInfo(user).getId();
        // Clearing the id leaves the openid as the only way for the second save to find the
        // existing row.
        user.setId(null);
        assertEquals(id, wechatService.saveWechatUserInfo(user).getId());
        // There is still one row, because saving a known openid does not insert again.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM wechat_user", Integer.class));
        // A user without an openid is not saved, and the call returns null.
        assertNull(wechatService.saveWechatUserInfo(new WechatUser()));
    }

    @Test
    void paysThroughTheExampleAndClosesTheOrder() {
        // This goes through the HTTP endpoint; a null isTest means a normal payment of 12.34 yuan.
        Map<?, ?> pay = rest.postForObject("/pay", payment("order-1", "12.34", null), Map.class);
        // The response is passed as the assertion message, so a failure shows the whole response.
        assertTrue(pay.get("pkg").toString().startsWith("prepay_id=wx"), pay.toString());
        // This checks only the length of the sign, not its value.
        assertEquals(32, pay.get("paySign").toString().length());
        // Closing a known order succeeds, while an order that WeChat Pay does not know makes the
        // call throw WepayException.
        wepayService.closeOrders(APPID, "order-1");
        assertThrows(WepayException.class, () -> wepayService.closeOrders(APPID, "order-unknown"));
    }

    @Test
    void testModePaysFiveFen() {
        // prePay is called outside HTTP here, so a mock request is bound to this thread as the
        // current request and removed at the end.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        // 0.001 yuan is 0 fen, which WeChat Pay refuses; in test mode 0.05 yuan is paid instead
        assertThrows(IllegalArgumentException.class, () -> wepayService.prePay(payment("order-2", "0.001", false)));
        // In test mode the service overwrites totalFee on the DTO that was passed in, and the next
        // assertions read that field.
        WechatJsPayDTO test = payment("order-3", "0.001", true);
        assertTrue(wepayService.prePay(test).getPkg().startsWith("prepay_id="));
        // BigDecimal.equals also compares scale, so the value must be exactly 0.05 and not 0.050.
        assertEquals(new BigDecimal("0.05"), test.getTotalFee());
        // The reset keeps the bound request from leaking into other tests that run on this thread.
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Builds a payment for the configured account and openid-1 from an amount given as a decimal
     * string. new BigDecimal(String) keeps a value such as 0.001 exact.
     */
    private static WechatJsPayDTO payment(String orderNo, String yuan, Boolean isTest) {
        WechatJsPayDTO dto = new WechatJsPayDTO();
        dto.setAppid(APPID);
        dto.setOpenid("openid-1");
        dto.setBody("goods");
        dto.setOrderNo(orderNo);
        dto.setNotifyUrl("http://example.org/notify");
        dto.setTotalFee(new BigDecimal(yuan));
        dto.setIsTest(isTest);
        return dto;
    }
}
