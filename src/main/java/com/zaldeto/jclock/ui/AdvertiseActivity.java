/*
 * Runs a splash advertisement screen: it shows the advert image saved in the "advert" preferences
 * by an earlier launch, counts down on the skip button and then opens MainActivity. While the
 * countdown runs, getAdvert fetches the current advert from UrlConfig.advertUrl and overwrites
 * those preferences, so a newly fetched image is shown only on the next launch. The countdown is a
 * Runnable posted to the activity's Handler once per second; onResume starts it and onPause
 * cancels it. Write-storage permission is requested on start, and a refusal closes the screen.
 */
package com.zaldeto.jclock.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.entity.AdvertEntity;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

public class AdvertiseActivity extends BaseActivity {

    private ImageView advertise_img;
    private Button skip_advertise;
    private DisplayImageOptions options;
    /**
     * Remaining countdown seconds, shared by runnable (which decrements it) and handler (which
     * displays it). Starting from 4, the handler receives 3, 2 and 1 one second apart and leaves
     * at 1, so the advert stays about three seconds of foreground time.
     */
    private int seconds = 4;

    private String fullImage;
    private String link;
    /**
     * Request code for the storage permission; onRequestPermissionsResult reacts only when the
     * callback carries this code.
     */
    private int PERMISSION_WRITE_EXTERNAL_STORAGE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise);

        initView();

        getAdvert();

        //检测权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请读写权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
    }

    //权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, as when the request is interrupted, is handled the same as a
            // refusal.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "需要读写权限!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initView() {
        advertise_img = (ImageView) findViewById(R.id.advertise_img);
        advertise_img.setOnClickListener(clickListener);
        skip_advertise = (Button) findViewById(R.id.skip_advertise);
        skip_advertise.setOnClickListener(clickListener);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.advert)   //图片正在加载
                .showImageForEmptyUri(R.drawable.advert)  //网址为空
                .showImageOnFail(R.drawable.advert)       //加载失败
                .cacheInMemory(true)                //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                  //设置下载图片到sd卡缓存
                .considerExifParams(true)           //是否考虑JPEG图像EXIF参数
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new SimpleBitmapDisplayer())  //正常显示一张图片
                .build();

        // Reads what getAdvert stored on a previous run; both keys default to empty when nothing
        // has been saved yet.
        SharedPreferences sharedPreferences = getSharedPreferences("advert", Context.MODE_PRIVATE);
        fullImage = sharedPreferences.getString("fullImage", "");
        link = sharedPreferences.getString("link", "");
        if (fullImage != null && !"".equals(fullImage)) {
            // Appends a query asking the image host for a 720x1280 thumbnail; the options built
            // above show the bundled advert drawable while loading and on failure.
            fullImage += "?imageMogr2/thumbnail/720x1280";
            ImageLoader.getInstance().displayImage(fullImage, advertise_img, options, null);
        } else {
            // No saved advert, so the bundled drawable is shown directly.
            advertise_img.setImageResource(R.drawable.advert);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, and `seconds` is not reset here, so a paused countdown continues
        // from where it stopped.
        handler.postDelayed(runnable , 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending tick so the countdown neither advances nor navigates while the
        // screen is hidden.
        handler.removeCallbacks(runnable);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.advertise_img) {
                // A tap on the image opens the saved link with whatever app handles ACTION_VIEW;
                // an empty link makes the tap do nothing.
                if (link != null && !"".equals(link)) {
                    Uri uri  =  Uri.parse(link);
                    Intent it = new Intent (Intent.ACTION_VIEW, uri);
                    startActivity(it) ;
                }
            } else if (v.getId() == R.id.skip_advertise){
                // Skipping navigates at once without waiting for the countdown; finish keeps the
                // advert off the back stack.
                Intent intent = new Intent();
                intent.setClass(AdvertiseActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries the seconds left, so the label reads for example "2  跳过".
            skip_advertise.setText(msg.what + "  跳过");

            // Reaching 1 ends the advert: MainActivity replaces this screen, and the tick queued
            // after this message is removed once finish leads to onPause.
            if (msg.what == 1) {
                Intent intent = new Intent();
                intent.setClass(AdvertiseActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Decrements before sending, so with a start of 4 the first message carries 3.
            seconds --;
            handler.sendEmptyMessage(seconds);
            // Rescheduling stops once seconds reaches 0.
            if (seconds > 0) {
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    private void getAdvert() {
        OkHttpUtils
                .get()
                .url(UrlConfig.advertUrl)
                .addHeader("Content-Type", "application/json")
                .build()
                .execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // The body is read once here as a string, and that string is the Object
                        // later passed to onResponse.
                        String res = response.body().string();
                        Log.e("jclock", res);
                        return res;
                    }
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("jclock", "error: " + Log.getStackTraceString(e));
                    }
                    @Override
                    public void onResponse(Object response, int id) {
                        if (response.toString() != null) {
                            //解析json
                            AdvertEntity advertEntity = JSON.parseObject(response.toString(), AdvertEntity.class);
                            if (advertEntity != null) {
                                // Only a reply whose error flag is false replaces the stored
                                // advert; a failed or unparsable reply leaves the previous one in
                                // place.
                                if (!advertEntity.isError()) {
                                    String fullImage = advertEntity.getData().getFullImage();
                                    String link = advertEntity.getData().getLink();

                                    //存储广告图
                                    SharedPreferences sharedPreferences = getSharedPreferences("advert", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // clear drops every key in the "advert" file before the two
                                    // new values are written, and commit writes them
                                    // synchronously.
                                    editor.clear();
                                    editor.putString("fullImage", fullImage);
                                    editor.putString("link", link);
                                    editor.commit();
                                }
                            }
                        }
                    }
                });
    }
}
