/*
 * Generic tk.mybatis CRUD for WechatMch rows, registered by @MapperScan.
 */
package com.lanlania.fastboot.starter.wechat.mapper;

import me.hao0.wechat.model.base.WechatMch;
import tk.mybatis.mapper.common.Mapper;

public interface WechatMchMapper extends Mapper<WechatMch> {
}
