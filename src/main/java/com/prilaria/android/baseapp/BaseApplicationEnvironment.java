/*
 * Names the build environments the application can run under; toString returns each constant's own
 * name, and Debug is also the default branch.
 */
package com.prilaria.android.baseapp;

public enum BaseApplicationEnvironment {
	BuildServerDistribution, Debug, Distribution, Release;

	@Override
	public String toString() {
		switch (this) {
		case BuildServerDistribution:
			return "BuildServerDistribution";

		case Distribution:
			return "Distribution";

		case Release:
			return "Release";

		case Debug:
		default:
			return "Debug";
		}
	}
}
