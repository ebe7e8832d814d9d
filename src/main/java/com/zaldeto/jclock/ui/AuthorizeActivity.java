/*
 * Lets the user grant a temporary right to a phone number for a time window and sends that grant
 * to the server. The target's _id and the right value arrive in the starting Intent. The start
 * fields are prefilled with the current hour, and the end is set only through a picker whose
 * choice must be later than both now and the start. The confirm button is enabled only once an end
 * year is present and the phone passes InfoCheckUtil.checkPhone; this is checked when an end is
 * picked and on each phone edit. Confirm builds a JSON body, and grantLock PUTs it with the
 * session token; a success closes the screen. The phone can also be taken from contacts through
 * AddressBooksActivity once READ_CONTACTS is granted.
 */
package com.zaldeto.jclock.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.picker.DateTimePicker;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.zaldeto.jclock.util.InfoCheckUtil;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeActivity extends BaseActivity {
    /**
     * Source of the bearer token that grantLock sends in the Authorization header.
     */
    private JCApplication jcApplication;
    private EditText author_start_year_edit, author_start_month_edit, author_start_day_edit, author_start_hour_edit;
    /**
     * Value of the "right" extra, sent unchanged as the "right" field of the grant; null when the
     * extra is absent.
     */
    private String right;
    private EditText author_end_year_edit, author_end_month_edit, author_end_day_edit, author_end_hour_edit;
    /**
     * Clock snapshot taken once in findView. The end picker compares against it, so it does not
     * advance while the screen stays open.
     */
    private int nowYear, nowMonth, nowDay, nowHour;

    private EditText authorize_content_phone;
    private ImageView address_books;
    private Button author_btn_confirm;
    private LoadingDialog dialog;

    private InputMethodManager imm;
    /**
     * Identifier from the "_id" extra, appended to UrlConfig.grantLock to form the request URL; 0
     * if the extra is missing.
     */
    private int _id;

    //获取读取联系人的权限
    private int PERMISSION_READ_CONTACTS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);

        jcApplication = (JCApplication) getApplication();

        _id = getIntent().getIntExtra("_id", 0);
        right = getIntent().getStringExtra("right");

        findView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still in flight keeps its dialog; close it with the screen. The later onAfter
        // dismiss then does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void findView(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The up arrow this enables is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //标题
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("车位授权");
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        //开始时间
        author_start_year_edit = (EditText) findViewById(R.id.author_start_year_edit);
        author_start_month_edit = (EditText) findViewById(R.id.author_start_month_edit);
        author_start_day_edit = (EditText) findViewById(R.id.author_start_day_edit);
        author_start_hour_edit = (EditText) findViewById(R.id.author_start_hour_edit);
        author_start_year_edit.setOnClickListener(clickListener);
        author_start_month_edit.setOnClickListener(clickListener);
        author_start_day_edit.setOnClickListener(clickListener);
        author_start_hour_edit.setOnClickListener(clickListener);
        //结束时间
        author_end_year_edit = (EditText) findViewById(R.id.author_end_year_edit);
        author_end_month_edit = (EditText) findViewById(R.id.author_end_month_edit);
        author_end_day_edit = (EditText) findViewById(R.id.author_end_day_edit);
        author_end_hour_edit = (EditText) findViewById(R.id.author_end_hour_edit);
        author_end_year_edit.setOnClickListener(clickListener);
        author_end_month_edit.setOnClickListener(clickListener);
        author_end_day_edit.setOnClickListener(clickListener);
        author_end_hour_edit.setOnClickListener(clickListener);

        //电话
        authorize_content_phone = (EditText) findViewById(R.id.authorize_content_phone);
        // Every phone edit re-evaluates the confirm button through textWatcher.
        authorize_content_phone.addTextChangedListener(textWatcher);

        //获取通讯录
        address_books = (ImageView) findViewById(R.id.address_books);
        address_books.setOnClickListener(clickListener);

        //确认按钮
        author_btn_confirm = (Button) findViewById(R.id.author_btn_confirm);
        // Stays disabled until both an accepted end time and a valid phone exist.
        author_btn_confirm.setEnabled(false);
        author_btn_confirm.setOnClickListener(clickListener);

        //当前时间
        Calendar c = Calendar.getInstance();
        nowYear = c.get(Calendar.YEAR);
        // Calendar months are zero-based, so January (0) becomes 1, matching the 1-based month
        // passed to the pickers and shown in the fields.
        nowMonth = c.get(Calendar.MONTH) + 1;
        nowDay = c.get(Calendar.DAY_OF_MONTH);
        nowHour = c.get(Calendar.HOUR_OF_DAY);

        // The defaults are unpadded numbers such as "7"; the end check parses them back with
        // Integer.parseInt, and confirm sends them as they stand.
        author_start_year_edit.setText("" + nowYear);
        author_start_month_edit.setText("" + nowMonth);
        author_start_day_edit.setText("" + nowDay);
        author_start_hour_edit.setText("" + nowHour);
    }

    //权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Once granted, the contacts picker opens with request code 0, the same path the click
        // handler takes when permission already exists.
        if (requestCode == PERMISSION_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //读取联系人
                Intent intent = new Intent();
                intent.setClass(AuthorizeActivity.this, AddressBooksActivity.class);
                startActivityForResult(intent, 0);
            } else {
                // On refusal or an interrupted request only a toast is shown, and the screen stays
                // open.
                Toast.makeText(this, "需要权限才能获取通讯录联系人!", Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.author_start_year_edit  :
                case R.id.author_start_month_edit  :
                case R.id.author_start_day_edit  :
                case R.id.author_start_hour_edit  :
                    // Preselected at the current hour. The picked start is copied into the fields
                    // without any comparison; validation happens only when an end is picked,
                    // against the start fields as they are at that moment.
                    DateTimePicker startPicker = new DateTimePicker(AuthorizeActivity.this, DateTimePicker.HOUR);
                    startPicker.setSelectedItem(nowYear, nowMonth, nowDay, nowHour, 0);
                    startPicker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                        @Override
                        public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                            author_start_year_edit.setText(year);
                            author_start_month_edit.setText(month);
                            author_start_day_edit.setText(day);
                            author_start_hour_edit.setText(hour);
                        }
                    });
                    startPicker.show();
                    break;
                case R.id.author_end_year_edit  :
                case R.id.author_end_month_edit  :
                case R.id.author_end_day_edit  :
                case R.id.author_end_hour_edit  :
                    DateTimePicker endPicker = new DateTimePicker(AuthorizeActivity.this, DateTimePicker.HOUR);
                    // Preselected one hour after the current hour, the earliest hour the check
                    // below accepts on today's date.
                    endPicker.setSelectedItem(nowYear, nowMonth, nowDay, (nowHour + 1), 0);
                    endPicker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                        @Override
                        public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                            // The picker's strings are parsed as decimals, for example "08" gives
                            // 8. The check below requires a later hour than the current one and
                            // than the start: during hour 14 of the start's day, 14 is rejected
                            // and 15 is accepted.
                            int endYear = Integer.parseInt(year);
                            int endMonth = Integer.parseInt(month);
                            int endDay = Integer.parseInt(day);
                            int endHour = Integer.parseInt(hour);
                            int startYear = Integer.parseInt(author_start_year_edit.getText().toString());
                            int startMonth = Integer.parseInt(author_start_month_edit.getText().toString());
                            int startDay = Integer.parseInt(author_start_day_edit.getText().toString());
                            int startHour = Integer.parseInt(author_start_hour_edit.getText().toString());

                            // 结束时间须晚于当前时间和开始时间(按年、月、日、时依次比较)
                            if ((endYear > nowYear || (endYear == nowYear && (endMonth > nowMonth
                                    || (endMonth == nowMonth && (endDay > nowDay
                                    || (endDay == nowDay && endHour > nowHour))))))
                                    && (endYear > startYear || (endYear == startYear && (endMonth > startMonth
                                    || (endMonth == startMonth && (endDay > startDay
                                    || (endDay == startDay && endHour > startHour))))))) {
                                author_end_year_edit.setText(year);
                                author_end_month_edit.setText(month);
                                author_end_day_edit.setText(day);
                                author_end_hour_edit.setText(hour);

                                // Spaces are removed anywhere in the number, so " 123 4567 8901 "
                                // becomes "12345678901" before the format check.
                                String phone = authorize_content_phone.getText().toString().trim().replaceAll(" ", "");
                                if (phone != null && !phone.equals("")) {
                                    // On this branch the end is already accepted, so the button
                                    // state depends only on whether the phone is valid.
                                    if (InfoCheckUtil.checkPhone(phone)){
                                        author_btn_confirm.setEnabled(true);
                                        author_btn_confirm.setBackgroundResource(R.drawable.authorize_confirm_btn_ok);
                                    } else {
                                        author_btn_confirm.setEnabled(false);
                                        author_btn_confirm.setBackgroundResource(R.drawable.authorize_confirm_btn_no);
                                    }
                                } else {
                                    author_btn_confirm.setEnabled(false);
                                    author_btn_confirm.setBackgroundResource(R.drawable.authorize_confirm_btn_no);
                                }
                            } else {
                                // A rejected end empties all four end fields, so no rejected value
                                // stays in them.
                                author_end_year_edit.setText("");
                                author_end_month_edit.setText("");
                                author_end_day_edit.setText("");
                                author_end_hour_edit.setText("");
                                Toast.makeText(AuthorizeActivity.this, "不能小于开始时间!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    endPicker.show();
                    break;
                case R.id.address_books :
                    //检测权限
                    if (ContextCompat.checkSelfPermission(AuthorizeActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        //申请读取联系人权限
                        ActivityCompat.requestPermissions(AuthorizeActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_READ_CONTACTS);
                    } else {
                        //读取联系人
                        Intent intent = new Intent();
                        intent.setClass(AuthorizeActivity.this, AddressBooksActivity.class);
                        startActivityForResult(intent, 0);
                    }
                    break;
                case R.id.author_btn_confirm :
                    // Fields are joined unpadded as "year/month/day hour:00:00"; minutes and
                    // seconds are always zero because the pickers stop at hours.
                    String start_year = author_start_year_edit.getText().toString();
                    String start_month = author_start_month_edit.getText().toString();
                    String start_day = author_start_day_edit.getText().toString();
                    String start_hour = author_start_hour_edit.getText().toString();
                    String start = start_year + "/" + start_month + "/" + start_day + " " + start_hour + ":00:00";
                    String end_year = author_end_year_edit.getText().toString();
                    String end_month = author_end_month_edit.getText().toString();
                    String end_day = author_end_day_edit.getText().toString();
                    String end_hour = author_end_hour_edit.getText().toString();
                    String end = end_year + "/" + end_month + "/" + end_day + " " + end_hour + ":00:00";
                    // Normalized the same way as in the validity checks, so the number sent is the
                    // same string that passed checkPhone.
                    String phone = authorize_content_phone.getText().toString().trim().replaceAll(" ", "");
                    try {
                        JSONObject params = new JSONObject();
                        // The grant type is fixed as "temporary"; "user" carries the phone, and
                        // "start" and "end" carry the two time strings.
                        params.put("type", "temporary");
                        params.put("right", right);
                        params.put("user", phone);
                        params.put("start", start);
                        params.put("end", end);
                        grantLock(params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Sends the grant as an HTTP PUT to UrlConfig.grantLock followed by _id. params + ""
     * serializes the JSONObject through toString. The body is created without a media type, so the
     * explicit Content-Type header is what describes it.
     */
    private void grantLock(JSONObject params){
        OkHttpUtils
                .put()
                .url(UrlConfig.grantLock + _id)
                .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                .addHeader("Content-Type", "application/json")
                .requestBody(RequestBody.create(null, params + ""))
                .build()
                .execute(new Callback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // A new dialog is created for each request and kept in the field, so
                        // onDestroy can close it if the screen goes away first.
                        dialog = new LoadingDialog(AuthorizeActivity.this, "正在分享");
                        dialog.show();
                    }
                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        // onAfter closes the dialog after either onResponse or onError has run.
                        dialog.dismiss();
                    }
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // The body is read once here as a string and handed to onResponse as its
                        // Object argument.
                        String res = response.body().string();
                        Log.e("jclock", res);
                        return res;
                    }
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Transport failures show a generic toast and keep the screen open for
                        // another try.
                        Toast.makeText(AuthorizeActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(Object response, int id) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            // The reply must carry a boolean "error"; when it is true, the
                            // server's "message" is shown as it stands. A reply missing these keys
                            // throws JSONException, which is only logged, with no toast.
                            boolean error = jsonObject.getBoolean("error");
                            if (error) {
                                String message = jsonObject.getString("message");
                                Toast.makeText(AuthorizeActivity.this, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AuthorizeActivity.this, "授权成功!", Toast.LENGTH_SHORT).show();
                                // Success closes the screen; nothing is passed back to the caller.
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same normalization as the other phone reads. The presence of an end year stands for
            // an accepted end, since only a pick that passed the check fills it.
            String phone = authorize_content_phone.getText().toString().trim().replaceAll(" ", "");
            String endYear = author_end_year_edit.getText().toString();
            // Both a phone and an end year are required before the phone format is checked;
            // otherwise the button is disabled.
            if (phone != null && !phone.equals("") && endYear != null && !endYear.equals("")) {
                if (InfoCheckUtil.checkPhone(phone)){
                    author_btn_confirm.setEnabled(true);
                    author_btn_confirm.setBackgroundResource(R.drawable.authorize_confirm_btn_ok);
                } else {
                    author_btn_confirm.setEnabled(false);
                    author_btn_confirm.setBackgroundResource(R.drawable.authorize_confirm_btn_no);
                }
            } else {
                author_btn_confirm.setEnabled(false);
                author_btn_confirm.setBackgroundResource(R.drawable.authorize_confirm_btn_no);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the contacts picker (request code 0). setText fires textWatcher, so the
        // confirm state updates for the new number.
        if (resultCode == Activity.RESULT_OK && requestCode == 0){
            String phone = data.getStringExtra("phone");
            authorize_content_phone.setText(phone);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity itself, meaning no view consumed it, hides the
        // keyboard on finger down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
