/*
 * Started service that downloads an APK from the url extra, shows byte progress in a custom
 * notification and opens the package installer when the file is saved. onStartCommand builds the
 * notification and RemoteViews and posts 0%. downLoadApk then hands the URL to an HttpHelper whose
 * HttpProgressBack keeps calling updateProcess. Each start uses its nid extra as the notification
 * id and shows its title, but the notification fields are replaced on every start, so
 * updateProcess always draws into the most recent RemoteViews.
 */
package com.jaldabex.happy.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.jaldabex.happy.R;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.http.HttpProgressBack;
import com.jaldabex.happy.utils.PubUtil;

import java.io.File;

public class DownService extends Service {
    private Notification mDownNotification;
    private NotificationManager mNotifManager;
    private RemoteViews mContentView;

    public DownService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Needed because the START_STICKY result returned below lets the system restart the
        // service with a null intent.
        if (intent == null) {
            // 系统重启服务时没有下载任务
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Without an nid extra, every download shares id 5000, so they overwrite one notification.
        int nid = intent.getIntExtra("nid", 5000);
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        mNotifManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mDownNotification = new Notification();
        mDownNotification.icon = R.drawable.ic_note;
        // Auto-cancel removes the notification when the user taps it.
        mDownNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mContentView = new RemoteViews(getPackageName(),
                R.layout.process_update);
        mDownNotification.contentView = mContentView;
        updateProcess(nid, title, 0);

        downLoadApk(nid, title, url);
        return super.onStartCommand(intent, flags, startId);
    }

    private void downLoadApk(int id, String title, String downurl) {
        final HttpHelper helper = new HttpHelper(getApplicationContext());
        helper.setTaskId(id);
        helper.setTaskTitle(title);
        helper.setProgressBack(new HttpProgressBack() {
            @Override
            public void success(File result) {
                updateProcess(helper.getTaskId(), helper.getTaskTitle(), 100);
                if (result != null) {
                    // 文件下载到手机之后， 运行安装程序
                    mNotifManager.cancel(helper.getTaskId());
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(Uri.fromFile(result),
                            "application/vnd.android.package-archive");
                    getApplicationContext().startActivity(i);

                }
            }

            @Override
            public void progress(long total, long cur, boolean isDown) {
                System.out.println("下载进度:" + cur + "/" + total);
                int percent;
                // Checked in this order so 0 of 0 gives 100 and an unknown length (total <= 0)
                // gives 0; otherwise, e.g., 500,000 of 2,000,000 gives a ratio of 0.25 and a
                // percent of 25.
                if (total == cur) {
                    percent = 100;
                } else if (total <= 0) {
                    percent = 0;
                } else {
                    double ratio = (double) cur / total;
                    percent = (int) (ratio * 100);
                }
                updateProcess(helper.getTaskId(), helper.getTaskTitle(), percent);
            }

            @Override
            public void error(String error) {
                PubUtil.show(getApplicationContext(), "下载出错啦");

            }
        });

        final String savePath = PubUtil.getSDDir().toString() + "/" + "Download";
        File sdDirs = new File(savePath);
        if (!sdDirs.exists()) {
            sdDirs.mkdirs();
        }
        // fname keeps the last '/', e.g. a path ending in a/app.apk gives "/app.apk"; a URL
        // without '/' makes substring(-1) throw.
        String fname = downurl.substring(downurl.lastIndexOf("/"));
        final String savePathName = savePath + "/" + fname;
        helper.download(downurl, savePathName, true);

    }


    /**
     * Draws the title and percent into the shared RemoteViews, with a bar maximum of 100.
     */
    public void updateProcess(int nid, String title, int i) {
        // 设置在contentView中的TextView和ProgressBar中显示的内容
        mContentView.setTextViewText(R.id.tv_title, title);
        mContentView.setTextViewText(R.id.tv_process, "进度 " + i + "%");
        mContentView.setProgressBar(R.id.pb_download, 100, i, false);
        mDownNotification.contentView = mContentView;
        // 最后别忘了通知一下,否则不会更新; 每个任务发出自己的一份, 同时下载时互不覆盖
        mNotifManager.notify(nid, mDownNotification.clone());
    }
}
