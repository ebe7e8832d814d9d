/*
 * Tests choosing a car park as a lock's location. SearchActivity is opened with a search word, a
 * city and a lock entity, lists the matching parks in that city, and a tap asks the backend to
 * update the lock. The owner's tap must save the city and the full address, finish with RESULT_OK
 * and hand the address back to the caller. A user whose grant has ended gets the server's refusal,
 * and the lock keeps its old location. openAndTap builds the intent, checks the listed titles in
 * order and taps one row.
 */
package com.zaldeto.jclock.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends JCTestCase {

    @Test
    public void searchListsMatchesInCityAndTapSavesLocation() throws Exception {
        loginAs("13800138000");
        SearchActivity activity = openAndTap(1);
        // Finishing is the sign the update went through; the toast and backend values are checked
        // only after it.
        waitUntil(activity::isFinishing);
        assertEquals("修改智能锁位置成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("深圳市", BackendServer.lock("JC01A1B2C3D4E5F6").get("city"));
        // The saved location is the full address with city and district, while the list row shows
        // only the park's title.
        assertEquals("深圳市福田区市民中心地下停车场", BackendServer.lock("JC01A1B2C3D4E5F6").get("location"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the same full address under "address" for the screen that
        // opened the search.
        assertEquals("深圳市福田区市民中心地下停车场", shadowOf(activity).getResultIntent().getStringExtra("address"));
    }

    @Test
    public void tapRefusedByServerShowsItsMessageAndStays() throws Exception {
        loginAs("13700137000"); // grant on the lock already ended
        // This account's grant on the lock has ended, so the tap on row 0 is refused.
        SearchActivity activity = openAndTap(0);
        // Waits for any toast, then checks the exact text, so a wrong message fails as a mismatch
        // rather than a timeout.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您没有该车位锁的权限", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The location still holds the seeded value, so the refused tap changed nothing on the
        // server.
        assertEquals("地下停车场B区12号", BackendServer.lock("JC01A1B2C3D4E5F6").get("location"));
    }

    /** Opens the screen for the seeded lock, checks the Shenzhen car parks are listed, taps row. */
    private SearchActivity openAndTap(int row) throws Exception {
        // Only id 1, IMEI, name and residential are set on the entity; the city comes from the
        // intent extra instead.
        ParkEntity.DataEntity lock = new ParkEntity.DataEntity();
        lock.set_id(1);
        lock.setImei("JC01A1B2C3D4E5F6");
        lock.setName("1号车位");
        lock.setResidential("阳光花园");
        // "address" is the search word, "city" limits results to that city, and "entity" is the
        // lock whose location is updated.
        Intent intent = new Intent().putExtra("address", "停车场").putExtra("city", "深圳市").putExtra("entity", lock);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.search_listView);
        waitUntil(() -> listView.getAdapter().getCount() > 0);
        ListAdapter adapter = listView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built straight from the adapter, because the ListView may not have laid
            // them all out; a null convertView makes each row a fresh view.
            View item = adapter.getView(i, null, listView);
            titles.add(((TextView) item.findViewById(R.id.search_item_title)).getText().toString());
        }
        // Titles must come in exactly this order, because the tests tap by position: row 1 is the
        // second title, whose full address the first test expects.
        assertEquals("[科技园停车场, 市民中心地下停车场, 宝安中心区停车场]", titles.toString());
        // A null view is passed, with the row used as both position and id.
        listView.performItemClick(null, row, row);
        return activity;
    }
}
