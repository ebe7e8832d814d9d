/*
 * Shows a modal progress dialog with a title, a progress bar and up to two text buttons, all from
 * one inflated layout. The title, label and listener setters only store values, and show() applies
 * them to the views just before displaying, so they take effect only if called before show().
 * setProgress is the exception: it writes straight to the bar, so it can update an open dialog.
 * Each button passes its click to the stored DialogInterface listener, with this dialog and the
 * matching button constant.
 */
package com.zaldeto.jclock.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldeto.jclock.R;

public class TipsBarDialog extends Dialog {
    private String content_s;
    private TextView title;
    private ProgressBar progressBar;
    private TextView m_line;
    private DialogInterface.OnClickListener positiveButtonClickListener;
    private DialogInterface.OnClickListener negativeButtonClickListener;
    private String positiveButtonText;
    private String negativeButtonText;

    public TipsBarDialog(Context context) {
        this(context, false);
    }

    /**
     * Inflates the layout once and keeps the title, divider and bar views. The button views are
     * looked up later in show() through the dialog's content view.
     */
    public TipsBarDialog(Context context, boolean duiqi) {
        super(context, R.style.myDialoge);
        View v = getLayoutInflater().inflate(R.layout.view_bar_dialog, null);
        title = (TextView) v.findViewById(R.id.title);
        m_line = (TextView) v.findViewById(R.id.m_line);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        setContentView(v);

    }

    @Override
    public void show() {
        // A null or empty title leaves the text that the layout already holds.
        if (!TextUtils.isEmpty(content_s)) {
            title.setText(content_s);
        }

        // The divider separates two buttons, so it shows only when both listeners are set.
        if (positiveButtonClickListener != null && negativeButtonClickListener != null) {
            m_line.setVisibility(View.VISIBLE);
        } else {
            m_line.setVisibility(View.GONE);
        }

        // A null listener hides the button, and its label is applied only when a listener exists.
        if (positiveButtonClickListener != null) {
            TextView positiveButton = (TextView) findViewById(R.id.positiveButton);
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveButtonClickListener.onClick(TipsBarDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        } else {
            findViewById(R.id.positiveButton).setVisibility(View.GONE);
        }

        if (negativeButtonClickListener != null) {
            TextView negativeButton = (TextView) findViewById(R.id.negativeButton);
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(TipsBarDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            findViewById(R.id.negativeButton).setVisibility(View.GONE);
        }

        super.show();
    }

    public void setTitle(String content) {
        this.content_s = content;
    }

    /**
     * Writes directly to the ProgressBar, so the usable range is whatever maximum the layout gives
     * the bar.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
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
