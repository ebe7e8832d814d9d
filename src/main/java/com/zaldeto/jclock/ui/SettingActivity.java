/*
 * Lets the user pick one of their parking locks from a server list, edit and save its name, city,
 * residential area and location, unbind it, and, once the lock manager connects to it, switch auto
 * up/down, pick that mode's time and start a geomagnetic calibration. onResume registers this
 * activity with the lock manager, starts a scan on a new thread and fetches the list. A successful
 * fetch fills the spinner and restores the last chosen lock. That selection sets dataEntity and
 * asks the manager to connect. The manager's callbacks then reveal and enable the auto controls.
 * Every button handler reads dataEntity, and a successful save or unbind posts message 1 to
 * handler, which fetches the list again.
 */
package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.adapter.SpinnerAdapter;
import com.zaldeto.jclock.adapter.SpinnerAdapterTime;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.zaldeto.jclock.util.FileUtil;
import com.zaldeto.jclock.util.HttpUtils;
import com.zaldeto.jclock.util.MD5;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zaldeto.jclocker.JCLockerDevice;
import com.zaldeto.jclocker.JCLockerManager;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the lock manager's callbacks through both listener interfaces; they are registered in
 * onResume, and only the main listener is cleared in onPause.
 */
public class SettingActivity extends BaseActivity implements JCLockerManager.JCLockerManagerListener,
        JCLockerManager.JCLockerManagerExtendListener {
    private Spinner spinner, spinnerTime;
    /**
     * Fetched again on every resume and used by the selection, switch, calibration and unbind code
     * to talk to the lock.
     */
    private JCLockerManager mManager;
    private List<JCLockerDevice> listDevice;
    /**
     * Set by the connect callback and cleared by the disconnect callback; the discover callback
     * enables the auto controls only while it is true.
     */
    private boolean lockIsConnected = false;
    /**
     * One-shot flag: set just before spinnerTime gets a new adapter, and cleared by the time
     * listener when it skips the selection that the new adapter reports.
     */
    private boolean timeAdapterReset = false;
    /**
     * The lock currently chosen in the spinner. It is null until the first selection and again
     * right after a successful unbind, and every action handler checks it before acting.
     */
    private ParkEntity.DataEntity dataEntity;
    /**
     * Holds the same list that backs the spinner's adapter, so a spinner position can index it
     * directly in selectFloor; each successful fetch replaces it.
     */
    private List<ParkEntity.DataEntity> list;
    private JCApplication jcApplication;
    private EditText setting_device_carportName, setting_device_city, setting_device_residential, setting_device_location;
    private ImageView switch_jura, switch_remote;
    private Switch switch_auto;
    private RelativeLayout setting_authorize_layout, auto_updown_layout, auto_updown_time_layout, checkTime_Layout;
    private LoadingDialog dialog, checkDialog;
    private String loarOrRemStatus;
    private TextView switch_autotime;
    private Button check_button;
    private SpinnerAdapter adapter;
    /**
     * isAuto mirrors the auto switch as last toggled. isDismiss becomes true only when the lock
     * reports magnetic state 0 after calibration has started.
     */
    private boolean isAutoUpDown, isAuto, isDismiss;
    /**
     * Cache file for the last successful device-list response, under the app's external files
     * directory.
     */
    private String tempFilePath;
    private FrameLayout frameLayout;
    /**
     * Auto up/down time choices in seconds; a spinnerTime position indexes this list directly.
     */
    private List<String> listTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Sets up the time choices and the cache path before findView wires the views, because the
        // listeners it installs read both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        jcApplication = (JCApplication) getApplication();
        list = new ArrayList<>();
        listTime = new ArrayList<>();
        // Seconds as strings: the time label shows the string with a seconds suffix, and the
        // parsed int goes to the lock. Position 3, for example, gives "60" and 60.
        listTime.add("10");
        listTime.add("20");
        listTime.add("30");
        listTime.add("60");
        listTime.add("120");
        listTime.add("180");
        listTime.add("240");
        File rootDir = getExternalFilesDir(null);
        File parkDir = new File(rootDir, "park");
        // mkdir creates only the last path level; its parent is the directory returned by
        // getExternalFilesDir.
        if (!parkDir.exists()) {// 判断路径不存在
            parkDir.mkdir();// 创建文件夹
        }
        // getDevices deletes this file at the start of each response and writes it again only when
        // the server reports success.
        tempFilePath = parkDir.getAbsolutePath() + "/devices.text";
        findView();
    }

    @Override
    protected void onResume() {
        // The listeners are set here, not in onCreate, because onPause clears the main one and a
        // return to this screen must attach it again.
        super.onResume();
        Log.e("jclock", "----------Setting onResume----------");
        mManager = JCLockerManager.getInstance(this, true);
        mManager.setListener(this);
        mManager.setExtendListener(this);
        // startScan runs on a separate thread so the UI thread goes on to the list request right
        // away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mManager.startScan();
            }
        }).start();
        // The list is fetched on every resume, so edits made on other screens show up when the
        // user returns.
        getDevices();
    }

    /**
     * Created on the main thread with the activity, so getDevices runs there when a save or unbind
     * succeeds. Only message 1 is acted on.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message m) {
            super.handleMessage(m);
            if (m.what == 1) {
                getDevices();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Only the main listener is removed; the extend listener, which carries the magnetic-state
        // callback, stays attached.
        mManager.setListener(null);
        if (dataEntity != null) {
            getEntityMac(dataEntity);
            if (mManager.isConnected(dataEntity.getImei().toLowerCase())) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("locaker", "onDestory");
        if (mManager != null) {
        }
        // Close a request's or the calibration's dialog with the screen; their later dismiss
        // then does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (checkDialog != null) {
            checkDialog.dismiss();
        }
    }

    private void findView() {
        // The toolbar becomes the action bar with its own title blanked. Its home arrow is handled
        // in onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setting_device_carportName = (EditText) findViewById(R.id.setting_device_carportName);
        setting_device_city = (EditText) findViewById(R.id.setting_device_city);
        setting_device_residential = (EditText) findViewById(R.id.setting_device_residential);
        setting_device_location = (EditText) findViewById(R.id.setting_device_location);
        spinner = (Spinner) findViewById(R.id.spinner_device);
        // Picking a lock here sets dataEntity and starts the connection, through
        // itemSelectedListener.
        spinner.setOnItemSelectedListener(itemSelectedListener);

        spinnerTime = (Spinner) findViewById(R.id.spinner_device1);
        // Time picks go through timeSelectedListener, which skips the selection that a new adapter
        // reports.
        spinnerTime.setOnItemSelectedListener(timeSelectedListener);

        setting_authorize_layout = (RelativeLayout) findViewById(R.id.setting_authorize_layout);
        setting_authorize_layout.setOnClickListener(clickListener);
        findViewById(R.id.save_layout).setOnClickListener(clickListener);
        findViewById(R.id.save_text).setOnClickListener(clickListener);

        // The jura and remote rows are hidden, although their icons keep click listeners.
        findViewById(R.id.setting_jura_layout).setVisibility(View.GONE);
        findViewById(R.id.setting_remote_layout).setVisibility(View.GONE);
        auto_updown_layout = (RelativeLayout) findViewById(R.id.setting_auto_layout);
        auto_updown_time_layout = (RelativeLayout) findViewById(R.id.setting_autotime_layout);
        checkTime_Layout = (RelativeLayout) findViewById(R.id.setting_autotime_layout_spinner);
        check_button = (Button) findViewById(R.id.setting_check_lock);
        // The auto controls start hidden and disabled. The device callbacks show them only for
        // firmware version 2.1 and above.
        auto_updown_layout.setVisibility(View.INVISIBLE);
        auto_updown_time_layout.setVisibility(View.INVISIBLE);
        check_button.setVisibility(View.INVISIBLE);
        checkTime_Layout.setVisibility(View.INVISIBLE);
        auto_updown_layout.setEnabled(false);
        auto_updown_time_layout.setEnabled(false);
        check_button.setEnabled(false);
        checkTime_Layout.setEnabled(false);
        // The unbind, calibrate and time-label views share clickListener, which switches on the
        // view id.
        findViewById(R.id.setting_nubind_lock).setOnClickListener(clickListener);
        findViewById(R.id.setting_check_lock).setOnClickListener(clickListener);
        switch_jura = (ImageView) findViewById(R.id.switch_jura);
        switch_remote = (ImageView) findViewById(R.id.switch_remote);
        switch_auto = (Switch) findViewById(R.id.switch_auto);
        switch_autotime = (TextView) findViewById(R.id.switch_autotime);
        switch_jura.setOnClickListener(changeClickListener);
        switch_remote.setOnClickListener(changeClickListener);
        // The auto switch has both a click listener and a checked-change listener. CompoundButton
        // toggles before running click listeners, so by the time onClick runs, the checked
        // listener has already stored the new state in isAuto.
        switch_auto.setOnClickListener(changeClickListener);
        switch_autotime.setOnClickListener(clickListener);
        // Sends the new state to the lock and then enables or disables the calibrate button, the
        // time label, the time spinner and both time rows together.
        switch_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    mManager.switchAutoFunction(isChecked);
                    if (isChecked) {
                        check_button.setEnabled(isChecked);
                        switch_autotime.setEnabled(isChecked);
                        spinnerTime.setEnabled(isChecked);
                        findViewById(R.id.setting_autotime_layout).setEnabled(isChecked);
                        checkTime_Layout.setEnabled(true);
                    } else {
                        check_button.setEnabled(isChecked);
                        switch_autotime.setEnabled(isChecked);
                        spinnerTime.setEnabled(isChecked);
                        findViewById(R.id.setting_autotime_layout).setEnabled(isChecked);
                        checkTime_Layout.setEnabled(false);
                    }
                } catch (Exception e) {
                    // If switchAutoFunction throws, a toast is shown and the dependent controls
                    // keep their old enabled state.
                    Toast.makeText(SettingActivity.this, "自动升降有误", Toast.LENGTH_LONG).show();
                }
                // This runs after the try, so isAuto follows the switch even when sending to the
                // lock failed.
                isAuto = isChecked;
            }
        });
    }

    //设置上次选择的设备位置
    private void setLastSelect(List<ParkEntity.DataEntity> list) {
        // The saved id is compared with each entry's imei without regard to case; if the key is
        // missing, the empty default matches no entry with a non-empty imei.
        String sn = getSharedPreferences("zaldeto", MODE_PRIVATE).getString("lastDevice", "");
        int index = -1;
        // The loop does not stop at a match, so the last matching entry wins. With imeis [A, B]
        // and saved "b", index becomes 1.
        for (int i = 0; i < list.size(); i++) {
            ParkEntity.DataEntity dataEntity = list.get(i);
            if (dataEntity.getImei().toLowerCase().equals(sn.toLowerCase())) {
                index = i;
            }
        }
        // With no match the spinner keeps the adapter's default first position, and that selection
        // still reaches itemSelectedListener.
        if (index != -1)
            spinner.setSelection(index);
    }

    private void conturnStatus(String status) {
        MD5.HexString2Bytes(status, 1);
    }

    /**
     * The jura branch swaps codes 00↔02 and 01↔03, and the remote branch swaps 00↔01 and 02↔03.
     * Jura thus flips the 2 part and remote the 1 part of a 0–3 code: from "01", jura gives "03"
     * and remote gives "00". Each branch requires a selected and connected lock first.
     */
    private View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.switch_jura) {
                if (dataEntity != null) {
                    getEntityMac(dataEntity);
                    if (mManager.isConnected(dataEntity.getImei().toLowerCase())) {
                        if (loarOrRemStatus.equals("00")) {
                            conturnStatus("02");
                        } else if (loarOrRemStatus.equals("01")) {
                            conturnStatus("03");
                        } else if (loarOrRemStatus.equals("02")) {
                            conturnStatus("00");
                        } else if (loarOrRemStatus.equals("03")) {
                            conturnStatus("01");
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, "未连接智能锁!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SettingActivity.this, "请先选择智能锁!", Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.switch_remote) {
                if (dataEntity != null) {
                    getEntityMac(dataEntity);
                    if (mManager.isConnected(dataEntity.getImei().toLowerCase())) {
                        if (loarOrRemStatus.equals("00")) {
                            conturnStatus("01");
                        } else if (loarOrRemStatus.equals("01")) {
                            conturnStatus("00");
                        } else if (loarOrRemStatus.equals("02")) {
                            conturnStatus("03");
                        } else if (loarOrRemStatus.equals("03")) {
                            conturnStatus("02");
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, "未连接智能锁!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SettingActivity.this, "请先选择智能锁!", Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.switch_auto) {
                // Sends the value the checked listener has just stored, so the lock receives the
                // new state a second time.
                if (dataEntity != null) {
                    getEntityMac(dataEntity);
                    if (mManager.isConnected(dataEntity.getImei().toLowerCase())) {
                        mManager.switchAutoFunction(isAuto);
                    } else {
                        Toast.makeText(SettingActivity.this, "未连接智能锁!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SettingActivity.this, "请先选择智能锁!", Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.switch_autotime) {

            }
        }
    };
    private AdapterView.OnItemSelectedListener timeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Ignores the first report after switch_autotime installs a new adapter. Without this,
            // opening the picker would reset the lock's time to the first choice.
            if (timeAdapterReset) {
                timeAdapterReset = false;
                return;
            }
            // Position 4, for example, shows "120秒" and sends 120 seconds to the lock.
            String time = listTime.get(position);
            switch_autotime.setText(time + "秒");
            mManager.setAutoFunctionTime(Integer.parseInt(time));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // selectFloor runs first, so dataEntity is the new lock before the icons reset and the
            // connect call.
            selectFloor(position);
            switch_jura.setImageResource(R.drawable.setting_close);
            switch_remote.setImageResource(R.drawable.setting_close);
            if (dataEntity != null) {
                getEntityMac(dataEntity);
                if (mManager.isConnected(dataEntity.getImei().toLowerCase())) {
                }
                // Connects by the imei in lower case, the same form the discover callback compares
                // with device.sn.
                mManager.connectDevice(dataEntity.getImei().toLowerCase(), true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void selectFloor(final int position) {
        // The position must be valid for list, which holds because list and the spinner's adapter
        // are replaced together in getDevices.
        dataEntity = list.get(position);
        // Guards against a null element in the list; the text fields then keep the previous lock's
        // values.
        if (null != dataEntity) {
            setting_device_carportName.setText(dataEntity.getName());
            setting_device_city.setText(dataEntity.getCity());
            setting_device_residential.setText(dataEntity.getResidential());
            setting_device_location.setText(dataEntity.getLocation());
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The owner, matched by phone number without regard to case, always gets the
                // authorization screen. Anyone else is looked up in the grant list: "shareable"
                // opens the screen, "user" shows a no-permission toast, and any other right or no
                // matching grant does nothing.
                case R.id.setting_authorize_layout://授权详情
                    if (dataEntity != null) {
                        String phone = jcApplication.getPhone();
                        String ownerPhone = dataEntity.getOwner().getPhone();
                        if (phone.equalsIgnoreCase(ownerPhone)) {
                            Intent intent = new Intent();
                            intent.putExtra("entity", dataEntity);
                            intent.setClass(SettingActivity.this, AuthorizeInfoActivity.class);
                            startActivity(intent);
                        } else {
                            List<ParkEntity.DataEntity.GrantListEntity> grantList = dataEntity.getGrantList();
                            // The loop does not stop at a match, so each grant entry for this
                            // phone acts on its own.
                            for (ParkEntity.DataEntity.GrantListEntity grantListEntity : grantList) {
                                if (grantListEntity.getUser().getPhone().equalsIgnoreCase(phone)) {
                                    String permissions = grantListEntity.getRight();
                                    if (permissions.equals("shareable")) {
                                        Intent intent = new Intent();
                                        intent.putExtra("entity", dataEntity);
                                        intent.setClass(SettingActivity.this, AuthorizeInfoActivity.class);
                                        startActivity(intent);
                                    } else if (permissions.equals("user")) {
                                        Toast.makeText(SettingActivity.this, "您不具有此权限!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        }
                    } else {
                        Toast.makeText(SettingActivity.this, "请先选择智能锁!", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case R.id.setting_nubind_lock://解绑智能锁
                    if (dataEntity != null)
                        unBindLock();
                    else
                        Toast.makeText(SettingActivity.this, "请先选择智能锁!", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.save_text://保存
                case R.id.save_layout://保存
                    // The four edited fields go into one JSON object that setLockInfo sends as the
                    // PUT body.
                    if (dataEntity != null) {
                        JSONObject params = new JSONObject();
                        try {
                            params.put("name", setting_device_carportName.getText().toString());
                            params.put("city", setting_device_city.getText().toString());
                            params.put("residential", setting_device_residential.getText().toString());
                            params.put("location", setting_device_location.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setLockInfo(params);
                    } else {
                        Toast.makeText(SettingActivity.this, "请先选择智能锁!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.switch_autotime://切换时间
                    // Shows the time spinner row; it stays visible once shown.
                    checkTime_Layout.setVisibility(View.VISIBLE);
                    // A new adapter makes the spinner report its first item. That report is not
                    // the user's choice, so the time listener lets it pass without sending it.
                    SpinnerAdapterTime spinnerAdapterTime = new SpinnerAdapterTime(SettingActivity.this, listTime);
                    timeAdapterReset = true;
                    spinnerTime.setAdapter(spinnerAdapterTime);
                    break;
                case R.id.setting_check_lock://校准
                    // Starts calibration on the lock and shows a wait dialog. isDismiss is reset
                    // so that only a magnetic-state 0 report followed by a nonzero one closes the
                    // dialog early.
                    mManager.calibrationGeomagnetic();
                    checkDialog = new LoadingDialog(SettingActivity.this, "正在校准请稍后");
                    checkDialog.show();
                    isDismiss = false;
                    // Fallback: the dialog closes after 30 × 1000 = 30000 ms, even when the lock
                    // never reports.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkDialog.dismiss();
                        }
                    }, 30 * 1000);
                    break;
            }
        }
    };

    @Override
    public void lockerManagerDidRegisterDevice(boolean isSuccess) {

    }

    @Override
    public void lockerManagerDidDiscoverDevice(JCLockerDevice device) {
        Log.e("TAG", "lockerManagerDidDiscoverDevice 设置页");
        // Ignores discoveries until a lock is selected, and then reacts only to the device whose
        // sn equals the selected imei in lower case.
        if (dataEntity != null) {
            String sn = dataEntity.getImei().toLowerCase();
            if (sn.equals(device.sn)) {
                if (!mManager.isConnected(device.sn)) {
                    Log.e("INFO", "lockerManagerDidDiscoverDevicee发现设备设置页" + device.toString());
                }
                // Version gate. "major.minor" is read as a decimal number, so "2.1" and "2.10"
                // show the auto controls, while "1.9" and "1.10" keep them hidden.
                if (Double.parseDouble(device.version) >= 2.1) {
                    auto_updown_layout.setVisibility(View.VISIBLE);
                    auto_updown_time_layout.setVisibility(View.VISIBLE);
                    check_button.setVisibility(View.VISIBLE);
                }
                // Enabling happens only after the connect callback has set lockIsConnected, so a
                // lock that is found but not connected shows the controls disabled.
                if (lockIsConnected) {
                    auto_updown_layout.setEnabled(true);
                    auto_updown_time_layout.setEnabled(true);
                    check_button.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void lockerManagerDidConnectDevice(JCLockerDevice jcLockerDevice) {
        Log.e("TAG", "lockerManagerDidConnectDevice设置页");
        // The device is not checked against dataEntity, so any connection the manager reports sets
        // the flag and may reveal the controls.
        lockIsConnected = true;
        if (Double.parseDouble(jcLockerDevice.version) >= 2.1) {
            auto_updown_layout.setVisibility(View.VISIBLE);
            auto_updown_time_layout.setVisibility(View.VISIBLE);
            check_button.setVisibility(View.VISIBLE);
        }
        if (lockIsConnected) {
            auto_updown_layout.setEnabled(true);
            auto_updown_time_layout.setEnabled(true);
            check_button.setEnabled(true);
        }
    }

    @Override
    public void lockerManagerDidDisConnectDevice(JCLockerDevice jcLockerDevice, int code) {
        Log.e("TAG", "lockerManagerDidDisConnectDevice设置页");
        // Only the flag is cleared; controls that are already visible and enabled stay as they
        // are.
        lockIsConnected = false;
    }

    @Override
    public void lockerManagerDidUpdateState(JCLockerDevice device, int state) {

    }

    @Override
    public void lockerManagerDidUpdateJura(JCLockerDevice jcLockerDevice, boolean state) {

    }


    @Override
    public void lockerManagerDidUpdateMagneticState(JCLockerDevice device, boolean isAutoUpDown, int state) {
        Log.e("TAG", "lockerManagerDidUpdateMagneticState设置页  enable=" + isAutoUpDown);
        // State 0 arms the dialog close. For example, reports of 0 and then 1 after a calibration
        // tap close the dialog on the 1.
        if (state == 0) {
            isDismiss = true;
        }
        // 校准对话框只在点击校准后才存在
        if (state != 0 && isDismiss && checkDialog != null) {
            checkDialog.dismiss();
        }
        // The switch follows the lock's state, on or off. setChecked also triggers the check
        // listener, which sends the state back to the lock.
        switch_auto.setChecked(isAutoUpDown);
    }


    @Override
    public void lockerManagerDidUpdateRssi(JCLockerDevice jcLockerDevice, int rssi) {
        Log.e("TAG", "lockerManagerDidUpdateRssi设置页");
    }

    @Override
    public void lockerManagerDidUpdateBattery(JCLockerDevice jcLockerDevice, int batteryCapacity) {

    }

    @Override
    public void lockerManagerDidUpdateThreshold(JCLockerDevice jcLockerDevice, int distance, int sence) {

    }

    @Override
    public void lockerManagerDidUpdateAutoFunctionTime(JCLockerDevice jcLockerDevice, int time) {

    }

    /**
     * Builds a colon-separated address from the imei after its first four characters. For example,
     * "ABCD112233445566" gives "112233445566", then "11:22:33:44:55:66:", and the last character
     * is cut off.
     */
    private String getEntityMac(ParkEntity.DataEntity lockEntity) {
        String imei = lockEntity.getImei();
        // An imei shorter than four characters makes substring throw.
        String lmac = imei.substring(4, imei.length());
        StringBuilder sb = new StringBuilder("");
        // An odd trailing character is dropped, because the loop runs length / 2 times.
        for (int i = 0; i < lmac.length() / 2; i++) {
            sb.append(lmac.charAt(i * 2));
            sb.append(lmac.charAt(i * 2 + 1));
            sb.append(":");
        }
        // With exactly four imei characters the builder stays empty, and substring(0, -1) throws.
        return sb.substring(0, sb.toString().trim().length() - 1);
    }


    /***
     * 网络获取车位锁信息
     */
    private void getDevices() {
        // Without a network, only a toast is shown and the spinner keeps its old list.
        if (HttpUtils.isNetworkAvailable(SettingActivity.this)) {
            String url = UrlConfig.getDevices;
            OkHttpUtils
                    .get()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                    .addHeader("Content-Type", "application/json")
                    .build()
                    .execute(new com.zhy.http.okhttp.callback.Callback() {
                        @Override
                        public void onBefore(Request request, int id) {
                            super.onBefore(request, id);
                            // The loading dialog opens and closes in onBefore and onAfter, so it
                            // brackets each request, whether it succeeds or fails.
                            dialog = new LoadingDialog(SettingActivity.this, "正在获取");
                            dialog.show();
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                            dialog.dismiss();
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            // The body is read here as a string, and that string is what
                            // onResponse receives.
                            String string = response.body().string();
                            Log.e("jclock", string);
                            return string;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Log.e("jclock", "error: " + Log.getStackTraceString(e));
                            FileUtil.writeNetWorkLog("a---" + e.toString() + "id=" + id);
                            Toast.makeText(SettingActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                            if (null != response.toString()) {
                                File file = new File(tempFilePath);
                                // The old cache is removed before parsing, so an error reply or an
                                // unparsable body leaves no cache file.
                                if (file.exists()) {
                                    file.delete();
                                }
                                ParkEntity parkEntity = JSON.parseObject(response.toString(), ParkEntity.class);
                                if (parkEntity != null) {
                                    if (parkEntity.isError()) {
                                        Toast.makeText(SettingActivity.this, parkEntity.getMessage(), Toast.LENGTH_SHORT).show();
                                    } else {//成功
                                        // The raw response text is cached only when the server
                                        // reports no error.
                                        FileUtil.creatfile(tempFilePath);
                                        FileUtil.print(response.toString(), tempFilePath);
                                        //添加数据到list
                                        list = parkEntity.getData();
                                        adapter = new SpinnerAdapter(SettingActivity.this, list);
                                        spinner.setAdapter(adapter);
                                        // Runs after the adapter is set, so the saved selection
                                        // can override the adapter's default first position.
                                        setLastSelect(list);
                                        // With an empty list the text fields are cleared and the
                                        // user is asked to bind a lock.
                                        if (list.size() <= 0) {
                                            setting_device_carportName.setText("");
                                            setting_device_city.setText("");
                                            setting_device_residential.setText("");
                                            setting_device_location.setText("");
                                            Toast.makeText(SettingActivity.this, "请先绑定车位锁!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 网络请求设置车位锁详细信息
     *
     * @param params
     */
    private void setLockInfo(JSONObject params) {
        if (HttpUtils.isNetworkAvailable(SettingActivity.this)) {
            // Targets the selected lock by its _id, appended to the configured path.
            String url = UrlConfig.setDevicesInfo + dataEntity.get_id();
            OkHttpUtils
                    .put()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                    .addHeader("Content-Type", "application/json")
                    .requestBody(RequestBody.create(null, "" + params))//reqBody 上传的参数
                    .build()
                    .execute(new com.zhy.http.okhttp.callback.Callback() {
                        @Override
                        public void onBefore(Request request, int id) {
                            super.onBefore(request, id);
                            dialog = new LoadingDialog(SettingActivity.this, "正在保存");
                            dialog.show();
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                            dialog.dismiss();
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            String string = response.body().string();
                            Log.e("jclock", string);
                            return string;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Toast.makeText(SettingActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                            FileUtil.writeNetWorkLog("b---" + e.toString() + "id=" + id);
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.toString());
                                // A reply without a boolean "error" throws JSONException, which is
                                // only printed, so the user sees no result message.
                                boolean error = jsonObject.getBoolean("error");
                                if (error) {
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
                                } else {//保存成功
                                    Toast.makeText(SettingActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
                                    //重新获取数据
                                    handler.sendEmptyMessage(1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 解绑锁信息
     */
    private void unBindLock() {
        if (HttpUtils.isNetworkAvailable(SettingActivity.this)) {
            // Uses the imei as stored, without changing its case, unlike the manager calls.
            String url = UrlConfig.unbindLock + dataEntity.getImei();
            OkHttpUtils
                    .put()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                    .addHeader("Content-Type", "application/json")
                    .requestBody(RequestBody.create(null, ""))//reqBody 上传的参数
                    .build()
                    .execute(new com.zhy.http.okhttp.callback.Callback() {
                        @Override
                        public void onBefore(Request request, int id) {
                            super.onBefore(request, id);
                            dialog = new LoadingDialog(SettingActivity.this, "正在解除绑定");
                            dialog.show();
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                            dialog.dismiss();
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            String string = response.body().string();
                            Log.e("jclock", string);
                            return string;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Toast.makeText(SettingActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                            FileUtil.writeNetWorkLog("c---" + e.toString() + "id=" + id);
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.toString());
                                boolean error = jsonObject.getBoolean("error");
                                if (error) {
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
                                } else {//解绑成功
                                    // Disconnects first, while dataEntity still identifies the
                                    // lock.
                                    if (mManager.isConnected(dataEntity.getImei().toLowerCase())) {
                                        mManager.disconnect();
                                    }
                                    Message msg = new Message();
                                    msg.what = 5;
                                    msg.obj = dataEntity;
                                    // From here until the refetched list triggers a new selection,
                                    // every action handler shows the select-a-lock toast.
                                    dataEntity = null;
                                    // Both hidden toggle icons go back to the closed image, as
                                    // they do when a new lock is selected.
                                    switch_jura.setImageResource(R.drawable.setting_close);
                                    switch_remote.setImageResource(R.drawable.setting_close);
                                    Toast.makeText(SettingActivity.this, "解绑成功!", Toast.LENGTH_SHORT).show();
                                    // The refetch goes through the handler's message 1, the same
                                    // path a successful save uses.
                                    handler.sendEmptyMessage(1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Makes the toolbar's home arrow, enabled in findView, act like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
