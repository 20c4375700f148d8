package com.jaldabex.happy.callback;

import com.jaldabex.happy.entity.User;

/**
 * QQ、微信登录后初始化用户信息的回调
 */
public interface InitUserCallBack {
    /**
     * @param user        保存成功的用户信息
     * @param headerImage 上传后的头像名称
     */
    void success(User user, String headerImage);

    void error(String msg);
}
