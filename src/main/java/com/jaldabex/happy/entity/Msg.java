/*
 * Data holder for one notification. EntityUtil.toMsgList parses it, and MsgItemAdapter shows its
 * nick, info and ct and loads the avatar from fid. When a key is missing, jid and info become
 * empty strings, ct becomes 0 and the other strings stay null.
 */
package com.jaldabex.happy.entity;

/**
 * 消息：fid 对 uid 的帖子点赞、收藏，或关注了 uid
 */
public class Msg {
    private String oid;
    private String uid;//接收者
    private String fid;//发起者
    private String nick;//发起者昵称
    private String type;//zan collect fellow
    private String jid;//帖子id
    private String info;//消息内容
    /**
     * Send time in epoch milliseconds, formatted for display by MsgItemAdapter.
     */
    private long ct;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }
}
