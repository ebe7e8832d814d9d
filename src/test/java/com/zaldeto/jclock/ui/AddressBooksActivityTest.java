/*
 * Follows a phone number from the device contacts into the grant form. Contacts answers every
 * contacts query with two fixed rows. AuthorizeActivity's address-book button must start
 * AddressBooksActivity for a result, and that list must show both rows. Tapping the first row
 * finishes with RESULT_OK and the number, spaces removed, in the phone extra. The result is then
 * fed back to AuthorizeActivity, whose phone field must show it.
 */
package com.zaldeto.jclock.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressBooksActivityTest extends JCTestCase {

    /** The phone's contacts: two numbers, one written with spaces. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection, and addRow needs exactly as many
            // values as columns. So the screen must ask for exactly two columns, name first and
            // number second, or addRow throws. The uri, selection and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"张三", "137 0013 7000"});
            cursor.addRow(new Object[]{"李四", "13600136000"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactFillsTheGrantPhone() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // READ_CONTACTS is granted up front, so the test covers the listing path rather than a
        // permission request.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
        authorize.findViewById(R.id.address_books).performClick();
        ShadowActivity.IntentForResult request = shadowOf(authorize).getNextStartedActivityForResult();
        assertEquals(AddressBooksActivity.class.getName(), request.intent.getComponent().getClassName());

        AddressBooksActivity books = Robolectric.buildActivity(AddressBooksActivity.class, request.intent).setup().get();
        ListView list = (ListView) books.findViewById(R.id.address_books_listview);
        // Both rows must already be laid out after setup, so the contacts are read while the
        // screen is created.
        assertEquals(2, list.getChildCount());
        assertEquals("张三", ((TextView) list.getChildAt(0).findViewById(R.id.item_contact_name)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(books.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(books).getResultCode());
        // The picked row holds 137 0013 7000 and the extra must be 13700137000, so the screen
        // strips the spaces before returning the number.
        assertEquals("13700137000", shadowOf(books).getResultIntent().getStringExtra("phone"));

        // Delivers the finished screen's code and intent to AuthorizeActivity's onActivityResult
        // with the original request, as the system would.
        shadowOf(authorize).receiveResult(request.intent, shadowOf(books).getResultCode(), shadowOf(books).getResultIntent());
        assertEquals("13700137000", ((EditText) authorize.findViewById(R.id.authorize_content_phone)).getText().toString());
    }
}
