/*
 * Stand-in for the AdMarvel SDK's video ad activity.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
