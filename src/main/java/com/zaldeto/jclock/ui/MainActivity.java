/*
 * Runs the main screen for a Bluetooth parking lock. It loads the user's locks from a cached JSON
 * file and then from the server, shows them in a gallery, and connects through JCLockerManager to
 * whichever lock is selected. Manager callbacks pass battery, lock state and magnetic-sensor state
 * into setBattary, setLstate and setGstate, which redraw the status icons and error text. onResume
 * reloads the cache, calls getDevices and restarts scanning, and every list load reselects the
 * IMEI last saved under "lastDevice" in the "zaldeto" preferences. The drawer opens other screens,
 * checks for updates or logs out, and onDestroy detaches the listeners and stops the scan.
 */
package com.zaldeto.jclock.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zaldeto.api.lock.utils.Utils;
import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.adapter.DeviceListAdapter;
import com.zaldeto.jclock.config.JCAccount;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.jclock.util.FileUtil;
import com.zaldeto.jclock.util.GlobalExceptionHandler;
import com.zaldeto.jclock.util.HttpUtils;
import com.zaldeto.jclock.util.UpdateManager;
import com.zaldeto.jclocker.JCLockerDevice;
import com.zaldeto.jclocker.JCLockerManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces of JCLockerManager and registers itself in startScannerBle,
 * so connection, battery, state and RSSI callbacks arrive here and update the views directly.
 */
public class MainActivity extends AppCompatActivity implements JCLockerManager.JCLockerManagerListener, JCLockerManager.JCLockerManagerExtendListener {

    private Toolbar toolbar;
    private BluetoothAdapter mBluetoothAdapter;
    private Gallery gallery;
    private JCApplication jcApplication;
    /**
     * Entries the gallery currently shows. Gallery positions index into this list, so it must
     * always be replaced together with adapter.
     */
    private List<ParkEntity.DataEntity> list;
    /**
     * Entries parsed from the cache file in onResume. getDevices shows them first and falls back
     * to them when there is no network or the request fails.
     */
    private List<ParkEntity.DataEntity> localList;
    /**
     * Handed to SettingActivity as a Serializable extra.
     */
    private List<JCLockerDevice> listDevice;
    private DeviceListAdapter adapter;
    /**
     * Gallery position of the chosen lock, kept in step with the adapter's selected id by
     * itemSelectedListener.
     */
    private int lockSelectedId = 0;
    /**
     * The chosen lock, or null when none is selected. The authorize button, onPause and the
     * handler check it, and getDevices clears it before each reload.
     */
    private ParkEntity.DataEntity lockEntity;

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Request codes for requestPermissions. onRequestPermissionsResult tells the camera answer
     * from the phone-state answer by these values, so the two must stay different.
     */
    private int PERMISSION_READ_CAMERA = 0;
    private int PERMISSION_READ_PHONE_STATE = 1;
    private ImageView main_control_down;
    private ImageView main_control_up;
    private ImageView main_rssi_status;
    private ImageView main_battery_status;
    private ImageView main_hand_car_statu;
    private ImageView main_hand_lock_statu;
    private TextView main_hand_battery_num;
    private TextView main_hand_connect_statu;
    private ImageView main_hand_err_image;
    private TextView main_hand_err_text;
    private TextView main_hand_lState;


