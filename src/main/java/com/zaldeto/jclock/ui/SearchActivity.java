/*
 * Lets the user pick a new location for a device through an AMap POI search, then saves it to the
 * server. The intent supplies an address that pre-fills the search box, a city that limits the
 * search, and the device entity. doSearchQuery runs on every resume, on the search icon, and on
 * the keyboard search or Enter key. Each run builds a 10-result first-page query, and
 * onPoiSearched only accepts results for the latest one. Tapping a result PUTs the device's name
 * and residential with the POI's city and composed address to setDevicesInfo plus the device id.
 * On success, the activity returns that address as RESULT_OK and finishes. The search and save
 * paths share one dialog field.
 */
package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.adapter.SearchListAdapter;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.zaldeto.jclock.util.AMapUtil;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener {

    private AutoCompleteTextView location_search_ed;
    private ImageView location_search_icon;
    private ImageView search_delete_icon;
    private ListView listView;
    private SearchListAdapter adapter;
    private List<PoiItem> list;
    /**
     * Holds the latest query so onPoiSearched can drop results that belong to earlier searches.
     */
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private String keyWord = "";
    /**
     * Starts as the intent's address for the search box. A tapped result overwrites it with the
     * composed POI address, which is what the save handler returns to the caller.
     */
    private String address;
    private String city;
    /**
     * When this is null, tapping a result does nothing, since the request body and URL both need
     * it.
     */
    private ParkEntity.DataEntity _lockEntity;
    private LoadingDialog dialog;
    private JCApplication jcApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        address = getIntent().getStringExtra("address");
        city = getIntent().getStringExtra("city");
        _lockEntity = (ParkEntity.DataEntity) getIntent().getSerializableExtra("entity");
        jcApplication = (JCApplication) getApplication();
        list = new ArrayList<>();
        findView();
    }

    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("智能锁位置");
        location_search_icon = (ImageView) findViewById(R.id.location_search_icon);
        location_search_ed = (AutoCompleteTextView) findViewById(R.id.location_search_ed);
        search_delete_icon = (ImageView) findViewById(R.id.search_delete_icon);
        location_search_icon.setOnClickListener(clickListener);
        search_delete_icon.setOnClickListener(clickListener);
        location_search_ed.setText(address);
        location_search_ed.setOnEditorActionListener(editorActionListener);
        listView = (ListView) findViewById(R.id.search_listView);
        adapter = new SearchListAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
            // Runs for the keyboard's search action or a hardware Enter key. keyEvent is null for
            // plain IME actions, hence the check. Returning true consumes the event.
            if (actionID == EditorInfo.IME_ACTION_SEARCH ||
                    (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                doSearchQuery();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first start, so the pre-filled address is searched right away.
        doSearchQuery();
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

    protected void doSearchQuery() {
        // The dialog field is overwritten on every call, so a dialog still showing is closed
        // first. The callback dismisses whichever dialog the field holds at that moment.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new LoadingDialog(this, "正在搜索");
        dialog.show();
        // The keyword is read fresh from the edit box on each call, so the icon, the keyboard
        // action and resume all search its current text.
        keyWord = AMapUtil.checkEditText(location_search_ed);
        // The empty second argument leaves the POI type open. setCityLimit below confines results
        // to the intent's city.
        query = new PoiSearch.Query(keyWord, "", city);
        query.setPageSize(10);
        // Page 0 with size 10 asks for only the first ten matches; no code requests later pages.
        query.setPageNum(0);
        query.setCityLimit(true);
        // A new PoiSearch per call, with this activity as listener, so each search reports back to
        // onPoiSearched.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // Dismissed before any checks, so the search dialog closes whatever the result code.
        dialog.dismiss();
        // Only code 1000 goes on to result handling; any other code is only logged, and the list
        // stays as it was.
        if (rCode == 1000) {
            if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
                // Query equality filters out results from a search that a newer doSearchQuery call
                // has already replaced.
                if (poiResult.getQuery().equals(query)) {// 是否是同一条
                    List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    List<SuggestionCity> suggestionCities = poiResult
                            .getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息

                    // When there are no POIs but suggestion cities exist, neither branch runs, so
                    // no toast is shown and the previous list stays.
                    if (poiItems != null && poiItems.size() > 0) {
                        list = poiItems;
                        adapter.setList(list);
                        adapter.notifyDataSetInvalidated();
                    } else if (suggestionCities == null
                            || suggestionCities.size() <= 0) {
                        Toast.makeText(this, "没有搜索到相关数据!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(this, "没有搜索到相关数据!",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("jclock", "" + rCode);
        }

    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Indexes the list field, which onPoiSearched keeps equal to the adapter's data.
            PoiItem poiItem = list.get(position);
            if (_lockEntity != null && poiItem != null) {
                // City, district and title are joined with no separator: city "A", district "B"
                // and title "C" give "ABC".
                address = poiItem.getCityName() + poiItem.getAdName() + poiItem.getTitle();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name",_lockEntity.getName());
                    jsonObject.put("city",poiItem.getCityName());
                    jsonObject.put("residential",_lockEntity.getResidential());
                    jsonObject.put("location", address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setLockInfo(jsonObject);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.location_search_icon) {
                doSearchQuery();
            } else if (v.getId() == R.id.search_delete_icon) {
                // Clearing the text neither searches nor empties the result list.
                location_search_ed.setText("");
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setLockInfo(JSONObject jsonObject) {
        // The device id is appended straight onto the base URL as the last path segment.
        String url = UrlConfig.setDevicesInfo+_lockEntity.get_id();
        OkHttpUtils.put()
                .url(url)
                .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                .addHeader("Content-Type", "application/json")
                .requestBody(RequestBody.create(null, jsonObject + ""))
                .build().execute(new Callback<Object>() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // Replaces the shared dialog field. The search dialog was already dismissed in
                // onPoiSearched before any result could be tapped.
                dialog = new LoadingDialog(SearchActivity.this,"正在保存");
                dialog.show();
            }
            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                dialog.dismiss();
            }
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                String json = response.body().string();
                Log.e("jclock",json);
                return json;
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(SearchActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Object response, int id) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // A reply without a boolean "error" field throws JSONException. The catch only
                    // prints it, so the screen stays open with no message.
                    boolean isError = jsonObject.getBoolean("error");
                    if (isError) {
                        String msg = jsonObject.getString("message");
                        Toast.makeText(SearchActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SearchActivity.this, "修改智能锁位置成功!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        // The caller receives the composed POI address under "address", the same
                        // key it passed in.
                        intent.putExtra("address",address);
                        SearchActivity.this.setResult(RESULT_OK,intent);
                        SearchActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
