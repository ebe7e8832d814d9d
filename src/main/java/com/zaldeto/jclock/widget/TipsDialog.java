/*
 * Shows a modal message dialog with one line of content and up to two text buttons, all from one
 * inflated layout. The setters only store the text, labels and listeners, and show() pushes them
 * into the views each time it runs. Any change must therefore come before the next show() call.
 * Each button forwards its click to the stored DialogInterface listener, with this dialog and the
 * matching button constant.
 */
package com.zaldeto.jclock.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zaldeto.jclock.R;

public class TipsDialog extends Dialog {
    private String content_s;
    private TextView content;
    private TextView m_line;
    private DialogInterface.OnClickListener positiveButtonClickListener;
    private DialogInterface.OnClickListener negativeButtonClickListener;
    private String positiveButtonText;
    private String negativeButtonText;

    public TipsDialog(Context context) {
        this(context, false);
    }

    /**
     * Inflates the layout once and keeps the content and divider views. The buttons are found in
     * show() through the dialog's content view.
     */
    public TipsDialog(Context context, boolean duiqi) {
        super(context, R.style.myDialoge);
        View v = getLayoutInflater().inflate(R.layout.view_dialog, null);
        content = (TextView) v.findViewById(R.id.content);
        m_line = (TextView) v.findViewById(R.id.m_line);
        setContentView(v);

    }

    @Override
    public void show() {
        // A null or empty message keeps the layout's own text.
        if (!TextUtils.isEmpty(content_s)) {
            content.setText(content_s);
        }

        // The divider is needed only between two buttons, so it appears only when both listeners
        // are non-null.
        if (positiveButtonClickListener != null && negativeButtonClickListener != null) {
            m_line.setVisibility(View.VISIBLE);
        } else {
            m_line.setVisibility(View.GONE);
        }

        // Making the button visible again lets it reappear when a listener is set after an earlier
        // show() hid it.
        if (positiveButtonClickListener != null) {
            TextView positiveButton = (TextView) findViewById(R.id.positiveButton);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveButtonClickListener.onClick(TipsDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        } else {
            findViewById(R.id.positiveButton).setVisibility(View.GONE);
        }

        if (negativeButtonClickListener != null) {
            TextView negativeButton = (TextView) findViewById(R.id.negativeButton);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(TipsDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            findViewById(R.id.negativeButton).setVisibility(View.GONE);
        }

        super.show();
    }

    /**
     * Only stored here; the next show() reads it.
     */
    public void setContent(String content) {
        this.content_s = content;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveButtonText = text;
        positiveButtonClickListener = listener;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeButtonText = text;
        negativeButtonClickListener = listener;
    }

}
