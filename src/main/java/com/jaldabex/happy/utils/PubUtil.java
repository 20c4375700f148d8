/*
 * Shared helpers used across screens: toasts, string checks, dialogs, a version check, an avatar
 * cache-busting token, external storage checks, and image loading, saving and import. Dialog
 * helpers record the last shown dialog through a weak reference, so dismissDialog can close it
 * without keeping it alive. Image reading decodes twice: first only the bounds, to choose a
 * power-of-two sample size, then the pixels, after which fitSize brings the long side down to the
 * target exactly. Content URIs become file paths through the media store, or through a copy into
 * the cache directory when no readable path exists.
 */
package com.jaldabex.happy.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.jaldabex.happy.activity.ImageGaoActivity;
import com.jaldabex.happy.activity.TextGaoActivity;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.service.UpdateService;
import com.jaldabex.happy.widget.ConfirmDialog;
import com.jaldabex.happy.widget.UpdateDialog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * 公共工具类
 */
public class PubUtil {

    // 服务器返回的结果
    public static final String SUCCESS = "success";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    // 最后显示的对话框
    private static WeakReference<Dialog> lastDialog;

    //*************************** 提示 ***************************

    /**
     * 显示提示
     */
    public static void show(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示提示
     */
    public static void toastMessage(Context ctx, String msg) {
        // Behaves the same as show, with the same short duration.
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    //*************************** 字符串 ***************************

    /**
     * 是否为空：null 或 ""
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 是否为空或 "none"
     */
    public static boolean isNone(String str) {
        // Post fields such as Joke.shot use the literal none for no value, so this check covers
        // that marker as well as null and empty.
        return isEmpty(str) || "none".equals(str);
    }

    //*************************** 对话框 ***************************

    private static void setLastDialog(Dialog dialog) {
        lastDialog = new WeakReference<Dialog>(dialog);
    }

    /**
     * 确认对话框
     */
    public static void showConfirm(Context ctx, String title, String msg, ConfirmDialog.OnOKListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(ctx, title, msg, listener);
        dialog.show();
        setLastDialog(dialog);
    }

    /**
     * 结果对话框，只有确定按钮
     *
     * @param message 内容
     * @param title   标题
     */
    public static void showResultDialog(Context ctx, String message, String title) {
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        setLastDialog(dialog);
    }

    /**
     * 关闭最后显示的对话框
     */
    public static void dismissDialog() {
        if (lastDialog != null) {
            // Clears the reference before dismissing, so a second call does nothing. A dialog that
            // was already collected or is no longer showing is skipped.
            Dialog dialog = lastDialog.get();
            lastDialog = null;
            if (dialog != null && dialog.isShowing()) {
                // dismiss can throw when the dialog's window belongs to an activity that is
                // already gone, so the error is logged instead of crashing.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 选择投稿类型：文字或图片
     */
    public static void showTouGao(final Context ctx) {
        final String[] items = new String[]{"文字", "图片"};
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("我要投稿")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        // Index 0 opens the text post screen and any other index opens the image
                        // screen, matching the order of items.
                        if (which == 0) {
                            intent = new Intent(ctx, TextGaoActivity.class);
                        } else {
                            intent = new Intent(ctx, ImageGaoActivity.class);
                        }
                        // Starting an activity from a context that is not an activity needs
                        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                        if (!(ctx instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        ctx.startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        setLastDialog(dialog);
    }

    //*************************** 版本 ***************************

    /**
     * 检查新版本
     *
     * @param tell 没有新版本时是否提示
     */
    public static void checkVersion(final Context ctx, final boolean tell) {
        HttpHelper helper = new HttpHelper(ctx);
        helper.setCallBack(new HttpCallBack() {
            @Override
            public void success(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply whose type is anything other than Version counts as a failure. The
                    // user hears about it only when tell is set.
                    if (!"Version".equals(json.optString("type"))) {
                        if (tell) {
                            show(ctx, "检查版本失败,请稍后再试");
                        }
                        return;
                    }
                    int code = json.optInt("code", 0);
                    final String url = json.optString("url");
                    String name = json.optString("name");
                    String desc = json.optString("desc");
                    // Compares integer version codes. Server code 12 against installed 11 offers
                    // the update, while 11 or lower reports up to date only when tell is set. A
                    // missing code reads as 0, so it does not offer an update.
                    if (code > getVersionCode(ctx)) {
                        String title = isEmpty(name) ? "发现新版本" : "发现新版本 " + name;
                        UpdateDialog dialog = new UpdateDialog(ctx, title, desc, new UpdateDialog.OnOKListener() {
                            @Override
                            public void getDialogValue(String result, UpdateDialog dialog) {
                                // Only the confirm result starts the download. Any other result
                                // just closes the dialog.
                                if ("confirm".equals(result)) {
                                    // The download address goes to UpdateService as the url extra.
                                    // The service is started from the same context the check was
                                    // made with.
                                    Intent intent = new Intent(ctx, UpdateService.class);
                                    intent.putExtra("url", url);
                                    ctx.startService(intent);
                                    show(ctx, "开始下载新版本");
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        setLastDialog(dialog);
                    } else if (tell) {
                        show(ctx, "当前已是最新版本");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (tell) {
                        show(ctx, "检查版本失败,请稍后再试");
                    }
                }
            }

            @Override
            public void error(String error) {
                if (tell) {
                    show(ctx, "检查版本失败,请稍后再试");
                }
            }
        });
        helper.get(ApiUrl.USER_VERSION);
    }

    /**
     * 当前安装的版本号
     */
    private static int getVersionCode(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            // A lookup failure returns 0, so any positive server code then counts as newer.
            return 0;
        }
    }

    //*************************** 头像随机数 ***************************

    /**
     * 头像地址的随机数，头像更换后更新，避免使用缓存的旧头像
     */
    public static String getRandom(Context ctx) {
        // The token is created once and reused until rmRandom deletes it. It is the 32 hex
        // characters of a random UUID without its dashes.
        String random = PrefUtil.getString("random", null, ctx);
        if (isEmpty(random)) {
            random = UUID.randomUUID().toString().replace("-", "");
            PrefUtil.putString("random", random, ctx);
        }
        return random;
    }

    /**
     * 删除头像随机数，下次getRandom时生成新的
     */
    public static void rmRandom(Context ctx) {
        // Removing the key makes the next getRandom create and store a new token, so avatar URLs
        // built with it change and old cached images are bypassed.
        PrefUtil.remove("random", ctx);
    }

    //*************************** SD卡 ***************************

    /**
     * 是否有SD卡
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * SD卡根目录
     */
    public static File getSDDir() {
        return Environment.getExternalStorageDirectory();
    }

    //*************************** 图片 ***************************

    /**
     * 保存图片到文件，.png 结尾保存为PNG，否则保存为JPEG
     *
     * @param bitmap 图片
     * @param path   文件路径
     * @return 是否成功
     */
    public static boolean bitMapToImage(Bitmap bitmap, String path) {
        // A null bitmap or an empty path fails before any file or directory is created.
        if (bitmap == null || isEmpty(path)) {
            return false;
        }
        OutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            // Creates missing parent directories. If mkdirs fails, opening the stream throws and
            // the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            // The extension check ignores case, so photo.PNG saves as PNG. Every other name,
            // including .webp, is saved as JPEG.
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            // Quality 100 only affects JPEG, because PNG is lossless and ignores it.
            boolean ok = bitmap.compress(format, 100, out);
            out.flush();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closed in finally, so the file handle is released on both success and failure.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取图片并缩小，长边约为maxSide
     *
     * @param uri     content:// 或 file:// 图片地址
     * @param maxSide 长边的最大像素
     * @return 图片，读取失败为null
     */
    public static Bitmap getScaleImage(Context ctx, Uri uri, int maxSide) throws IOException {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A URI without a scheme is treated as a plain file path and handled by the String
        // overload.
        if (scheme == null) {
            return getScaleImage(ctx, uri.getPath(), maxSide);
        }
        ContentResolver resolver = ctx.getContentResolver();
        try {
            // 读取图片大小
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes the first one.
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // A width or height that is not positive means the data is not a decodable image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // 读取缩小的图片
            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxSide);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            return fitSize(bitmap, maxSide);
        } catch (FileNotFoundException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 读取图片并缩小，长边约为maxSide
     *
     * @param path    图片文件路径（也可以是 content:// 或 file:// 地址）
     * @param maxSide 长边的最大像素
     * @return 图片，读取失败为null
     */
    public static Bitmap getScaleImage(Context ctx, String path, int maxSide) throws IOException {
        if (isEmpty(path)) {
            return null;
        }
        // URI strings go to the Uri overload, which calls back here only for URIs without a
        // scheme, so the two overloads do not bounce back and forth on the same string.
        if (path.startsWith("content://") || path.startsWith("file://")) {
            return getScaleImage(ctx, Uri.parse(path), maxSide);
        }
        File file = new File(path);
        // A missing or unreadable file returns null before any decoding starts.
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxSide);
        options.inJustDecodeBounds = false;
        return fitSize(BitmapFactory.decodeFile(path, options), maxSide);
    }

    /**
     * 缩小倍数（2的幂），缩小后长边不小于maxSide
     */
    private static int getSampleSize(int width, int height, int maxSide) {
        // The sample size keeps doubling while the halved long side would still be at least
        // maxSide. The decoded long side therefore stays at or above the target, and fitSize
        // finishes the job. Example: a long side of 3000 with maxSide 1000 gives 2, which decodes
        // to 1500. A maxSide of 0 or less keeps the full size.
        int longer = Math.max(width, height);
        int sampleSize = 1;
        if (maxSide > 0) {
            while (longer / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * 长边大于maxSide时按比例缩小到maxSide
     */
    private static Bitmap fitSize(Bitmap bitmap, int maxSide) {
        if (bitmap == null || maxSide <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSide) {
            return bitmap;
        }
        // Example: 1500x900 with maxSide 1000 scales by 0.6667 to 1000x600. Math.max keeps a very
        // thin image at least 1 pixel on its short side.
        float scale = (float) maxSide / longer;
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // createScaledBitmap can return the same object when the size does not change, so the
        // source is recycled only when a new bitmap was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * 图片的文件路径
     * file:// 为其路径；content:// 为媒体库中的路径，媒体库中没有时复制到缓存目录
     *
     * @return 文件路径，取不到为""
     */
    public static String getAbsImgPath(Uri uri, Context ctx) {
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        // A plain path or a file URI needs no lookup, so its path is returned as it is.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            return path == null ? "" : path;
        }
        // Other schemes, such as http, have no local file, so they return an empty string.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return "";
        }
        ContentResolver resolver = ctx.getContentResolver();
        // 媒体库中的路径
        Cursor cursor = null;
        try {
            // Reads the DATA column from the media store. A path that is empty or cannot be read
            // falls through to the copy below.
            cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (!isEmpty(path) && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // 复制到缓存目录
        return copyToCache(uri, ctx);
    }

    /**
     * Picks the extension from the display name first, then the MIME type, then the first bytes of
     * the data, and stores the copy in the cache directory. Every import reuses the same file
     * names, so a later import overwrites an earlier one.
     */
    private static String copyToCache(Uri uri, Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        String ext = null;
        // 文件名的扩展名
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // Requiring the last dot to be past index 0 skips names with no dot and names that
                // start with a dot. For example, photo.JPG yields jpg.
                if (name != null && name.lastIndexOf('.') > 0) {
                    ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                }
            }
        } catch (Exception e) {
            // 没有文件名
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // 类型的扩展名
        if (isEmpty(ext)) {
            try {
                String type = resolver.getType(uri);
                if ("image/gif".equals(type)) {
                    ext = "gif";
                } else if ("image/png".equals(type)) {
                    ext = "png";
                } else if (type != null) {
                    // Other types go through MimeTypeMap. It may return null, which leaves the
                    // decision to the header check.
                    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                }
            } catch (Exception e) {
                // 没有类型
            }
        }
        InputStream in = null;
        OutputStream out = null;
        // Copies to a fixed temporary name first, because the extension may only be known after
        // the data has been read.
        File file = new File(ctx.getCacheDir(), "import.tmp");
        byte[] head = new byte[4];
        int headLen = 0;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                return "";
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Gathers the first four bytes across reads, because a single read may return
                // fewer than four.
                if (headLen < head.length) {
                    int n = Math.min(head.length - headLen, len);
                    System.arraycopy(buffer, 0, head, headLen, n);
                    headLen += n;
                }
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 文件头判断类型
        if (isEmpty(ext)) {
            // GIF files start with the ASCII text GIF8, and PNG files start with byte 0x89
            // followed by PNG. Anything else, including unknown formats, is named jpg.
            if (headLen >= 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
                ext = "gif";
            } else if (headLen >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
                ext = "png";
            } else {
                ext = "jpg";
            }
        }
        File target = new File(ctx.getCacheDir(), "import." + ext);
        // Deletes any earlier import with the same name so the rename can succeed.
        target.delete();
        // If the rename fails, the temporary file's path is returned, so the caller still gets the
        // copied data, only without the extension.
        if (!file.renameTo(target)) {
            return file.getAbsolutePath();
        }
        return target.getAbsolutePath();
    }
}
