package com.jaldabex.happy.entity;

/**
 * 人气：uid 在 date 这天给 wid 加了人气
 */
public class Hot {
    private String uid;//加人气的用户id
    private String wid;//被加人气的用户id
    private String date;//日期 yyyy-MM-dd

    public Hot(String uid, String wid, String date) {
        this.uid = uid;
        this.wid = wid;
        this.date = date;
    }

    public String getUid() {
        return uid;
    }

    public String getWid() {
        return wid;
    }

    public String getDate() {
        return date;
    }
}
