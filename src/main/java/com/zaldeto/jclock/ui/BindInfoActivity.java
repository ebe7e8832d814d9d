/*
 * Lets the user attach a smart lock to a park, city, residential area and location that they type
 * in. The lock is identified by the serial and QR code passed in the launching intent. Tapping the
 * button builds a PUT URL from the serial and the encoded fields, and sends the QR code as a JSON
 * body with the app's bearer token. A loading dialog covers the request. In the JSON reply, a true
 * error flag shows the server's message; otherwise both this screen and the scan screen close.
 */
package com.zaldeto.jclock.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 扫码后绑定智能锁
 */
public class BindInfoActivity extends BaseActivity {
    /**
     * Text typed here goes, URL-encoded, into the query string of the bind request on every tap;
     * nothing checks for empty fields, so empty input is sent as empty values.
     */
    private EditText bind_lock_residential, bind_lock_park, bind_lock_city, bind_lock_location;
    private Button bind_lock_bind;
    /**
     * A new dialog is created in each request's onBefore and shared with onAfter and onDestroy, so
     * this field always points at the latest request's dialog.
     */
    private LoadingDialog dialog;
    private JCApplication jcApplication;
    /**
     * Scanned QR payload; it is sent only in the request body, under the key qrCode.
     */
    private String code;
    /**
     * Lock serial; it is shown as the lock name and appended without encoding to the bind URL
     * path.
     */
    private String sn;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_info);
        // Either extra is null if the launcher did not put it; a null sn then shows as empty text
        // in the name view.
        code = getIntent().getStringExtra("code");
        sn = getIntent().getStringExtra("sn");
        jcApplication = (JCApplication) getApplication();
        // findView must follow setContentView and the sn read, because it looks up the layout's
        // views and displays sn.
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
        // The toolbar's own title is blanked so only the custom bar_title text shows; the up arrow
        // enabled below is handled in onOptionsItemSelected.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("绑定智能锁");

        TextView bind_lock_name = (TextView) findViewById(R.id.bind_lock_name);
        bind_lock_name.setText(sn);
        bind_lock_park = (EditText) findViewById(R.id.bind_lock_park);
        bind_lock_city = (EditText) findViewById(R.id.bind_lock_city);
        bind_lock_residential = (EditText) findViewById(R.id.bind_lock_residential);
        bind_lock_location = (EditText) findViewById(R.id.bind_lock_location);
        bind_lock_bind = (Button) findViewById(R.id.bind_lock_bind);
        bind_lock_bind.setOnClickListener(clickListener);
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String park = bind_lock_park.getText().toString();
            String city = bind_lock_city.getText().toString();
            String resid = bind_lock_residential.getText().toString();
            String loca = bind_lock_location.getText().toString();
            // For example, a park typed as "A B&C" is encoded as "A+B%26C", so the ampersand
            // cannot start a new query parameter.
            String url = UrlConfig.bind + sn + "?name=" + encode(park) + "&city=" + encode(city) + "&residential=" +
                    encode(resid) + "&location=" + encode(loca);
            JSONObject params = new JSONObject();
            try {
                // org.json removes a key whose value is null, so a missing code extra leaves the
                // body as an empty {} object.
                params.put("qrCode", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bindLock(url, params);
        }
    };

    // 对查询参数进行编码,避免用户输入破坏 URL
    private static String encode(String value) {
        try {
            // UTF-8 support is required of every Java platform, so the fallback that returns the
            // raw text is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void bindLock(String url, JSONObject params) {
        OkHttpUtils
                .put()
                .url(url)
                .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                .addHeader("Content-Type", "application/json")
                .requestBody(RequestBody.create(null, params + ""))
                .build()
                .execute(new Callback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        dialog = new LoadingDialog(BindInfoActivity.this, "正在绑定");
                        dialog.show();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialog.dismiss();
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // The raw body string becomes the response object that onResponse
                        // receives.
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Covers connection failures; the dialog is still closed afterwards by
                        // onAfter.
                        Toast.makeText(BindInfoActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        Log.e("jclock", "bind: " + response.toString());
                        String reply = response.toString().trim();
                        if (reply != null) {
                            try {
                                // The reply must be a JSON object with a boolean error field; a
                                // non-JSON body or a missing field throws and leads to the
                                // bind-failed toast below.
                                JSONObject jsonObject = new JSONObject(response.toString());
                                boolean error = jsonObject.getBoolean("error");
                                if (error) {
                                    // When error is true, message must be present; if it is
                                    // absent, getString throws and the generic failure toast shows
                                    // instead.
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(BindInfoActivity.this, message, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(BindInfoActivity.this, "绑定智能锁成功!", Toast.LENGTH_SHORT).show();
                                    //关闭扫描页面和绑定页面
                                    BindScannActivity.instance.finish();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(BindInfoActivity.this, "绑定失败!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(BindInfoActivity.this, "绑定失败!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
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
