/*
 * Keeps static references that screens hand to each other, plus a synchronized registry of
 * download tasks keyed by URL. addTask gives each call a fresh notification id from a counter
 * starting at 5000, exist reports whether a URL is registered, getTaskId returns the id from the
 * latest addTask, and delTask removes a URL.
 */
package com.jaldabex.happy.utils;

import com.jaldabex.happy.adapter.FellowItemAdapter;
import com.jaldabex.happy.base.impl.SelfPager;
import com.jaldabex.happy.entity.Cadver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面之间传递的对象，以及广告下载任务
 */
public class Transfer {
    // 登录、设置、编辑后需要刷新的个人中心
    public static SelfPager selfPager;
    // 取消关注后需要刷新的关注列表
    public static FellowItemAdapter fellowItemAdapter;
    // 列表中的广告
    public static List<Cadver> cadvers;

    // 通知栏id从5000开始
    private static final int BASE_TASK_ID = 5000;
    private static int nextTaskId = BASE_TASK_ID;
    // 刚添加的任务的通知栏id
    private static int taskId = BASE_TASK_ID;
    // 下载任务 url -> 通知栏id
    private static final Map<String, Integer> tasks = new HashMap<String, Integer>();

    /**
     * 下载任务是否已存在
     */
    public static synchronized boolean exist(String url) {
        return url != null && tasks.containsKey(url);
    }

    /**
     * 添加下载任务，分配一个新的通知栏id
     *
     * @param id  广告id
     * @param url 下载地址
     */
    public static synchronized void addTask(String id, String url) {
        // Post-increment: the first task gets 5000 and the next 5001; adding a URL that is already
        // present replaces its earlier id.
        taskId = nextTaskId++;
        tasks.put(url, taskId);
    }

    /**
     * 删除下载任务
     */
    public static synchronized void delTask(String url) {
        tasks.remove(url);
    }

    /**
     * 刚添加的任务的通知栏id
     */
    public static synchronized int getTaskId() {
        return taskId;
    }
}
