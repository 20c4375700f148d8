/*
 * Data holder for one post, as parsed by EntityUtil.toJokeList. It carries the author, the
 * content, the like, share and comment counters, two timestamps and the review state. Counters
 * start at 0 and stus starts at -1, so an object not yet filled from the server reads as unknown
 * state.
 */
package com.jaldabex.happy.entity;

/**
 * 帖子（笑话）
 */
public class Joke {
    private String oid;//主键id
    private String uid;//作者id
    private String nick;//作者昵称
    /**
     * Kept as a string, so compare it against "1", "2" or "3", not against ints.
     */
    private String type;//类型 1文字 2图片 3gif
    private String info;//文字内容，或图片名称
    /**
     * EntityUtil stores the literal none when the key is missing or null. PubUtil.isNone treats
     * null, empty and none alike.
     */
    private String shot;//图片说明，没有为none
    private int zan;//点赞数
    private int sha;//分享数
    private int cmt;//评论数
    private long ct;//发表时间
    private long ut;//审核时间
    /**
     * The -1 initializer matches the default EntityUtil uses when the stus key is absent.
     */
    private int stus = -1;//状态 -1未知 0审核中 1审核通过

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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getShot() {
        return shot;
    }

    public void setShot(String shot) {
        this.shot = shot;
    }

    public int getZan() {
        return zan;
    }

    public void setZan(int zan) {
        this.zan = zan;
    }

    public int getSha() {
        return sha;
    }

    public void setSha(int sha) {
        this.sha = sha;
    }

    public int getCmt() {
        return cmt;
    }

    public void setCmt(int cmt) {
        this.cmt = cmt;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public long getUt() {
        return ut;
    }

    public void setUt(long ut) {
        this.ut = ut;
    }

    public int getStus() {
        return stus;
    }

    public void setStus(int stus) {
        this.stus = stus;
    }
}
