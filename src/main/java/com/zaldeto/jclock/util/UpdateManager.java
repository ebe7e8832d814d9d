/*
 * Checks the server for a newer app version and, if the user agrees, downloads the package and
 * opens the installer. checkAppUpdate fetches the version JSON and compares its versionCode with
 * the installed one. For a newer version, showUpdateDialog offers downloadApk, which streams the
 * file to the app's external files folder while posting progress to a TipsBarDialog. The shared
 * instance holds no state, and each callback keeps its own dialog, so overlapping requests never
 * share one.
 */
package com.zaldeto.jclock.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zaldeto.jclock.widget.TipsBarDialog;
import com.zaldeto.jclock.widget.TipsDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新：服务器版本号大于本应用版本号时提示下载，下载完成后打开安装界面
 */
public class UpdateManager {

    private static UpdateManager updateManager;

    private UpdateManager() {
    }

    public static UpdateManager getUpdateManager() {
        // Created on first use; it has no fields, so every call behaves the same on it.
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    /**
     * 检查新版本
     */
    public void checkAppUpdate(final Context context) {
        if (!HttpUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtils
                .get()
                .url(UrlConfig.updateUrl)
                .build()
                .execute(new Callback<String>() {
                    // A dialog per request, so onAfter always dismisses the one this request
                    // showed.
                    private LoadingDialog dialog;

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        dialog = new LoadingDialog(context, "正在检查");
                        dialog.show();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialog.dismiss();
                    }

                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("jclock", "update error: " + e.toString());
                        Toast.makeText(context, "连接失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("error")) {
                                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONObject data = jsonObject.getJSONObject("data");
                            int versionCode = data.getInt("versionCode");
                            // Example: server 12 against installed 11 offers the update, while 11
                            // against 11 shows 已是最新版本. getVersionCode falls back to 0, so in that
                            // case any positive server code offers one.
                            if (versionCode > getVersionCode(context)) {
                                // versionName and description may be missing and then show as
                                // empty text, but a missing url throws and the catch below shows
                                // 连接失败.
                                showUpdateDialog(context, data.optString("versionName"),
                                        data.optString("description"), data.getString("url"));
                            } else {
                                Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "连接失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void showUpdateDialog(final Context context, String versionName, String description, final String url) {
        TipsDialog tipsDialog = new TipsDialog(context);
        // The dialog text is 发现新版本 followed by the version name, with the description on the next
        // line.
        tipsDialog.setContent("发现新版本 " + versionName + "\n" + description);
        tipsDialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice dialog closes before the download shows its own progress dialog.
                dialog.dismiss();
                downloadApk(context, url);
            }
        });
        tipsDialog.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        tipsDialog.show();
    }

    /**
     * 下载安装包，进度显示在 TipsBarDialog 中
     */
    private void downloadApk(final Context context, String url) {
        // parseNetworkResponse runs off the main thread, so progress updates go through this
        // main-looper handler to reach the dialog.
        final Handler handler = new Handler(Looper.getMainLooper());
        OkHttpUtils
                .get()
                .url(url)
                .build()
                .execute(new Callback<File>() {
                    private TipsBarDialog barDialog;

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        barDialog = new TipsBarDialog(context);
                        barDialog.setTitle("正在下载");
                        // Not cancelable, so the dialog stays until onResponse or onError
                        // dismisses it.
                        barDialog.setCancelable(false);
                        barDialog.show();
                    }

                    @Override
                    public File parseNetworkResponse(Response response, int id) throws Exception {
                        // The file name is always the same, so each download replaces the previous
                        // copy.
                        File file = new File(context.getExternalFilesDir(null), "jclock.apk");
                        // contentLength is -1 when the server sends no length, and the loop below
                        // then posts no progress.
                        long total = response.body().contentLength();
                        InputStream is = response.body().byteStream();
                        OutputStream os = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[8192];
                            long sum = 0;
                            int last = -1;
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                os.write(buf, 0, len);
                                sum += len;
                                if (total > 0) {
                                    // sum is a long, so sum * 100 cannot overflow for large files:
                                    // 500,000 of 2,000,000 bytes gives 25.
                                    final int progress = (int) (sum * 100 / total);
                                    // Posting only when the whole percentage changes keeps updates
                                    // to about 101, however many 8 KB reads the download takes.
                                    if (progress != last) {
                                        last = progress;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                barDialog.setProgress(progress);
                                            }
                                        });
                                    }
                                }
                            }
                            os.flush();
                        } finally {
                            // Both streams are closed even when a read or write fails; the
                            // exception then goes on to onError.
                            os.close();
                            is.close();
                        }
                        return file;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("jclock", "download error: " + e.toString());
                        // The dialog is not cancelable, so it has to be dismissed here when the
                        // download fails.
                        barDialog.dismiss();
                        Toast.makeText(context, "下载失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        // Set to 100 first, since the last posted value may be lower, or never
                        // posted when the length was unknown.
                        barDialog.setProgress(100);
                        barDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        // NEW_TASK is needed because context does not have to be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
    }
}
