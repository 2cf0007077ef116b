/*
 * Generic tk.mybatis CRUD for WechatUser rows, registered by @MapperScan.
 */
package com.lanlania.fastboot.starter.wechat.mapper;

import me.hao0.wechat.model.base.WechatUser;
import tk.mybatis.mapper.common.Mapper;

public interface WechatUserMapper extends Mapper<WechatUser> {
}
