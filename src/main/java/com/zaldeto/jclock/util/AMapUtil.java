/*
 * Reads a search keyword from an EditText, returning "" instead of failing when the box or its
 * text is null.
 */
package com.zaldeto.jclock.util;

import android.widget.EditText;

public class AMapUtil {

    /**
     * The trimmed text of the box, or "" when it is empty, as the keyword for a POI search.
     */
    public static String checkEditText(EditText editText) {
        if (editText != null && editText.getText() != null) {
            return editText.getText().toString().trim();
        }
        return "";
    }
}
