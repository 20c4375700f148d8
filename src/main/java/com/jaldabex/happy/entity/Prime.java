/*
 * Data holder for one day's featured-posts entry, as parsed by EntityUtil.toPrimeList. A missing
 * date becomes an empty string, count and ct become 0, and oid stays null.
 */
package com.jaldabex.happy.entity;

/**
 * 精华：某一天的精华帖
 */
public class Prime {
    private String oid;//主键id
    private String date;//日期 yyyy-MM-dd
    private int count;//当天精华数
    private long ct;//创建时间

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }
}
