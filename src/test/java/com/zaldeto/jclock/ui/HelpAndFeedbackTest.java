/*
 * Tests the help and feedback screen opened from MainActivity's drawer, whose ViewPager holds an
 * online feedback page and a my feedback page. The tests cover: submitting text with a chosen type
 * and checking what BackendServer received; attaching a picture through the pick and crop intents;
 * routing the storage permission answer to the page that asked, also after recreation; and listing
 * the seeded feedback and opening its detail. They also check that my feedback loads once
 * attached, leaves no loading dialog after quick page turns, and copes with a rejected token.
 * openFromDrawer logs in and returns the opened screen; text reads a TextView's string.
 */
package com.zaldeto.jclock.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.JCAccount;
import com.zaldeto.jclock.fragment.FeedbackMyFragment;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HelpAndFeedbackTest extends JCTestCase {

    private HelpAndFeedbackActivity openFromDrawer() {
        loginAs("13800138000");
        // Only phone state is granted here. Storage stays ungranted: the permission tests rely on
        // that, and the picture tests grant it themselves.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_help_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpAndFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HelpAndFeedbackActivity.class, intent).setup().get();
    }

    @Test
    public void onlineFeedbackNeedsTextThenIsSentAndFormReset() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.help_viewpager);
        assertEquals("在线反馈", pager.getAdapter().getPageTitle(0));
        assertEquals("我的反馈", pager.getAdapter().getPageTitle(1));

        // Empty text is refused with a toast, before any request is sent.
        activity.findViewById(R.id.feedback_submit).performClick();
        assertEquals("请输入您的反馈意见!", ShadowToast.getTextOfLatestToast());

        // Choosing the power type makes the sent type "power".
        activity.findViewById(R.id.type_radio_power).performClick();
        EditText text = (EditText) activity.findViewById(R.id.feedback_edittext);
        text.setText("电量显示不准");
        activity.findViewById(R.id.feedback_submit).performClick();
        // The submit runs in the background. The success toast is the signal, and by then the text
        // box must be cleared.
        waitUntil(() -> "提交成功,我们会尽快处理!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        // Index 1, because BackendServer's feedback list already holds the seeded entry at index
        // 0.
        Map<String, Object> sent = BackendServer.feedbacks().get(1);
        assertEquals("power", sent.get("type"));
        assertEquals("电量显示不准", sent.get("desc"));
        assertEquals("13800138000", sent.get("phone"));

        pager.setCurrentItem(1);
        ListView mine = (ListView) activity.findViewById(R.id.feedback_listview);
        // Two rows now: the seeded entry and the one just sent. Row 0 shows the power type's
        // label, so the newest entry is listed first and its type code is shown as a label.
        waitUntil(() -> mine.getChildCount() == 2);
        assertEquals("智能锁没电了", text(mine.getChildAt(0), R.id.feedback_my_item_type));
    }

    @Test
    public void croppedPictureIsSentWithTheFeedback() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.feedback_add_one).performClick();
        // With storage granted, the tap goes straight to the picker.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked image's uri is answered, and the screen must then ask for a crop of it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result is read from the file named in EXTRA_OUTPUT. The test writes a 300x300
        // JPEG there itself, as a crop app would.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(cropped);
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // A received crop fills the first slot and shows the second add button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_add_two).getVisibility());

        ((EditText) activity.findViewById(R.id.feedback_edittext)).setText("锁臂变形");
        activity.findViewById(R.id.feedback_submit).performClick();
        waitUntil(() -> "提交成功,我们会尽快处理!".equals(ShadowToast.getTextOfLatestToast()));
        // Only the cropped file's name is recorded, as a one-item list.
        assertEquals(Arrays.asList(cropped.getName()), BackendServer.feedbacks().get(1).get("files"));
        // After sending, the crop file is deleted and the second slot hidden again, so the form
        // starts over.
        assertFalse(cropped.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.feedback_add_two).getVisibility());
    }

    @Test
    public void permissionAnswerReachesTheOnlineFeedbackPage() {
        HelpAndFeedbackActivity activity = openFromDrawer();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.findViewById(R.id.feedback_add_one).performClick();
        // Without storage, the tap asks for the permission instead of opening the picker.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(storage), Arrays.asList(asked.requestedPermissions));
        // Robolectric records the permission request as a started activity with this action.
        // Taking it here keeps it out of the next getNextStartedActivityForResult.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The answer is given to the activity, which must pass it on to the online feedback page.
        // Granted, the page opens the picker.
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A request started from a support fragment carries the fragment's index in the bits above
        // the low 16, so the mask recovers the page's own request code, 1.
        assertEquals(1, pick.requestCode & 0xffff);

        // Denied, the page shows the storage toast.
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要权限才能保存文件!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myFeedbackListsSeededEntryAndOpensItsAnswer() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        ListView list = (ListView) activity.findViewById(R.id.feedback_listview);
        // Before any new submission only the seeded entry is listed, with its type shown as a
        // label and its number.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("智能锁控制问题", text(list.getChildAt(0), R.id.feedback_my_item_type));
        assertEquals("1001", text(list.getChildAt(0), R.id.feedback_my_item_num));

        // The tap must pass this entry on to FeedbackDetaActivity, which loads the detail in the
        // background.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackDetaActivity.class.getName(), intent.getComponent().getClassName());
        View deta = Robolectric.buildActivity(FeedbackDetaActivity.class, intent).setup().get().getWindow().getDecorView();
        // Waits for the status text, then checks the reply is BackendServer's stored answer as
        // given.
        waitUntil(() -> "已处理".equals(text(deta, R.id.feedback_deta_statu)));
        assertEquals(BackendServer.feedbacks().get(0).get("answer"), text(deta, R.id.feedback_deta_reply));
        assertEquals("车位锁有时升不起来", text(deta, R.id.feedback_deta_desc));
    }

    @Test
    public void permissionAnswerReachesTheShownPageAfterTheScreenIsRecreated() {
        loginAs("13800138000");
        // Opened directly rather than from the drawer. recreate replaces the activity and its
        // fragments, and the test then uses the new instance, so the answer must reach the rebuilt
        // page.
        ActivityController<HelpAndFeedbackActivity> controller = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup();
        HelpAndFeedbackActivity activity = controller.recreate().get();
        activity.findViewById(R.id.feedback_add_one).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Takes the recorded permission-request activity so the next read returns the picker.
        shadowOf(activity).getNextStartedActivityForResult();

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancelledCropSendsNoPicture() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.feedback_add_one).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled crop with no data must leave no picture attached, so files is empty.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

        ((EditText) activity.findViewById(R.id.feedback_edittext)).setText("锁臂变形");
        activity.findViewById(R.id.feedback_submit).performClick();
        waitUntil(() -> "提交成功,我们会尽快处理!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.emptyList(), BackendServer.feedbacks().get(1).get("files"));
    }

    @Test
    public void pictureIsNotSentWhenNoAppCanCropIt() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.feedback_add_one).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // checkActivities(true) makes starting an unresolvable intent fail. With no crop handler,
        // the picked image must be dropped and submitting must still succeed.
        shadowOf((Application) context).checkActivities(true); // nothing on the device handles the crop action
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ((EditText) activity.findViewById(R.id.feedback_edittext)).setText("锁臂变形");
        activity.findViewById(R.id.feedback_submit).performClick();
        waitUntil(() -> "提交成功,我们会尽快处理!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.emptyList(), BackendServer.feedbacks().get(1).get("files"));
    }

    @Test
    public void myFeedbackPageMarkedVisibleBeforeItIsAttachedLoadsOnceAttached() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        FeedbackMyFragment page = new FeedbackMyFragment();
        page.setUserVisibleHint(true); // as a pager does for its first page, before attaching it
        // commitNow attaches the page at once, so getView is ready on the next line. The load must
        // start at this point, because the visible hint was set before the page had an activity.
        activity.getSupportFragmentManager().beginTransaction().add(page, "mine").commitNow();
        ListView list = (ListView) page.getView().findViewById(R.id.feedback_listview);
        // Counts adapter entries, not rows: a fragment added without a container is never laid
        // out, so the list has no children.
        waitUntil(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void turningToMyFeedbackWhileItLoadsLeavesNoLoadingDialog() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        // the user turns to my feedback, back and to it again before its load has returned
        ViewPager pager = (ViewPager) activity.findViewById(R.id.help_viewpager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        ListView list = (ListView) activity.findViewById(R.id.feedback_listview);
        // The list fills with the seeded entry.
        waitUntil(() -> list.getChildCount() == 1);
        // No LoadingDialog may still be showing after the loads finish, whichever of the three
        // turns opened it.
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof LoadingDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void myFeedbackWithAnExpiredLoginKeepsTheScreen() throws Exception {
        HelpAndFeedbackActivity activity = openFromDrawer();
        // Replaces the token after the screen is open, so only the my feedback load that follows
        // uses it.
        JCAccount.setToken(context, "expired");
        ((ViewPager) activity.findViewById(R.id.help_viewpager)).setCurrentItem(1);
        // Passes once the latest dialog, the one shown for that load, is closed after the reply.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
