/*
 * Holds one friend verification request in public fields; the static STATE values name its
 * verification states.
 */
package com.evletix.chat.talk;

import java.io.Serializable;

/**
 * 好友验证消息
 */
public final class VerificationMessage implements Serializable
{
    /**
     * STATE_NONE and STATE_DEFAULT have no initializer, so both are 0; STATE_SHOWN has the same
     * value 1 as STATE_PENDING.
     */
    public static int STATE_NONE;// 无状态
    public static int STATE_PENDING = 1;// 等待验证
    public static int STATE_ACCEPTED = 2;// 已通过
    public static int STATE_DEFAULT;
    public static int STATE_SHOWN   = 1;

    public int userId = -1; // 我的id
    public int friendId = -1; // 验证好友id
    public String nickname = null; // 好友昵称
    public int verificationState = STATE_NONE; // 验证状态
    public String userIcon = null; // 头像
    public String verificationMsg = null; // 验证信息
    public int flag = 0;
    private int defaultState = STATE_DEFAULT;
    public int msgId = 0;

}
