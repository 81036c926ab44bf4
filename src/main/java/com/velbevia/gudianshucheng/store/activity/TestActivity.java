/*
 * Declares an activity with no behaviour of its own beyond Activity.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;

public class TestActivity extends Activity {
}
