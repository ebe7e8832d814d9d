/*
 * Lists the phone's contacts and returns the one tapped to the activity that started this one.
 * onCreate creates the row list, findView wires it to a SimpleAdapter, and getContacts then fills
 * it from the contacts provider. A tap puts that row's number into the result and finishes. The
 * toolbar's up arrow acts as back, so it ends without a result.
 */
package com.zaldeto.jclock.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录：列出手机联系人，点击后把号码(去掉空格)以 extra "phone" 返回
 */
public class AddressBooksActivity extends BaseActivity {

    private ListView listView;
    /**
     * Each row is a map with the keys "name" and "phone", which SimpleAdapter binds to the two
     * text views of item_address_books.
     */
    private List<Map<String, String>> list;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_books);
        // Created before findView, which hands this list to the adapter.
        list = new ArrayList<>();
        findView();
        getContacts();
    }

    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("通讯录");

        listView = (ListView) findViewById(R.id.address_books_listview);
        listView.setAdapter(new SimpleAdapter(this, list, R.layout.item_address_books,
                new String[]{"name", "phone"}, new int[]{R.id.item_contact_name, R.id.item_contact_phone}));
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 读取联系人姓名和号码
     */
    private void getContacts() {
        // Each Phone data row holds one number, so a contact with two numbers shows twice. Rows
        // are ordered by display name.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        // query may return null; then no rows are added and the empty toast is shown.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>();
                    // Indexes 0 and 1 follow the projection order: the name, then the number.
                    map.put("name", cursor.getString(0));
                    map.put("phone", cursor.getString(1));
                    list.add(map);
                }
            } finally {
                // The finally block closes the cursor even if reading a row throws.
                cursor.close();
            }
        }
        if (list.isEmpty()) {
            Toast.makeText(this, "没有联系人!", Toast.LENGTH_SHORT).show();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String phone = list.get(position).get("phone");
            Intent intent = new Intent();
            // Only plain spaces are removed, so "1 23 45" is returned as "12345"; a missing number
            // returns an empty string rather than null.
            intent.putExtra("phone", phone == null ? "" : phone.replace(" ", ""));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving this way skips setResult, so the caller receives RESULT_CANCELED and no
            // phone extra.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
