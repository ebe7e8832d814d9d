package com.zaldeto.jclock.ui.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens made of support fragments (getSupportFragmentManager).
 */
public class FragmentBaseActivity extends AppCompatActivity {
}
