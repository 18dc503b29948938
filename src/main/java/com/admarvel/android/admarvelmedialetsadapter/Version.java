/*
 * Holds this package's adapter version string as a package-visible static field.
 */
package com.admarvel.android.admarvelmedialetsadapter;

/*package */class Version {
	static String ADAPTER_VERSION = "2.3.3"; 
	
}
