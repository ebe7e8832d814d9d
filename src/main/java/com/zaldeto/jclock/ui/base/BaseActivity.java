package com.zaldeto.jclock.ui.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens with a toolbar (AppCompat, so setSupportActionBar works).
 */
public class BaseActivity extends AppCompatActivity {
}
