/*
 * Gives static read-only access to values in named preference sets. Each getter first refreshes
 * sSbdSettings from SbdActivityHelper, then getPreferences returns the set for the given key from
 * a map of weak references. It asks the settings object again when the entry is missing or has
 * been collected. Any exception during lookup or read is logged, and the caller's default value is
 * returned instead.
 */
package com.prilaria.android.baseapp.helpers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PrilaRiaPlistHelper 
{
    private static final String LOGTAG = "EDH::BaseApplication::PrilaRiaPlistHelper" ;
    
    /**
     * Replaced on every getter call before getPreferences uses it.
     */
    private static SbdSettings sSbdSettings = null ;
    /**
     * Created on first use. Its values are weak, so a cached set can be garbage-collected once
     * nothing else holds it.
     */
    private static Map<String, WeakReference<EHPropertiesList>> sPreferenceMap = null ;
    
    private static Map<String, WeakReference<EHPropertiesList>> getPreferenceMap()
    {
        if( sPreferenceMap == null ) {
            sPreferenceMap = new HashMap<String, WeakReference<EHPropertiesList>>() ;
        }
        return sPreferenceMap ;
    }

    // Cached weakly; reloaded from the settings once collected
    private static EHPropertiesList getPreferences(String prefSetKey)
    {
        Map<String, WeakReference<EHPropertiesList>> prefMap = getPreferenceMap() ;
        WeakReference<EHPropertiesList> prefSetRef = prefMap.get(prefSetKey) ;
        EHPropertiesList modulePrefSet = null ;
        if( prefSetRef != null ) {
            modulePrefSet = prefSetRef.get() ;
        }
        // A cleared reference is removed before a fresh set is fetched and cached. If getPrefSet
        // returns null, the caller's read throws and its catch returns the default.
        if( modulePrefSet == null ) {
            if( prefSetRef != null ) {
                prefMap.remove(prefSetKey) ;
            }
            modulePrefSet = sSbdSettings.getPrefSet(prefSetKey) ;
            prefSetRef = new WeakReference<EHPropertiesList>(modulePrefSet) ;
            prefMap.put(prefSetKey, prefSetRef) ;
        }
        return modulePrefSet ;
    }
    
    /**
     * Returns the stored string, or valueIfNotExists when the key is absent or any step fails.
     */
    public static String getString(String prefSetKey, String key, String valueIfNotExists) 
    {
        try {
            sSbdSettings = SbdActivityHelper.getSbdSettings() ;
            EHPropertiesList modulePrefSet = getPreferences(prefSetKey) ;
            valueIfNotExists = modulePrefSet.getString(key, valueIfNotExists) ;
        }
        catch(java.lang.Exception ex) {
            Log.e(LOGTAG, "getString failed", ex) ;
        }
        return valueIfNotExists ;
    }

    /**
     * Same flow as getString, for an int value. The default is returned on absence or failure.
     */
    public static int getInt(String prefSetKey, String key, int valueIfNotExists) 
    {
        try {
            sSbdSettings = SbdActivityHelper.getSbdSettings() ;
            EHPropertiesList modulePrefSet = getPreferences(prefSetKey) ;
            valueIfNotExists = modulePrefSet.getInt(key, valueIfNotExists) ;
        }
        catch(java.lang.Exception ex) {
            Log.e(LOGTAG, "getString failed", ex) ;
        }
        return valueIfNotExists ;
    }
    
    /**
     * Same flow as getString, for a boolean value.
     */
    public static boolean getBoolean(String prefSetKey, String key, boolean valueIfNotExists) 
    {
        try {
            sSbdSettings = SbdActivityHelper.getSbdSettings() ;
            EHPropertiesList modulePrefSet = getPreferences(prefSetKey) ;
            valueIfNotExists = modulePrefSet.getBoolean(key, valueIfNotExists) ;
        }
        catch(java.lang.Exception ex) {
            Log.e(LOGTAG, "getString failed", ex) ;
        }
        return valueIfNotExists ;
    }
    
    /**
     * Colors are stored as ints, so this reads the same key through getInt.
     */
    public static int getColor(String prefSetKey, String key, int valueIfNotExists) 
    {
        return getInt(prefSetKey, key, valueIfNotExists) ;
    }
}
