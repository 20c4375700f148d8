/*
 * Immutable pair recording that user uid liked post oid. Both fields are set only by the
 * constructor.
 */
package com.jaldabex.happy.entity;

/**
 * 点赞：uid 赞了帖子 oid
 */
public class Like {
    private String oid;//帖子id
    private String uid;//用户id

    public Like(String oid, String uid) {
        this.oid = oid;
        this.uid = uid;
    }

    public String getOid() {
        return oid;
    }

    public String getUid() {
        return uid;
    }
}
