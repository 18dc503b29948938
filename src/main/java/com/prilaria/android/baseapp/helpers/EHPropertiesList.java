/*
 * Maps a tree of keyed values onto one flat SharedPreferences file. A root list opens the file by
 * name, and nested lists and ArrayHelper arrays share that file. Each one encodes its place in the
 * tree in its keys: dicts use bracketed name prefixes, and arrays use index, count and type keys.
 * Writes from any level go through a single editor held by the root, which creates it when first
 * needed and commits it in commitEditing, so one beginEditing/commitEditing pair batches many puts
 * into one commit. dictStarted, arrayStarted and their Finished calls keep a stack of open
 * containers, so a streaming producer can send each put to the innermost open one.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class EHPropertiesList implements PropertySetter
{
    private static final String LOGTAG = "EDH::BaseApplication::EHPropertiesList" ;

    /**
     * The root opens this, and nested lists copy the root's reference, so every level reads and
     * writes the same file.
     */
    private SharedPreferences mSharedPreferences = null ;
    private String mName = null ;
    /**
     * Open containers with the innermost on top. mStackCount mirrors its size and guards each pop.
     */
    private Stack<PropertySetter> mStack = new Stack<PropertySetter>() ;
    private int mStackCount = 0 ;
    /**
     * The innermost open container. While it is null, puts go straight to this list's own prefixed
     * keys.
     */
    private PropertySetter mCurrentPropertiesList = null ;
    /**
     * Set by beginEditing and cleared by commitEditing. For a nested list, isEditing reads the
     * root's flag instead of this one.
     */
    private boolean mEditing = false ;
    private Context mContext = null ;
    /**
     * Zero marks the root, whose keys are used unchanged. Any other level makes getKey add the
     * name prefix.
     */
    private int mLevel = 0 ;
    private EHPropertiesList mParentEHProperties = null ;
    /**
     * Only the root ever holds an editor, because getEditor creates it there. It is dropped after
     * each commit, so the next write opens a fresh one.
     */
    private SharedPreferences.Editor mCurrentEditor = null ;
    
    /**
     * A null or empty name only logs a warning; the file is still opened under that name, in
     * private mode.
     */
    public EHPropertiesList(Context context, String name) 
    {
        this.mContext = context ;
        if( name == null || name.length() == 0 ) {
            Log.w(LOGTAG, "EHPropertiesList constractor. Supplied name is empty") ;
        }
        Log.v(LOGTAG, "Create shared preference: name="+name) ;
        this.mName = name ;
        this.mSharedPreferences = mContext.getSharedPreferences(this.mName, Context.MODE_PRIVATE) ;
    }
    
    /**
     * Nested lists get no Context and must have a non-null parent, whose file and edit state they
     * use. The caller picks the level, and a level of 0 would turn off key prefixing.
     */
    public EHPropertiesList(EHPropertiesList parentProperties, String name, int level) 
    {
        this.mName = name ;
        this.mParentEHProperties = parentProperties ;
        this.mSharedPreferences = this.mParentEHProperties.mSharedPreferences ;
        this.mLevel = level ;
    }

    public static EHPropertiesList getPropertiesList(Context context, String name) 
    {
        return new EHPropertiesList(context, name) ;
    }
    public static EHPropertiesList getPropertiesList(EHPropertiesList parentProperties, String name, int level) 
    {
        return new EHPropertiesList(parentProperties, name, level) ;
    }    
    
    // Nested lists prefix their keys with the list name
    private String getKey(String key)
    {
        String newKey = key ;
        if( this.mLevel != 0 ) {
            // For a child made by the root's getDict("a") (name "a", level 1), key "b" becomes
            // "[a]b". That child's getDict("b") makes a grandchild named "[a]b", whose key "c"
            // becomes "[[a]b]c".
            newKey = String.format("[%s]%s", this.mName, key) ;
        }    
        return newKey ;
    }
    
    /**
     * Reads go to the file, not to the editor, so values staged in an open edit are not visible
     * until the root commits.
     */
    public float getFloat(String key, float defValue)
    {
        key = getKey(key) ;
        return this.mSharedPreferences.getFloat(key, defValue) ;
    }
    
    public int getInt(String key, int defValue)
    {
        key = getKey(key) ;
        return this.mSharedPreferences.getInt(key, defValue) ;
    }
    
    public boolean getBoolean(String key, boolean defValue)
    {
        key = getKey(key) ;
        return this.mSharedPreferences.getBoolean(key, defValue) ;
    }
    
    public long getLong(String key, long defValue)
    {
        key = getKey(key) ;
        return this.mSharedPreferences.getLong(key, defValue) ;
    }
    
    /**
     * appEditing is true when the root already has an edit open; the value is then only staged,
     * and the outer commitEditing saves it. Otherwise this call opens and commits its own edit, so
     * a single put is written at once.
     */
    @Override
    public void putString(String key, String value)
    {
        String actualKey = getKey(key) ;
        Log.v(LOGTAG, "putString: name="+this.mName+"  key="+actualKey + "  value="+value) ;
        boolean appEditing = this.isEditing() ;
        if( ! appEditing ) {
            this.beginEditing() ;
        }
        // While a container is open, the raw key is passed on, so that container adds its own
        // prefix or, for an array, uses its next index.
        if( this.mCurrentPropertiesList != null ) {
            this.mCurrentPropertiesList.putString(key, value) ;
        }
        else{
            SharedPreferences.Editor editor = this.getEditor() ;
            editor.putString(actualKey, value) ;
        }
        if( ! appEditing ) {
            commitEditing() ;
        }
    }
    
    /**
     * Same flow as putString, for an int value.
     */
    @Override
    public void putInt(String key, int value)
    {
        String actualKey = getKey(key) ;
        Log.v(LOGTAG, "putInt: name="+this.mName+"  key="+actualKey+"  value="+value) ;
        boolean appEditing = this.isEditing() ;
        if( ! appEditing ) {
            this.beginEditing() ;
        }
        if( this.mCurrentPropertiesList != null ) {
            this.mCurrentPropertiesList.putInt(key, value) ;
        }
        else{
            SharedPreferences.Editor editor = this.getEditor() ;
            editor.putInt(actualKey, value) ;
        }
        if( ! appEditing ) {
            commitEditing() ;
        }
    }
    
    /**
     * Same flow as putString, for a boolean value.
     */
    @Override
    public void putBoolean(String key, boolean value)
    {
        String actualKey = getKey(key) ;
        Log.v(LOGTAG, "putBoolean: name="+this.mName+"  key="+actualKey+"  value="+value) ;
        boolean appEditing = this.isEditing() ;
        if( ! appEditing ) {
            this.beginEditing() ;
        }
        if( this.mCurrentPropertiesList != null ) {
            this.mCurrentPropertiesList.putBoolean(key, value) ;
        }
        else{
            SharedPreferences.Editor editor = this.getEditor() ;
            editor.putBoolean(actualKey, value) ;
        }
        if( ! appEditing ) {
            commitEditing() ;
        }
    }

    /**
     * Same flow as putString, for a float value.
     */
    @Override
    public void putFloat(String key, float value)
    {
        String actualKey = getKey(key) ;
        Log.v(LOGTAG, "putFloat: name="+this.mName+"  key="+actualKey+"  value="+value) ;
        boolean appEditing = this.isEditing() ;
        if( ! appEditing ) {
            this.beginEditing() ;
        }
        if( this.mCurrentPropertiesList != null ) {
            this.mCurrentPropertiesList.putFloat(key, value) ;
        }
        else{
            SharedPreferences.Editor editor = this.getEditor() ;
            editor.putFloat(actualKey, value) ;
        }
        if( ! appEditing ) {
            commitEditing() ;
        }
    }
    
    /**
     * Same flow as putString, for a long value.
     */
    @Override
    public void putLong(String key, long value)
    {
        String actualKey = getKey(key) ;
        Log.v(LOGTAG, "putLong: name="+this.mName+"  key="+actualKey + "  value="+value) ;
        boolean appEditing = this.isEditing() ;
        if( ! appEditing ) {
            this.beginEditing() ;
        }
        if( this.mCurrentPropertiesList != null ) {
            this.mCurrentPropertiesList.putLong(key, value) ;
        }
        else{
            SharedPreferences.Editor editor = this.getEditor() ;
            editor.putLong(actualKey, value) ;
        }
        if( ! appEditing ) {
            commitEditing() ;
        }
    }    
    
    public String getString(String key, String defValue)
    {
        key = getKey(key) ;
        return this.mSharedPreferences.getString(key, defValue) ;
    }
    
    /**
     * The child is named by this list's prefixed key and sits one level deeper. It has this list
     * as its parent, so it shares the editor and the edit state.
     */
    @Override
    public PropertySetter getDict(String key)
    {
        key = getKey(key) ;
        return getPropertiesList(this, key, this.mLevel+1);
    }

    /**
     * The array is keyed by this list's prefixed key and writes through this list's editor chain.
     */
    @Override
    public ArrayHelper getArray(String key)
    {
        key = getKey(key) ;
        return new ArrayHelper(this, key, this.mLevel+1);
    }
    
    /**
     * Passing the call to the open container makes the new array a child of the innermost one. On
     * either branch the result becomes the new innermost container and is pushed.
     */
    @Override
    public PropertySetter arrayStarted(String key)
    {
        if( "fieldsArray".equals(key) ) {
            Log.v(LOGTAG, "arrayStarted::fieldsArray = key") ;
        }
        Log.v(LOGTAG, String.format("plist-array-Started: %s", key)) ;
        if( this.mCurrentPropertiesList != null ) {
            this.mCurrentPropertiesList = this.mCurrentPropertiesList.arrayStarted(key) ;
        }
        else{
            this.mCurrentPropertiesList = getArray(key) ;
        }
        this.mStackCount++ ;
        this.mStack.push(this.mCurrentPropertiesList) ;
        return this.mCurrentPropertiesList ;
    }
    
    /**
     * Pops the innermost container. A call with nothing open changes nothing and returns null.
     */
    public PropertySetter arrayFinished()
    {
        Log.v(LOGTAG, String.format("plist-array-Finished")) ;
        if( this.mStackCount > 0 ) {
            this.mStackCount-- ;
            this.mStack.pop() ;
        }
        if( this.mStackCount > 0 ) {
            this.mCurrentPropertiesList = this.mStack.peek() ;
            // An enclosing nested dict closes the finished child too, so its later keys are its own
            if( this.mCurrentPropertiesList instanceof EHPropertiesList ) {
                ((EHPropertiesList)this.mCurrentPropertiesList).arrayFinished() ;
            }
        }
        else {
            this.mCurrentPropertiesList = null ;
        }
        return this.mCurrentPropertiesList ;
    }
    
    /**
     * Same nesting rule as arrayStarted: the new dict opens inside the innermost container, or
     * directly under this list when none is open.
     */
    @Override
    public EHPropertiesList dictStarted(String key)
    {
        Log.v(LOGTAG, String.format("plist-dict-Started: %s", key)) ;
        if( this.mCurrentPropertiesList != null ) {
            this.mCurrentPropertiesList = this.mCurrentPropertiesList.dictStarted(key) ;
        }
        else{
            this.mCurrentPropertiesList = getDict(key);
        }
        this.mStackCount++ ;
        this.mStack.push(this.mCurrentPropertiesList) ;
        return (EHPropertiesList)this.mCurrentPropertiesList ;
    }
    
    /**
     * Pops whatever is on top, dict or array alike. With nothing left open, later puts go back to
     * this list's own keys.
     */
    public PropertySetter dictFinished()
    {
        Log.v(LOGTAG, String.format("plist-dict-Finished")) ;
        if( this.mStackCount > 0 ) {
            this.mStackCount-- ;
            this.mStack.pop() ;
        }
        if( this.mStackCount > 0 ) {
            this.mCurrentPropertiesList = this.mStack.peek() ;
            // An enclosing nested dict closes the finished child too, so its later keys are its own
            if( this.mCurrentPropertiesList instanceof EHPropertiesList ) {
                ((EHPropertiesList)this.mCurrentPropertiesList).dictFinished() ;
            }
        }
        else {
            this.mCurrentPropertiesList = null ;
        }
        return this.mCurrentPropertiesList ;
    }
    
    /**
     * Marks every list from the root down to this one as editing, starting at the root. Calling it
     * again while editing changes nothing.
     */
    public void beginEditing()
    {
        if( this.mParentEHProperties != null ) {
            this.mParentEHProperties.beginEditing() ;
        }
        if( !this.mEditing ) {
            Log.v(LOGTAG, "beginEditing: " + this.mName) ;
            this.mEditing = true ;
        }
    }
    
    /**
     * Walks up to the root first, where the shared editor is committed and dropped. A nested list
     * never holds an editor, so at its level only the flag is cleared. If the root is not marked
     * editing, staged values are not committed.
     */
    public void commitEditing()
    {
        if( this.mParentEHProperties != null ) {
            this.mParentEHProperties.commitEditing() ;
        }
        if( this.mEditing ) {
            Log.v(LOGTAG, "commitEditing: " + this.mName) ;
            this.mEditing = false ;
            if( this.mCurrentEditor != null ) {
                this.mCurrentEditor.commit() ;
                this.mCurrentEditor = null ;
            }
        }
    }
    
    /**
     * A nested list answers with its parent's result, so the root's flag decides for the whole
     * chain.
     */
    public boolean isEditing()
    {
        boolean appEditing = this.mEditing ;
        if( this.mParentEHProperties != null ) {
            appEditing = this.mParentEHProperties.isEditing() ;
        }
        return appEditing ;
    }
    
    // Nested lists share the root list's editor
    private SharedPreferences.Editor getEditor()
    {
        SharedPreferences.Editor editor = null ;
        if( this.mParentEHProperties != null ) {
            editor = this.mParentEHProperties.getEditor() ;
        }
        else{
            if( this.mCurrentEditor == null ) {
                this.mCurrentEditor = this.mSharedPreferences.edit() ;
            }
            editor = this.mCurrentEditor ;
        }
        return editor ;
    }
    
    /**
     * Checks the file, so a key that is only staged in an open edit is not found.
     */
    public boolean contains(String key)
    {
        key = getKey(key) ;
        return this.mSharedPreferences.contains(key) ;
    }
    
    @Override
    public String toString() {
        return String.format("Name=%s\tLevel=%d", this.mName, this.mLevel) ;
    }

    public String getName()
    {
        return this.mName ;
    }
    
    /**
     * Stores an ordered array inside the owning list's file. "<key>.count" holds the length,
     * "<key>.type[i]" is true when item i is itself an array, and item i is stored under
     * "<key>[i]".
     */
    public class ArrayHelper implements PropertySetter
    {
        private String mKey = null ;
        /**
         * Items already on file come first, then items appended here. The list's size is what gets
         * written as the count.
         */
        private List<Object> mItems =  new ArrayList<Object>(3) ;
        private EHPropertiesList mParentEHProperties = null ;
        private int mLevel = 0 ;
        /**
         * Index of the last item. Each put or start writes to mCurrentIndex + 1.
         */
        private int mCurrentIndex = 0 ;
        
        /**
         * Loads the array's existing shape from the file straight away.
         */
        public ArrayHelper(EHPropertiesList ehProperties, String key, int level)
        {
            Log.v(LOGTAG, "ArrayHelper with key="+key+"level="+level) ;
            this.mKey = key ;
            this.mParentEHProperties = ehProperties ;
            this.mLevel = level ;
            parseItems() ;
        }
        
        private String arrayCountKey(String key)
        {
            return String.format("%s.count", key) ;
        }
        
        private String arrayItemTypeKey(String key, int index)
        {
            return String.format("%s.type[%d]", key, index) ;
        }
        
        private String getItemKey(int itemIndex)
        {
            return String.format("%s[%d]", this.mKey, itemIndex) ;
        }
        
        /**
         * Rebuilds only the shape, not the values: each stored index becomes a nested ArrayHelper
         * or EHPropertiesList named "<key>[i]", one level deeper. mCurrentIndex ends at count - 1,
         * so with nothing stored it is -1 and the first put goes to index 0.
         */
        private void parseItems()
        {
            String arrayCountKey = arrayCountKey(this.mKey) ;
            int count = this.mParentEHProperties.mSharedPreferences.getInt(arrayCountKey, 0) ;
            int level = this.mLevel + 1 ;
            for( int i=0; i<count; i++ ) {
                String itemTypeKey = arrayItemTypeKey(this.mKey, i) ;
                String itemKey = getItemKey(i) ;
                boolean itemTypeIsArray = this.mParentEHProperties.mSharedPreferences.getBoolean(itemTypeKey, false) ;
                if(  itemTypeIsArray ) {
                    ArrayHelper arrayHelper = new ArrayHelper(this.mParentEHProperties, itemKey, level) ;
                    this.mItems.add(arrayHelper) ;
                }
                else {
                    EHPropertiesList propertiesList = new EHPropertiesList(this.mParentEHProperties, itemKey, level) ;
                    this.mItems.add(propertiesList) ;
                }
            }
            this.mCurrentIndex = count-1 ;
        }
        
        /**
         * Example: on an empty array keyed "tags", the first putString stores "tags[0]", then this
         * writes "tags.count" = 1 and "tags.type[0]" = false. These writes go into the root's
         * editor without opening an edit, so they reach the file only when that editor is
         * committed.
         */
        private void addItem(Object object, boolean isArray)
        {
            mItems.add(object) ;
            String arrayCountKey = arrayCountKey(this.mKey) ;
            int count = this.mItems.size() ;
            this.mParentEHProperties.getEditor().putInt(arrayCountKey, count) ;
            String itemTypeKey = arrayItemTypeKey(this.mKey, count-1) ;
            this.mParentEHProperties.getEditor().putBoolean(itemTypeKey, isArray) ;
        }
        
        public void addItem(ArrayHelper arrayHelper)
        {
            addItem(arrayHelper, true) ;
        }
        
        public void addItem(EHPropertiesList propertiesList)
        {
            addItem(propertiesList, false) ;
        }

        public List<Object> getItems()
        {
            return this.mItems ;
        }
        
        /**
         * Rewrites the count through the owning list's putInt, so that list's key prefix and
         * commit rules apply. A null item list writes zero.
         */
        public void update()
        {
            String arrayCountKey = arrayCountKey(this.mKey) ;
            this.mParentEHProperties.putInt(arrayCountKey, (this.mItems!=null) ? this.mItems.size() : 0) ;
        }
        
        /**
         * The key argument is ignored because items are positional. The value goes to the next
         * index, and addItem then records the new count.
         */
        @Override
        public void putString(String key, String value)
        {
            this.mCurrentIndex++ ;
            String actualKey = this.getItemKey(this.mCurrentIndex) ;
            this.mParentEHProperties.getEditor().putString(actualKey, value) ;
            addItem(value, false);
        }
        
        @Override
        public void putInt(String key, int value)
        {
            this.mCurrentIndex++ ;
            String actualKey = this.getItemKey(this.mCurrentIndex) ;
            this.mParentEHProperties.getEditor().putInt(actualKey, value) ;
            addItem(value, false);
        }

        @Override
        public void putFloat(String key, float value)
        {
            this.mCurrentIndex++ ;
            String actualKey = this.getItemKey(this.mCurrentIndex) ;
            this.mParentEHProperties.getEditor().putFloat(actualKey, value) ;
            addItem(value, false);
        }

        @Override
        public void putLong(String key, long value)
        {
            this.mCurrentIndex++ ;
            String actualKey = this.getItemKey(this.mCurrentIndex) ;
            this.mParentEHProperties.getEditor().putLong(actualKey, value) ;
            addItem(value, false);
        }
        
        @Override
        public void putBoolean(String key, boolean value)
        {
            this.mCurrentIndex++ ;
            String actualKey = this.getItemKey(this.mCurrentIndex) ;
            this.mParentEHProperties.getEditor().putBoolean(actualKey, value) ;
            addItem(value, false);
        }
        
        /**
         * Opens a nested list named "<key>[i]" at the next index and records it with type false.
         * Its parent is the list that owns this array.
         */
        @Override
        public EHPropertiesList dictStarted(String key)
        {
            this.mCurrentIndex++ ;
            Log.v(LOGTAG, String.format("plist-dict-Started: %s", key)) ;
            String actualKey = this.getItemKey(this.mCurrentIndex) ;
            PropertySetter propertiesList = this.getDict(actualKey) ;
            addItem(propertiesList, false);
            return (EHPropertiesList)propertiesList;
        }
        
        /**
         * Opens a nested array at the next index and records it with type true, so parseItems
         * rebuilds it as an ArrayHelper.
         */
        @Override
        public PropertySetter arrayStarted(String key)
        {
            this.mCurrentIndex++ ;
            Log.v(LOGTAG, String.format("plist-array-Started: %s", key)) ;
            String actualKey = this.getItemKey(this.mCurrentIndex) ;
            PropertySetter propertiesList = this.getArray(actualKey) ;
            addItem(propertiesList, true);
            return propertiesList ;
        }
        
        /**
         * The new array belongs to the same list as this one and so shares the root editor. The
         * key is used as given, with no prefix.
         */
        @Override
        public PropertySetter getArray(String key)
        {
            return new ArrayHelper(this.mParentEHProperties, key, this.mLevel+1);
        }
 
        @Override
        public PropertySetter getDict(String key)
        {
            return new EHPropertiesList(this.mParentEHProperties, key, this.mLevel+1);
        }
    }
}
