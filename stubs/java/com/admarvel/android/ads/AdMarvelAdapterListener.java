/*
 * Stand-in for the AdMarvel SDK's banner adapter listener; the project only passes it on.
 */
package com.admarvel.android.ads;

public interface AdMarvelAdapterListener {
}
