/*
 * Generic tk.mybatis CRUD for WechatApp rows, registered by @MapperScan.
 */
package com.lanlania.fastboot.starter.wechat.mapper;

import me.hao0.wechat.model.base.WechatApp;
import tk.mybatis.mapper.common.Mapper;

public interface WechatAppMapper extends Mapper<WechatApp> {
}
