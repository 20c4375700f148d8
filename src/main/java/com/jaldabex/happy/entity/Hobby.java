/*
 * Immutable pair recording that user uid saved post jid. Both fields are set only by the
 * constructor.
 */
package com.jaldabex.happy.entity;

/**
 * 收藏：uid 收藏了帖子 jid
 */
public class Hobby {
    private String jid;//帖子id
    private String uid;//用户id

    public Hobby(String jid, String uid) {
        this.jid = jid;
        this.uid = uid;
    }

    public String getJid() {
        return jid;
    }

    public String getUid() {
        return uid;
    }
}
