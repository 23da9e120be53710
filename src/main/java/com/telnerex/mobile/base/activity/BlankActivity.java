/*
 * An Activity subclass that adds no behavior of its own.
 */
package com.telnerex.mobile.base.activity;

import android.app.Activity;

public class BlankActivity extends Activity {

}
