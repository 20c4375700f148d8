package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base (com.tencent.mm.sdk), which is not served here.
 */
public abstract class BaseReq {
    /**
     * Unlike the SDK's BaseReq, this has no type, argument check or bundle methods.
     */
    public String transaction;
}
