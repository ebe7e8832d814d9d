/*
 * Follows the message flow from the main screen's drawer. The drawer item must start NewsActivity,
 * whose list loads two messages from the backend. Tapping a row opens NewsDetailsActivity with the
 * message passed in the "news" extra, and the details screen shows its body and date. The second
 * test holds the BackendServer class monitor so the request stays unanswered, which keeps the
 * loading dialog up while the activity is torn down, and checks that the dialog closes with it.
 */
package com.zaldeto.jclock.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.MessageEntity;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsActivityTest extends JCTestCase {

    @Test
    public void messagesListedAndTapShowsSummaryAndDate() throws Exception {
        loginAs("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Intents started during MainActivity setup are cleared, so the next started activity can
        // only come from the drawer click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.nav_message_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());

        // Building from the captured intent starts NewsActivity exactly as the drawer launched it.
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        final ListView listView = (ListView) activity.findViewById(R.id.new_listview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The child count counts laid-out rows, so two means both messages were rendered,
                // not just received.
                return listView.getChildCount() == 2;
            }
        });
        View row = listView.getChildAt(0);
        assertEquals("安全提示", ((TextView) row.findViewById(R.id.news_item_title)).getText().toString());
        String date = ((TextView) row.findViewById(R.id.news_item_time)).getText().toString();
        // The row shows only the date part: a four-digit year, then a two-digit month and a
        // two-digit day, separated by hyphens.
        assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2}"));

        shadowOf(listView).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), intent.getComponent().getClassName());
        MessageEntity.DataEntity news = (MessageEntity.DataEntity) intent.getSerializableExtra("news");
        // updatedAt is a timestamp whose date part is what the row showed, followed by "T" and the
        // time.
        assertTrue(news.getUpdatedAt().startsWith(date + "T"));

        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        // The details text puts eight spaces in front of the message body.
        assertEquals("        请勿在车位锁升降过程中停车或站立在锁臂上方,以免发生危险。",
                ((TextView) details.findViewById(R.id.news_datails_context)).getText().toString());
        // The details screen repeats the same date string the row showed.
        assertEquals(date, ((TextView) details.findViewById(R.id.news_datails_time)).getText().toString());
    }

    @Test
    public void leavingWhileLoadingClosesTheDialog() {
        loginAs("13800138000");
        // the backend answers only when the test lets go of it
        synchronized (BackendServer.class) {
            // Everything that must see the request still pending, including the teardown, runs
            // inside this block.
            ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class).setup();
            // The latest dialog is the loading one shown during setup, with the fetching text.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertEquals("正在获取", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
            assertTrue(loading.isShowing());
            // The activity is taken all the way to destroy; the dialog must already be dismissed
            // before the monitor is released and any reply can arrive.
            controller.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
    }
}
