/*
 * Signs the user in with a phone number and an SMS code, then opens AdvertiseActivity and closes
 * itself. The click listener checks the inputs and calls getCode or login. Both post a form
 * through OkHttpUtils, show a LoadingDialog in onBefore and dismiss it in onAfter, which follows
 * onResponse or onError. The replies are JSON read through the "error", "message" and "data" keys.
 * A saved token skips the form entirely.
 */
package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.JCAccount;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.zaldeto.jclock.util.HttpUtils;
import com.zaldeto.jclock.util.InfoCheckUtil;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：手机号 + 短信验证码。已保存 token 时直接进入广告页。
 */
public class LoginActivity extends BaseActivity {

    private EditText login_phone, login_code;
    private Button login_get_code, login_btn;
    /**
     * Holds the dialog of the most recent request; onAfter and onDestroy both dismiss through this
     * field.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a saved token the layout is never set and findView never runs, so the views and
        // dialog stay null; the null check in onDestroy covers that path.
        if (!TextUtils.isEmpty(JCAccount.getToken(this))) {
            startAdvertise();
            return;
        }
        setContentView(R.layout.activity_login);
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

    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("登录");

        login_phone = (EditText) findViewById(R.id.login_phone);
        login_code = (EditText) findViewById(R.id.login_code);
        login_get_code = (Button) findViewById(R.id.login_get_code);
        login_btn = (Button) findViewById(R.id.login_btn);
        login_get_code.setOnClickListener(clickListener);
        login_btn.setOnClickListener(clickListener);
    }

    /**
     * The phone number is read and trimmed once for both buttons and must pass checkPhone before
     * either request is sent. The code only has to be non-empty after trimming.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = login_phone.getText().toString().trim();
            switch (v.getId()) {
                case R.id.login_get_code:
                    if (InfoCheckUtil.checkPhone(phone)) {
                        getCode(phone);
                    } else {
                        Toast.makeText(LoginActivity.this, "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.login_btn:
                    String code = login_code.getText().toString().trim();
                    if (!InfoCheckUtil.checkPhone(phone)) {
                        Toast.makeText(LoginActivity.this, "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(code)) {
                        Toast.makeText(LoginActivity.this, "请输入验证码!", Toast.LENGTH_SHORT).show();
                    } else {
                        login(phone, code);
                    }
                    break;
            }
        }
    };

    /**
     * 获取短信验证码
     */
    private void getCode(String phone) {
        // Checked before the request is built, so no dialog appears while offline.
        if (!HttpUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtils
                .post()
                .url(UrlConfig.verificationCode)
                .addParams("mobile", phone)
                .build()
                .execute(new Callback<String>() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // Each request stores its new dialog in the shared field, and onAfter
                        // dismisses whatever the field holds at that moment.
                        dialog = new LoadingDialog(LoginActivity.this, "正在发送");
                        dialog.show();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        // Runs on both success and failure, so the dialog closes on every outcome.
                        dialog.dismiss();
                    }

                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure is only logged and shown; the button stays enabled, so
                        // the user can tap it again.
                        Log.e("jclock", "verificationCode error: " + e.toString());
                        Toast.makeText(LoginActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optString yields "" when message is missing, so an error reply
                            // without one shows an empty toast.
                            String message = jsonObject.optString("message");
                            // getBoolean throws when error is absent or cannot be read as a
                            // boolean; in this callback that only prints the stack trace and shows
                            // no toast.
                            if (jsonObject.getBoolean("error")) {
                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 登录，成功后保存 token 和手机号
     */
    private void login(final String phone, String code) {
        if (!HttpUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtils
                .post()
                .url(UrlConfig.login)
                .addParams("mobile", phone)
                .addParams("code", code)
                .build()
                .execute(new Callback<String>() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        dialog = new LoadingDialog(LoginActivity.this, "正在登录");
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
                        Log.e("jclock", "login error: " + e.toString());
                        Toast.makeText(LoginActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("error")) {
                                // Unlike getCode, this reads message with getString, so a missing
                                // message throws and the catch below shows 登录失败.
                                String message = jsonObject.getString("message");
                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            } else {
                                // A success reply must carry data.token; without it nothing is
                                // saved and the catch shows 登录失败.
                                JSONObject data = jsonObject.getJSONObject("data");
                                JCAccount.setToken(LoginActivity.this, data.getString("token"));
                                // phone is the trimmed, validated number from the click listener;
                                // it is final so this anonymous callback can use it.
                                JCAccount.setPhone(LoginActivity.this, phone);
                                Toast.makeText(LoginActivity.this, "登录成功!", Toast.LENGTH_SHORT).show();
                                startAdvertise();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Any malformed or incomplete reply ends here, including a success
                            // reply without data.
                            Toast.makeText(LoginActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void startAdvertise() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, AdvertiseActivity.class);
        startActivity(intent);
        // finish removes the login screen from the back stack, so back from the advertise screen
        // does not return here.
        finish();
    }
}
