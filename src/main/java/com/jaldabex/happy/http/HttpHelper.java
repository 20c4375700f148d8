/*
 * Wraps xUtils HTTP calls for GET, form POST, multipart upload and file download, turning the
 * library's callbacks into this app's HttpCallBack, HttpDownBack or HttpProgressBack. A caller
 * creates one helper, sets the callbacks and an optional LoadingDialog through the setters, then
 * starts a request. get, post and upload show the dialog before sending, and every request
 * dismisses it in onFinished. Header and argument strings are parsed into RequestParams before the
 * request is queued. The anonymous callbacks read the callback fields only when the response
 * arrives, so a callback set after a request starts still receives that request's result.
 */
package com.jaldabex.happy.http;

import android.content.Context;
import android.net.Uri;

import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.LoadingDialog;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpHelper {
    /**
     * Only stored here; DownService reads taskId and taskTitle back inside its progress callback
     * to address its notification.
     */
    private int taskId;//任务id
    private String taskTitle;//任务标题
    private HttpCallBack callBack;
    private HttpDownBack downBack;
    private HttpProgressBack progressBack;
    /**
     * Optional; when null, no dialog is shown or dismissed.
     */
    private LoadingDialog loadingDialog;
    private Context ctx;

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public void setCallBack(HttpCallBack callBack) {
        this.callBack = callBack;
    }

    public void setDownBack(HttpDownBack downBack) {
        this.downBack = downBack;
    }

    public void setProgressBack(HttpProgressBack progressBack) {
        this.progressBack = progressBack;
    }

    public void setLoadingDialog(LoadingDialog dialog) {
        this.loadingDialog = dialog;
    }

    /**
     * ctx is needed only for upload's failure and cancel toasts through PubUtil; the other
     * requests ignore it.
     */
    public HttpHelper(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * Get
     *
     * @param url 网络地址
     */
    public void get(String url) {
        get(url, null);
    }

    /**
     * headers is a semicolon list of name=value pairs, e.g. "A=1;B=x=y" sets A to 1 and B to x=y
     * because the split stops at the first '='; an entry without '=' makes arg[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public void get(String url, String headers) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        RequestParams params = new RequestParams(url);
        if (headers != null && headers.length() > 0) {
            String[] hs = headers.split(";");
            for (int i = 0; i < hs.length; i++) {
                String[] arg = hs[i].split("=", 2);
                params.addHeader(arg[0], arg[1]);
            }
        }
        // xUtils runs the request asynchronously; onFinished follows success, error or cancel, so
        // the dialog shown above is dismissed on every outcome.
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (callBack != null) {
                    callBack.success(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (callBack != null) {
                    callBack.error(ex.getMessage());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // Cancellation goes through error as the fixed message "canceled"; HttpCallBack
                // has no separate cancel method.
                if (callBack != null) {
                    callBack.error("canceled");
                }
            }

            @Override
            public void onFinished() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }


    /**
     * Post
     *
     * @param url  网络地址
     * @param args 参数 key1=value1&key2=value2...（值用 Uri.encode 编码）
     */
    public void post(String url, String args) {
        post(url, args, null);
    }

    public void post(String url, String args, String headers) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        //设置请求参数
        RequestParams params = new RequestParams(url);
        if (headers != null && headers.length() > 0) {
            String[] hs = headers.split(";");
            for (int i = 0; i < hs.length; i++) {
                String[] arg = hs[i].split("=", 2);
                params.addHeader(arg[0], arg[1]);
            }
        }


        // args is split on '&' and '=' before decoding, so values should be Uri.encode-d:
        // "q=a%26b" yields q = "a&b" rather than a third pair; keys are not decoded.
        if (args != null && args.length() > 0) {
            String[] ags = args.split("&");
            for (int i = 0; i < ags.length; i++) {
                String[] arg = ags[i].split("=", 2);
                params.addParameter(arg[0], Uri.decode(arg[1]));
            }
        }

        // Same callback wiring as get; results go to callBack, which is read when the response
        // arrives.
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (callBack != null) {
                    callBack.success(result);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Unlike get, a POST error also prints the stack trace before reaching the
                // callback.
                throwable.printStackTrace();
                if (callBack != null) {
                    callBack.error(throwable.getMessage());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                if (callBack != null) {
                    callBack.error("canceled");
                }
            }

            @Override
            public void onFinished() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }


    /**
     * Upload File
     *
     * @param url      网络路径
     * @param filePath 文件本地路径
     * @param args     上传参数 key1=value1&key2=value2...
     */
    public void upload(String url, String filePath, String args) {
        // Wraps the path in a File; the file is not checked for existence before the request is
        // sent.
        upload(url, new File(filePath), args);
    }

    /**
     * Sends a multipart POST with the file under the field name uploadFile; extra args are added
     * as body parameters without Uri.decode, unlike in post.
     */
    public void upload(String url, File file, String args) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        RequestParams params = new RequestParams(url);
        params.setMultipart(true);
        params.addBodyParameter("uploadFile", file);
        if (args != null && args.length() > 0) {
            String[] ags = args.split("&");
            for (int i = 0; i < ags.length; i++) {
                String[] arg = ags[i].split("=", 2);
                params.addBodyParameter(arg[0], arg[1]);
            }
        }

        //调用xUtils上传接口
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (callBack != null) {
                    callBack.success(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Upload failures and cancels also show a toast through ctx, in addition to
                // calling the callback.
                PubUtil.show(ctx, "上传失败");
                if (callBack != null) {
                    callBack.error(ex.getMessage());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                PubUtil.show(ctx, "上传取消");
                if (callBack != null) {
                    callBack.error("canceled");
                }
            }

            @Override
            public void onFinished() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }


    /**
     * Download File
     *
     * @param url      下载地址
     * @param savePath 保存本地路径（包含文件名）
     */
    public void download(String url, String savePath) {
        download(url, savePath, false);
    }

    /**
     * isProcess picks which callback receives the result: progressBack with byte progress when
     * true, downBack otherwise; the other one is never called. The loading dialog is not shown
     * here, only dismissed in onFinished if one is set.
     */
    public void download(String url, String savePath, boolean isProcess) {
        //设置请求参数
        RequestParams params = new RequestParams(url);
        // Auto-resume lets xUtils continue a partial file at savePath instead of starting over.
        params.setAutoResume(true);
        params.setSaveFilePath(savePath);
        if (isProcess) {
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    if (progressBack != null) {
                        // Counts are passed through unchanged; DownService and UpdateService turn
                        // them into percentages.
                        progressBack.progress(total, current, isDownloading);
                    }
                }

                @Override
                public void onSuccess(File file) {
                    if (progressBack != null) {
                        progressBack.success(file);
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    if (progressBack != null) {
                        progressBack.error(throwable.getMessage());
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    if (progressBack != null) {
                        progressBack.error("canceled");
                    }
                }

                @Override
                public void onFinished() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
        } else {
            // Without progress, only the final File or the error reaches downBack.
            x.http().get(params, new Callback.CommonCallback<File>() {

                @Override
                public void onSuccess(File result) {
                    if (downBack != null) {
                        downBack.success(result);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (downBack != null) {
                        downBack.error(ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (downBack != null) {
                        downBack.error("canceled");
                    }
                }

                @Override
                public void onFinished() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }

    }

}
