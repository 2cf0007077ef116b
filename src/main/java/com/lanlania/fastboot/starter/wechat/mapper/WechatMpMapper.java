/*
 * Generic tk.mybatis CRUD for WechatMp rows, registered by @MapperScan.
 */
package com.lanlania.fastboot.starter.wechat.mapper;

import me.hao0.wechat.model.base.WechatMp;
import tk.mybatis.mapper.common.Mapper;

public interface WechatMpMapper extends Mapper<WechatMp> {
}
