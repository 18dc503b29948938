/*
 * Declares a sink for typed key-value properties. Nested arrays and dictionaries are reached
 * through the PropertySetter returned for a key name.
 */
package com.prilaria.android.baseapp.helpers;

interface PropertySetter {
	public void putFloat(String key, float f);
    public void putString(String key, String string);
    public void putLong(String key, long l);
    public void putInt(String key, int i);
    public void putBoolean(String key, boolean b);

    public PropertySetter arrayStarted(String keyName);
    public PropertySetter getArray(String keyName);
    public PropertySetter dictStarted(String keyName);
    public PropertySetter getDict(String keyName);
}