    /**
     * On message 5 whose obj is a lock entity with the same _id as the selected lock, drops the
     * selection. Any other message, or an entity that does not match, changes nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                ParkEntity.DataEntity entity = (ParkEntity.DataEntity) msg.obj;
                if (lockEntity != null && entity.get_id() == lockEntity.get_id()) {
                    lockEntity = null;
                }
            }
        }
    };


    private ActionBarDrawerToggle toggle;
    private JCLockerManager mManager;
    private JCLockerDevice mDevice;
    /**
     * Path of the cached device-list JSON. It is rewritten only after a successful server response
     * and read back in onResume.
     */
    private String tempFilePath;
    /**
     * Mirrors of what the views show. For gstate and lstate, -1 means unknown: setErrorState then
     * neither flags an error nor changes the lock text for that value.
     */
    private boolean connected;
    private String lockConnentStatu;
    private int gstate;
    private int lstate;
    private int battary;
    /**
     * Last auto up/down flag reported by the device, passed on to SettingActivity.
     */
    private boolean isAutoUpDown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mManager = JCLockerManager.getInstance(this, false);
        jcApplication = (JCApplication) getApplication();
        list = new ArrayList<>();
        localList = new ArrayList<>();
        listDevice = new ArrayList<>();
        //定义全局未捕获异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(MainActivity.this));

        // The cache lives in a "park" folder under the app-specific external files directory.
        // mkdir creates only that last folder level.
        File rootDir = getExternalFilesDir(null);

        File file = new File(rootDir, "park");
        if (!file.exists()) {
            file.mkdir();
        }
        tempFilePath = file.getAbsolutePath() + "/devices.text";

