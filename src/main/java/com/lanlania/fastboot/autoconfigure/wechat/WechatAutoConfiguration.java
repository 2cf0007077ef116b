package com.lanlania.fastboot.autoconfigure.wechat;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import tk.mybatis.spring.annotation.MapperScan;

/**
 * Registers the WeChat settings, the services and the mappers of the starter.
 */
@Configuration
@EnableConfigurationProperties(WechatProperties.class)
@ComponentScan("com.lanlania.fastboot.starter.wechat")
@MapperScan("com.lanlania.fastboot.starter.wechat.mapper")
public class WechatAutoConfiguration {
}
