/*
 * Chooses by device API level how to override an activity transition: DONUT and earlier do
 * nothing, and later releases call Activity.overridePendingTransition. getInstance returns a
 * lazily created singleton of the chosen subclass.
 */
package com.prilaria.android.baseapp.helpers;

import android.app.Activity;
import android.os.Build;

public abstract class MultiversionAndroid {

	public abstract void activityOverridePendingTransition(Activity a, int resIn, int resOut);

	public static MultiversionAndroid getInstance() {
        // Parses the SDK string on every call. Level 4 (DONUT) and below get the no-op, and level
        // 5 and up get the real call.
        return (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.DONUT) ?
            MultiversionAndroid4.Holder.sInstance : MultiversionAndroid8.Holder.sInstance;
    }
	
	private static class MultiversionAndroid4 extends MultiversionAndroid {

		@Override
		public void activityOverridePendingTransition(Activity a, int resIn, int resOut) {
			// do nothing!
		}
		    
		/**
		 * Only the Holder that is actually touched gets initialized, so only the chosen singleton
		 * is ever created.
		 */
		private static class Holder {
            private static final MultiversionAndroid4 sInstance = new MultiversionAndroid4();
        }
	}
	
	private static class MultiversionAndroid8 extends MultiversionAndroid {
		@Override
		public void activityOverridePendingTransition(Activity a, int resIn, int resOut) {
			a.overridePendingTransition(resIn, resOut);
		}

		private static class Holder {
			private static final MultiversionAndroid8 sInstance = new MultiversionAndroid8();
		}
	}
}
