/*
 * Plain user record with getters and setters, plus two derived text values: a Chinese sex label
 * worked out from the sex code, and an account age worked out from the ct timestamp.
 */
package com.jaldabex.happy.entity;

public class User {
    private String id;//主键id
    private String nick;//昵称
    /**
     * Defaults to -1 so an unset sex is told apart from 0, 1 and 2; getStrSex maps -1 to the
     * not-set label.
     */
    private int sex = -1;//性别 0女1男2未知
    private String birth;//生日
    private String home;//故乡
    /**
     * Milliseconds since the epoch, the same base getWage compares against
     * System.currentTimeMillis.
     */
    private long ct;//注册时间
    private int lv;
    private int gao;
    private int jing;
    private int fans;//粉丝数
    private int hot;//热度

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getSex() {
        return sex;
    }

    /**
     * Codes 0, 1 and 2 each get their own label; any other value, including the default -1, falls
     * through to the not-set label.
     */
    public String getStrSex(){
        String ss;
        if(sex == 0){
            ss = "女";
        }else if(sex == 1){
            ss = "男";
        }else if(sex==2){
            ss = "未知";
        }else {
            ss = "未设置";
        }
        return ss;
    }

    public String getWage(){
        long dt = System.currentTimeMillis()-ct;
        // Whole days are floored, then the largest fitting unit is shown: 45 days gives 45/30 = 1
        // month, 400 days gives 1 year; a ct in the future makes day negative, which yields 0
        // days.
        long day = dt/ (1000*3600*24);
        String wag ;
        if(day < 1){
            wag = "0天";
        }else if(day < 30){
            wag = day + "天";
        }else if(day <365){
            wag = (int)(day / 30) + "个月";
        }else {
            wag = (int)(day / 365) + "年";
        }

        return wag;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public int getLv() {
        return lv;
    }

    public void setLv(int lv) {
        this.lv = lv;
    }

    public int getGao() {
        return gao;
    }

    public void setGao(int gao) {
        this.gao = gao;
    }

    public int getJing() {
        return jing;
    }

    public void setJing(int jing) {
        this.jing = jing;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public int getHot() {
        return hot;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }
}
