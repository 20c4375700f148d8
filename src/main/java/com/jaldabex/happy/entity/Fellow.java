/*
 * Plain data holder for a follow relation, where uid follows did. The two-argument constructor
 * leaves nick null, and the no-argument constructor leaves every field null so setters can fill
 * it.
 */
package com.jaldabex.happy.entity;

/**
 * 关注：uid 关注了 did
 */
public class Fellow {
    private String uid;//关注者id
    private String did;//被关注者id
    private String nick;//昵称

    public Fellow() {
    }

    public Fellow(String uid, String did) {
        this.uid = uid;
        this.did = did;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