        // initView must run before onResume, which uses the gallery and the status views. Scanning
        // itself starts in onResume, or earlier if the Bluetooth enable dialog returns OK.
        bluetoothOpen();
        initView();
        requestPermissionPhoneState();
    }

    /**
     * Requests phone-state access only when it is not yet granted. The answer comes back under
     * PERMISSION_READ_PHONE_STATE, where a denial only shows a toast.
     */
    private void requestPermissionPhoneState() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_READ_PHONE_STATE);
        }
    }

    /**
     * 初始化
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty title keeps the toolbar from showing the activity label.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's home icon. syncState is called again in onPostCreate,
        // after any restored drawer state is known.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        RelativeLayout authorize_layout = (RelativeLayout) findViewById(R.id.main_authorize_layout);
        ImageView authorize = (ImageView) findViewById(R.id.main_authorize);
        // The layout and its icon share one listener, which switches on the view id.
        authorize_layout.setOnClickListener(onClickListener);
        authorize.setOnClickListener(onClickListener);

        gallery = (Gallery) findViewById(R.id.main_hand_gallery);
        // Selecting a gallery item is what triggers a connection; see itemSelectedListener.
        gallery.setOnItemSelectedListener(itemSelectedListener);

        main_control_down = (ImageView) findViewById(R.id.main_control_down);
        main_control_up = (ImageView) findViewById(R.id.main_control_up);
        main_control_down.setOnClickListener(controlClickListener);
        main_control_up.setOnClickListener(controlClickListener);

        main_rssi_status = (ImageView) findViewById(R.id.main_rssi_status);
        main_battery_status = (ImageView) findViewById(R.id.main_battery_status);
        main_hand_car_statu = (ImageView) findViewById(R.id.main_hand_car_statu);
        main_hand_lock_statu = (ImageView) findViewById(R.id.main_hand_lock_statu);
        main_hand_battery_num = (TextView) findViewById(R.id.main_hand_battery_num);
        main_hand_connect_statu = (TextView) findViewById(R.id.main_hand_connect_statu);
        main_hand_err_image = (ImageView) findViewById(R.id.main_hand_err_image);
        main_hand_err_text = (TextView) findViewById(R.id.main_hand_err_text);
        main_hand_lState = (TextView) findViewById(R.id.main_hand_lState);


        // All six drawer entries use one listener, which closes the drawer after handling any
        // click.
        findViewById(R.id.nav_setting_layout).setOnClickListener(onNavigationItemSelected);
        findViewById(R.id.nav_message_layout).setOnClickListener(onNavigationItemSelected);
        findViewById(R.id.nav_bind_layout).setOnClickListener(onNavigationItemSelected);
        findViewById(R.id.nav_help_layout).setOnClickListener(onNavigationItemSelected);
        findViewById(R.id.nav_update_layout).setOnClickListener(onNavigationItemSelected);
        findViewById(R.id.nav_exitlogin_layout).setOnClickListener(onNavigationItemSelected);
    }

    /**
     * Redraws the connection line. Going offline also hides the error views, clears the lock text
     * and the car icon, and shows the new4 lock icon. Both paths reset gstate and lstate to -1, so
     * sensor values from an earlier connection are not shown until the device reports again.
     */
    public void setConnected(boolean connected) {
        if (connected) {
            main_hand_connect_statu.setText("智能锁已连接");
            main_hand_connect_statu.setTextColor(this.getResources().getColorStateList(R.color.homeGreen));
            main_rssi_status.setImageResource(R.drawable.new5);
        } else {
            main_hand_connect_statu.setText("智能锁未连接");
            main_hand_connect_statu.setTextColor(this.getResources().getColorStateList(R.color.homeRed));
            main_hand_err_image.setVisibility(View.GONE);
            main_hand_err_text.setVisibility(View.GONE);
            main_hand_lState.setText("");
            main_hand_car_statu.setVisibility(View.GONE);
            main_hand_lock_statu.setImageResource(R.drawable.new4);
            main_rssi_status.setImageResource(R.drawable.new5_);
        }
        // setGstate(-1) briefly redraws with the old lstate, then setLstate(-1) redraws with both
        // unknown.
        setGstate(-1);
        setLstate(-1);
        this.connected = connected;
    }

    /**
     * 设置电量
     *
     * @param battary
     */
    public void setBattary(int battary) {

        // Both branches produce the same text, for example "0%" or "57%".
        if (battary == 0) {
            main_hand_battery_num.setText("0%");
        } else {
            main_hand_battery_num.setText(battary + "%");
        }

        // The threshold is 20: a value of 20 shows green with new3, while 19 shows red with new3_.
        // The reset value 0, used by setLockEntity and on disconnect, also shows red.
        if (battary >= 20) {
            main_hand_battery_num.setTextColor(this.getResources().getColorStateList(R.color.homeGreen));
            main_battery_status.setImageResource(R.drawable.new3);
        } else {
            main_hand_battery_num.setTextColor(this.getResources().getColorStateList(R.color.homeRed));
            main_battery_status.setImageResource(R.drawable.new3_);
        }

        this.battary = battary;
    }

    /**
     * 设置地磁状态
     *
     * @param gstate
     */
    public void setGstate(int gstate) {
        // Values 1 and 2 count as normal magnetic states; any other value except -1 is an error in
        // setErrorState.
        this.gstate = gstate;
        setErrorState();
    }

    /**
     * 设置锁状态
     *
     * @param lstate
     */
    public void setLstate(int lstate) {
        // 1 is shown as raised and 2 as lowered. Any other value except -1 is an error in
        // setErrorState.
        this.lstate = lstate;
        setErrorState();
    }

    /**
     * 判断锁/地磁是否出错,并显示错误信息
     */
    private void setErrorState() {
        boolean gerror = false;//地磁是否出错
        boolean lerror = false;//锁是否出错

        // A state counts as an error only when it is known and neither 1 nor 2. For example,
        // lstate 4 sets lerror, while lstate -1 does not.
        if (lstate != -1) {
            if (lstate != 2 && lstate != 1) {
                lerror = true;
            }
        }
        if (gstate != -1) {
            if (gstate != 2 && gstate != 1) {
                gerror = true;
            }
        }
        String tipStr = "";
        if (!gerror && !lerror) {//无错误信息
            main_hand_err_text.setVisibility(View.GONE);
            main_hand_err_image.setVisibility(View.GONE);

            // With no error, lstate 1 shows red "raised" with new8, and any other known value
            // (only 2 can reach here) shows green "lowered" with new6. An lstate of -1 leaves the
            // text and icon as they were.
            if (lstate == 1) {
                main_hand_lState.setTextColor(this.getResources().getColorStateList(R.color.homeRed));
                main_hand_lState.setText("锁已升起");
                main_hand_lock_statu.setImageResource(R.drawable.new8);
            } else if (lstate != -1) {
                main_hand_lState.setTextColor(this.getResources().getColorStateList(R.color.homeGreen));
                main_hand_lState.setText("锁已降下");
                main_hand_lock_statu.setImageResource(R.drawable.new6);
            }

            // Example: gstate 2 with lstate 2 or -1 shows the new10 car icon, while gstate 2 with
            // lstate 1 hides it. Any other gstate hides it.
            if (gstate == 2) {

                if (lstate != 1) {
                    //有车位无锁
                    main_hand_car_statu.setVisibility(View.VISIBLE);
                    main_hand_car_statu.setImageResource(R.drawable.new10);
                } else {
                    //有车有锁
                    if (lstate != -1) {
                        main_hand_car_statu.setVisibility(View.GONE);
                    }
                }
            } else {
                //无车
                main_hand_car_statu.setVisibility(View.GONE);
            }


        } else {
            //设备有错误
            main_hand_car_statu.setImageResource(R.drawable.new9);
            main_hand_car_statu.setVisibility(View.VISIBLE);
            main_hand_err_image.setImageResource(R.drawable.new1);
            main_hand_err_text.setTextColor(this.getResources().getColorStateList(R.color.homeRed));
            main_hand_lock_statu.setImageResource(R.drawable.new4);
            main_hand_lState.setTextColor(this.getResources().getColorStateList(R.color.homeRed));

            main_hand_err_text.setVisibility(View.VISIBLE);
            main_hand_err_image.setVisibility(View.VISIBLE);
            // A code with no message here, such as gstate 7, leaves tipStr empty, so the error
            // icon appears with blank text.
            if (gerror) {
                //地磁错误
                if (gstate == 0) {
                    tipStr = "初始化中";
                } else if (gstate == 3) {
                    tipStr = "升起受阻";
                } else if (gstate == 4) {
                    tipStr = "强磁干扰";
                } else if (gstate == 5) {
                    tipStr = "地磁模块错误";
                } else if (gstate == 6) {
                    tipStr = "未初始化";
                }

            } else {
                //锁错误
                if (lstate == 3) {
                    tipStr = "外力碰撞";
                } else if (lstate == 4) {
                    tipStr = "升起受阻";
                } else if (lstate == 5) {
                    tipStr = "超时";
                }
            }

            main_hand_err_text.setText(tipStr);
        }
    }


    /**
     * 监听功能键
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.main_control_down) {
                //降下
                mManager.sendAction(2);
            } else if (view.getId() == R.id.main_control_up) {
                //升起
                mManager.sendAction(1);
            }
        }
    };


    /**
     * 监听位置变化
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            adapter.setSelectedId(position);
            adapter.notifyDataSetChanged();
            lockSelectedId = position;
            setLockEntity(list.get(lockSelectedId));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    /**
     * 读取本地缓存的设备列表并刷新
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A null read, or a null parse result, leaves localList as it was; it starts as an empty
        // list in onCreate.
        String txtContent = FileUtil.readerfile(tempFilePath);
        if (txtContent != null) {
            ParkEntity entity = JSON.parseObject(txtContent, ParkEntity.class);
            if (entity != null) {
                localList = entity.getData();
            }
        }

        // getDevices shows the cached list and may fetch a new one. startScannerBle then
        // re-registers this activity as listener and starts scanning.
        getDevices();
        startScannerBle();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Second syncState, so the drawer icon matches any drawer state restored after onCreate.
        toggle.syncState();
    }

    /**
     * 选中智能锁
     */
    public void setLockEntity(ParkEntity.DataEntity lockEntity) {
        this.lockEntity = lockEntity;
        setBattary(0);
        if (this.lockEntity != null) {
            getEntityMac(lockEntity);
            SharedPreferences sharedPreferences = getSharedPreferences("zaldeto", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lastDevice", lockEntity.getImei().toLowerCase());
            // commit writes synchronously, so the choice is on disk before the connect call.
            editor.commit();
            // The views stay offline until lockerManagerDidConnectDevice calls setConnected(true).
            setConnected(false);
            Utils.logi(lockEntity.getImei().toLowerCase());
            mManager.connectDevice(lockEntity.getImei().toLowerCase(), true);
        } else {
            mManager.disconnect();
        }
    }


    /**
     * 监听按钮事件
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main_authorize_layout:
                case R.id.main_authorize:

                    if (lockEntity != null) {

                        String phone = jcApplication.getPhone();
                        String ownerPhone = lockEntity.getOwner().getPhone();

                        if (phone.equalsIgnoreCase(ownerPhone)) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, AuthorizeActivity.class);
                            intent.putExtra("_id", lockEntity.get_id());
                            intent.putExtra("right", "user");
                            startActivity(intent);
                        } else {
                            List<ParkEntity.DataEntity.GrantListEntity> grantList = lockEntity.getGrantList();
                            // Every grant whose phone matches is acted on, so two matching grants
                            // would each start the activity or show the toast.
                            for (ParkEntity.DataEntity.GrantListEntity entity : grantList) {
                                if (entity.getUser().getPhone().equalsIgnoreCase(phone)) {
                                    //拥有
                                    String permissions = entity.getRight();
                                    if (permissions.equals("shareable")) {
                                        //有分享权限
                                        Intent intent = new Intent();
                                        intent.setClass(MainActivity.this, AuthorizeActivity.class);
                                        intent.putExtra("_id", lockEntity.get_id());
                                        intent.putExtra("right", "user");
                                        startActivity(intent);
                                    } else if (permissions.equals("user")) {
                                        //无分享权限
                                        Toast.makeText(MainActivity.this, "您没有权限分享给其他人使用!", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "请先选择智能锁!", Toast.LENGTH_SHORT).show();
                    }


                    break;
                default:
                    break;
            }
        }
    };


    /**
     * NavigationView监听
     */
    private View.OnClickListener onNavigationItemSelected = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Handle navigation view item clicks here.
            int id = view.getId();

            if (id == R.id.nav_setting_layout) {
                if (lockEntity != null) {

                }
                // SettingActivity receives the current auto up/down flag and listDevice as extras.
                Intent intent = new Intent();
                intent.putExtra("isAutoUpDown", isAutoUpDown);
                intent.putExtra("listDevice", (Serializable) listDevice);
                intent.setClass(MainActivity.this, SettingActivity.class);
                startActivity(intent);

            } else if (id == R.id.nav_message_layout) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, NewsActivity.class);
                startActivity(intent);
            } else if (id == R.id.nav_bind_layout) {
                // Scanning a binding code needs the camera. If access is missing it is requested
                // first, and a grant in onRequestPermissionsResult opens BindScannActivity.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSION_READ_CAMERA);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, BindScannActivity.class);
                    startActivity(intent);
                }


            } else if (id == R.id.nav_help_layout) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, HelpAndFeedbackActivity.class);
                startActivity(intent);

            } else if (id == R.id.nav_update_layout) {
                UpdateManager.getUpdateManager().checkAppUpdate(MainActivity.this);
            } else if (id == R.id.nav_exitlogin_layout) {

                // Logout runs asynchronously; the drawer closes right away, before the server
                // answers.
                getLoginOut();
            }

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first grant result is checked. The camera path starts BindScannActivity for
        // result code 0, which onActivityResult does not handle because it checks only
        // REQUEST_ENABLE_BT.
        if (requestCode == PERMISSION_READ_CAMERA) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, BindScannActivity.class);
                startActivityForResult(intent, 0);
            } else {
                Toast.makeText(this, "需要权限才能打开相机!", Toast.LENGTH_LONG).show();

            }
        } else if (requestCode == PERMISSION_READ_PHONE_STATE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                Toast.makeText(this, "需要获取手机状态的权限!", Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows a toast when Bluetooth LE is missing, but still goes on. With a null adapter no enable
     * request is made.
     */
    private void bluetoothOpen() {
      /*
       * 判断设备硬件是否支持蓝牙
	  */
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "该设备不支持蓝牙.", Toast.LENGTH_SHORT).show();
        }
        // 蓝牙未打开时请求打开, the answer comes to onActivityResult under REQUEST_ENABLE_BT
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When the user turns Bluetooth on, scanning starts without waiting for onResume; on
        // refusal it only shows a toast.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                startScannerBle();
            } else {
                Toast.makeText(this, "设备蓝牙未打开", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both listeners are set before startScan, so callbacks from the scan reach this activity.
     */
    private void startScannerBle() {
        //初始化扫描，注册设备
        mManager.setListener(this);
        mManager.setExtendListener(this);//接口回调
        mManager.startScan();//扫描
    }

    /**
     * 发现设备
     */
    @Override
    public void lockerManagerDidDiscoverDevice(JCLockerDevice device) {
        Log.e("TAG", "lockerManagerDidDiscoverDevice发现设备" + device.toString());

        if (lockEntity != null) {
        }
    }

    @Override
    public void lockerManagerDidRegisterDevice(boolean isSuccess) {

    }

    /**
     * Lowers the lock on connect when preference "auto"+sn holds the sn itself, which
     * lockerManagerDidUpdateMagneticState writes while auto up/down is on. For a device whose sn
     * is S, the key "autoS" with value S triggers action 2.
     */
    @Override
    public void lockerManagerDidConnectDevice(JCLockerDevice device) {
        Log.e("TAG", "lockerManagerDidConnectDevice连接设备" + device.toString());
        //自动下降
        SharedPreferences sharedPreferences = getSharedPreferences("zaldeto", Activity.MODE_PRIVATE);
        String autoSn = sharedPreferences.getString("auto" + device.sn, "");
        if (autoSn.equals(device.sn)) {
            mManager.sendAction(2);
        }

        // Marks the lock connected, which also resets both states to -1 until the device reports
        // them.
        setConnected(true);
    }

    @Override
    public void lockerManagerDidDisConnectDevice(JCLockerDevice device, int code) {
        Log.e("TAG", device.toString() + "lockerManagerDidDisConnectDevice断开设备=" + code);
        setConnected(false);
        setBattary(0);
    }

    @Override
    public void lockerManagerDidUpdateJura(JCLockerDevice device, boolean isJura) {

    }

    @Override
    public void lockerManagerDidUpdateBattery(JCLockerDevice device, int battery) {
        Log.e("TAG", device.toString() + "lockerManagerDidUpdateBattery电量=" + battery);
        setBattary(battery);
    }

    @Override
    public void lockerManagerDidUpdateState(JCLockerDevice device, int state) {
        Log.e("TAG", "lockerManagerDidUpdateState更新状态state=" + state);
        // Device lock states go straight into setLstate, which redraws the icons and any error
        // text.
        setLstate(state);
    }

    @Override
    public void lockerManagerDidUpdateMagneticState(JCLockerDevice device, boolean isAutoUpDown, int state) {
        Log.e("TAG", "lockerManagerDidUpdateMagneticState");
        // Keeps the auto flag for SettingActivity. On writes "auto"+sn so the next connection
        // lowers the lock; off removes that key.
        this.isAutoUpDown = isAutoUpDown;
        if (isAutoUpDown) {
            SharedPreferences sharedPreferences = getSharedPreferences("zaldeto", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("auto" + device.sn, device.sn);
            // commit writes synchronously, so the flag is saved before the next connection reads
            // it.
            editor.commit();
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("zaldeto", Activity.MODE_PRIVATE);
            String autoSn = sharedPreferences.getString("auto" + device.sn, "");
            if (autoSn != "") {
                sharedPreferences.edit().remove("auto" + device.sn).commit();
            }
        }
        // The magnetic state feeds setGstate, with 2 meaning a car is present in setErrorState.
        setGstate(state);
    }

    @Override
    public void lockerManagerDidUpdateRssi(JCLockerDevice device, int rssi) {
        // Only logs; the signal icon is set by setConnected, not here.
        Log.e("TAG", "lockerManagerDidUpdateRssi更新信号");
        int value = Math.abs(rssi);
        if (value < 27) {
            value = 27;
        }
        int level = 100 - (value - 27);
    }

    @Override
    public void lockerManagerDidUpdateThreshold(JCLockerDevice device, int rssi, int battery) {

    }

    @Override
    public void lockerManagerDidUpdateAutoFunctionTime(JCLockerDevice device, int seconds) {

    }

    /**
     * Turns an IMEI into a colon-separated MAC form: it drops the first 4 characters, then pairs
     * the rest. Example: "ABCD112233" gives "112233", then "11:22:33:", and the last character is
     * cut to give "11:22:33". With an odd count, the last single character is left out.
     */
    private String getEntityMac(ParkEntity.DataEntity entity) {
        String imei = entity.getImei();
        String lockMac = imei.substring(4, imei.length());

        StringBuilder buf = new StringBuilder("");
        for (int i = 0; i < lockMac.length() / 2; i++) {
            buf.append(lockMac.charAt(i * 2));
            buf.append(lockMac.charAt(i * 2 + 1));
            buf.append(":");
        }
        return buf.substring(0, buf.toString().trim().length() - 1);
    }

    /**
     * 获取智能锁数据
     */
    private void getDevices() {
        // Clearing the selection first means no lock is selected until setLastSelect runs. If the
        // saved IMEI is not in the list, setLastSelect disconnects through setLockEntity(null).
        lockEntity = null;
        list = localList;
        // The cached list is shown at once, before any network answer.
        adapter = new DeviceListAdapter(MainActivity.this, list);
        gallery.setAdapter(adapter);
        setLastSelect(list);

        if (HttpUtils.isNetworkAvailable(MainActivity.this)) {


            // Fetches the lock list with the token kept by JCApplication as a Bearer header.
            OkHttpUtils.get()
                    .url(UrlConfig.getDevices)
                    .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                    .addHeader("Content-Type", "application/json")
                    .build()
                    .execute(new Callback<String>() {
                        @Override
                        public void onBefore(Request request, int id) {
                            super.onBefore(request, id);
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                        }

                        @Override
                        public String parseNetworkResponse(Response response, int id) throws Exception {
                            // The raw body string is logged and handed on to onResponse.
                            String string = response.body().string();
                            Log.e("jclock", string);
                            return string;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            //使用本地缓存的列表
                            list = localList;
                            adapter = new DeviceListAdapter(MainActivity.this, list);
                            gallery.setAdapter(adapter);
                            setLastSelect(list);
                            Log.e("jclock", "连接失败 error: " + e.toString());
                            Toast.makeText(MainActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onResponse(String response, int id) {

                            if (response.toString() != null) {
                                // If the server reports an error or the body does not parse, the
                                // cache file is kept and the shown list stays as it was.
                                ParkEntity entity = JSON.parseObject(response.toString(), ParkEntity.class);
                                if (entity != null) {

                                    // An error flag from the server shows its message and keeps
                                    // the current list and cache.
                                    if (entity.isError()) {
                                        Toast.makeText(MainActivity.this, entity.getMessage(), Toast.LENGTH_SHORT).show();

                                    } else {

                                        // Only a successful response replaces the cache, and
                                        // onResume reads it on the next start.
                                        File file = new File(tempFilePath);
                                        // The old file is deleted and a new one created before the
                                        // response text is written to it.
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        FileUtil.creatfile(tempFilePath);
                                        FileUtil.print(response.toString(), tempFilePath);

                                        // Only here does server data replace list, after which the
                                        // selection is cleared and restored as in the offline
                                        // path.
                                        list = entity.getData();
                                        lockEntity = null;
                                        adapter = new DeviceListAdapter(MainActivity.this, list);
                                        gallery.setAdapter(adapter);
                                        setLastSelect(list);
                                    }
                                }

                            }
                        }
                    });
        } else {
            // Offline, the cached list is shown and reselected again, with a warning toast.
            list = localList;
            adapter = new DeviceListAdapter(MainActivity.this, list);
            gallery.setAdapter(adapter);
            setLastSelect(list);
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Looks for the IMEI saved as "lastDevice", ignoring case, and keeps the last matching index.
     * Example: a saved IMEI at index 1 of 3 calls setSelection(1), and itemSelectedListener
     * connects to it. An empty list or no match calls setLockEntity(null), which disconnects.
     */
    private void setLastSelect(List<ParkEntity.DataEntity> list) {
        SharedPreferences sharedPreferences = getSharedPreferences("zaldeto", Activity.MODE_PRIVATE);
        String deviceSn = sharedPreferences.getString("lastDevice", "");

        int selectIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            ParkEntity.DataEntity dataEntity = list.get(i);
            String imei = dataEntity.getImei();
            if (imei.toLowerCase().equals(deviceSn.toLowerCase())) {
                selectIndex = i;
            }
        }

        if (selectIndex != -1) {
            gallery.setSelection(selectIndex);
        } else {
            setLockEntity(null);
        }
    }

    /**
     * Posts the push device id to the logout URL. A false "error" field clears the token, opens
     * LoginActivity and finishes this screen. A true one shows the server message, and a body that
     * does not parse is only printed.
     */
    private void getLoginOut() {
        if (HttpUtils.isNetworkAvailable(MainActivity.this)) {

            OkHttpUtils.post()
                    .url(UrlConfig.logout)
                    .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                    .addHeader("Content-Type", "application/json")
                    .addParams("deviceId", jcApplication.getPushDeviceId())
                    .build()
                    .execute(new Callback<String>() {
                        @Override
                        public void onBefore(Request request, int id) {
                            super.onBefore(request, id);
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                        }

                        @Override
                        public String parseNetworkResponse(Response response, int id) throws Exception {
                            String string = response.body().string();
                            Log.e("jclock", string);
                            return string;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Log.e("jclock", "连接失败 error: " + e.toString());
                            Toast.makeText(MainActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response, int id) {

                            if (response.toString() != null) {

                                try {

                                    JSONObject jsonObject = new JSONObject(response.toString());
                                    boolean error = jsonObject.getBoolean("error");
                                    if (error) {
                                        String messageStr = jsonObject.getString("message");
                                        Toast.makeText(MainActivity.this, messageStr, Toast.LENGTH_SHORT).show();
                                    } else {
                                        JCAccount.clearToken(MainActivity.this);
                                        Intent intent = new Intent();
                                        intent.setClass(MainActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.e("zaldeto", "onPause...");
        // If the selected lock is connected, the views are set offline with 0% battery. The
        // manager connection itself is not closed here.
        if (lockEntity != null) {
            if (mManager.isConnected(lockEntity.getImei().toLowerCase())) {
                setConnected(false);
                setBattary(0);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives this screen: drop it as listener and stop the scan that onResume
        // started; a new main screen starts it again.
        mManager.setListener(null);
        mManager.setExtendListener(null);
        mManager.stopScan();
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first. Otherwise the task is moved to the back instead of
        // finishing the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // moveTaskToBack(false) acts only when this activity is the task root, so a non-root
            // instance passes true.
            if (isTaskRoot()) {
                moveTaskToBack(false);
            } else {
                moveTaskToBack(true);
            }
        }
    }


}
