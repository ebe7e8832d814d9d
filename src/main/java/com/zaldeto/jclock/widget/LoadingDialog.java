/*
 * Builds a modal progress dialog: it inflates the loading layout under the dialog theme, puts the
 * given text into its label and ignores outside taps, so only an explicit dismiss closes it.
 */
package com.zaldeto.jclock.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zaldeto.jclock.R;

/**
 * Spinning progress with a short text such as "正在获取", shown around a request. A tap outside
 * does not close it; the request's onAfter does.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String text) {
        super(context, R.style.myDialoge);
        View v = getLayoutInflater().inflate(R.layout.view_loading_dialog, null);
        TextView loading_text = (TextView) v.findViewById(R.id.loading_text);
        loading_text.setText(text);
        setContentView(v);
        setCanceledOnTouchOutside(false);
    }
}
