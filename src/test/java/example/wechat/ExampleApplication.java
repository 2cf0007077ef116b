/*
 * A Spring Boot app whose controller forwards two POST endpoints straight to WepayService. The
 * starter's auto-configuration supplies the service, and no bean is defined here.
 */
package example.wechat;

import com.lanlania.fastboot.starter.wechat.dto.WechatJsPayDTO;
import com.lanlania.fastboot.starter.wechat.service.WepayService;

import javax.annotation.Resource;

import me.hao0.wepay.model.pay.JsPayResponse;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example: an application with the starter on its classpath, which only the auto-configuration registers.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Resource
    private WepayService wepayService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The JSON body binds to WechatJsPayDTO by property names. The JsPayResponse is written back
     * as JSON, which the test reads as a map with pkg and paySign.
     */
    @PostMapping("/pay")
    public JsPayResponse pay(@RequestBody WechatJsPayDTO wechatJsPayDTO) {
        return wepayService.prePay(wechatJsPayDTO);
    }

    /**
     * Both appid and orderNo are required query or form parameters.
     */
    @PostMapping("/close")
    public void close(@RequestParam String appid, @RequestParam String orderNo) {
        wepayService.closeOrders(appid, orderNo);
    }
}
