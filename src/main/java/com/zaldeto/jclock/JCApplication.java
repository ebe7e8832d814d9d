/*
 * Sets up app-wide services when the process starts. It turns on SDK debug logging and starts SDK
 * setup asynchronously; only when that succeeds is the cloud push channel registered, and only
 * when registration succeeds is the push device id stored. The global image loader is configured
 * synchronously in the same call, with a size-limited disk cache under the app's files directory.
 * Token and phone getters reload their values from JCAccount on every call, so the cached fields
 * always end up holding the stored account values.
 */
package com.zaldeto.jclock;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.zaldeto.jclock.config.JCAccount;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;

public class JCApplication extends Application {
    /**
     * Overwritten by each getToken call with the value from JCAccount, so a value passed to
     * setToken lasts only until the next getToken.
     */
    private String token;
    private String phone;
    private String deviceId;

    private static final String TAG = "JCLock";

    @Override
    public void onCreate() {
        // The superclass call comes first; SDK setup only starts here and finishes later on its
        // callback, while the image loader is ready as soon as onCreate returns.
        super.onCreate();
        // 打开调试开关
        AlibabaSDK.turnOnDebug();
        // 初始化 SDK
        initOneSDK(this);
        //初始化图片加载器
        initImageLoader(getApplicationContext());


    }



    /**
     * 初始化SDK
     */
    private void initOneSDK(final Context applicationContext) {
        /***
         * SDK 初始化方法
         * 参数 1：application context
         * 参数 2：SDK 初始化回调
         */
        AlibabaSDK.asyncInit(applicationContext, new InitResultCallback() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "init onesdk success");
                // Push registration needs an initialized SDK, so it starts only from this success
                // path; after a failure nothing registers and deviceId stays null.
                initCloudChannel(applicationContext);
            }

            @Override
            public void onFailure(int repCode, String msg) {
                // 失败回调，请关注该失败异常
                Log.e(TAG, "init onesdk failed : " + msg);
            }
        });



    }


    /**
     * 初始化云推送通道
     * @param applicationContext
     */
    private void initCloudChannel(Context applicationContext) {
        // A null service is only logged, and no device id is ever stored in that case.
        final CloudPushService cloudPushService = AlibabaSDK.getService(CloudPushService.class);
       if(cloudPushService != null){
           cloudPushService.register(applicationContext, new CommonCallback() {
               @Override
               public void onSuccess() {

                   Log.d(TAG, "init cloudchannel success");
                   // Set from the push callback, so getPushDeviceId returns null until registration
                   // has succeeded.
                   deviceId= cloudPushService.getDeviceId();

               }

               @Override
               public void onFailed(String errorCode, String errorMessage) {
                   Log.d(TAG, "init cloudchannel failerr:" + errorCode + " - message:" + errorMessage);
               }
           });

       }else{
           Log.i(TAG, "CloudPushService is null");
       }
    }


    /**
     * 初始化图片缓存，落地缓存存放在应用私有目录的image文件夹下 cache文件夹内（/Android/data/包名/files/image/cache/）
     *
     *
     */
    public static void initImageLoader(Context context) {

        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // files directory is the fallback and cacheDir is non-null below.
        File cacheDir = context.getExternalFilesDir(null);
        if (cacheDir == null) {
            cacheDir = context.getFilesDir();
        }
        // This resolves to the files/image/cache folder under the app's external files directory,
        // or under its internal files directory when external storage is unavailable.
        String path=cacheDir.getAbsolutePath()+"/image/cache";
        File file=new File(path);

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                context);
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal threads.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes; the same limit is passed to LruDiskCache below.
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.FIFO);
        config.writeDebugLogs();

        try {
            // The LruDiskCache constructor declares IOException, hence the try block.
            config.diskCache(new LruDiskCache(file, new Md5FileNameGenerator(), 50 * 1024 * 1024));
        } catch (IOException e) {
            // Left unset, build() makes its default cache with the size limit and naming above.
        }
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }
    /**
     * Reads the token from JCAccount on each call instead of trusting the cached field.
     */
    public String getToken(){
        token = JCAccount.getToken(this);
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPushDeviceId() {
        return deviceId;
    }

    /**
     * Like getToken, reloads from JCAccount each time and replaces any value set by setPhone.
     */
    public String getPhone() {
        phone = JCAccount.getPhone(this);
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
