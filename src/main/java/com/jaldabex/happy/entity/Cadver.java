/*
 * Plain data holder for one advertisement shown inside a feed list. EntityUtil.toCadverList fills
 * it field by field from server JSON. When a key is missing, id, head, image and url stay null,
 * title becomes an empty string and count becomes 0.
 */
package com.jaldabex.happy.entity;

/**
 * 列表中的广告
 */
public class Cadver {
    private String id;//主键id
    private String head;//广告主头像
    private String title;//标题
    private String image;//广告图片
    private int count;//下载次数
    private String url;//下载地址

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
