/*
 * Reads a plist-style XML document as a SAX handler and writes its values into named properties
 * lists. Each key in the root dict names a pref set, and the key/string and true/false pairs in
 * that set's general and appearance dicts are stored in its list, converted by type through
 * convertTypes. Each dict in a modules array inside general gets its own list named from
 * MODULE_PREFS_SET_NAME_FORMAT. The in* flags and counters track the current position in the tree:
 * startElement and endElement update them, characters fills a shared builder, and endElement reads
 * that builder and then empties it. A state list records the name of every pref set and module
 * list, and it records the OK marker when parsing ends outside the plist.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdContentParserHandlerSettings extends DefaultHandler {
	public static final String RESOURCE_MAP = "__resource_id_name_map_prefs_v2__";
	/**
	 * Name of the list that holds PREF_SET_COUNT, MODULE_COUNT, the names stored under
	 * PREF_SET_NAME_KEY_FORMAT, and OK.
	 */
	public static final String PARSED_SETTINGS_STATE = "__parsed_settings_state_prefs_v2__";
	public static final String PREF_SET_COUNT = "pref_set_count";
	public static final String PREF_SET_NAME_KEY_FORMAT = "pref_set_v2_%d";
	/**
	 * Written with the value OK_MAGIC by endDocument, and only when the plist end tag was reached.
	 */
	public static final String OK = "___ok___";
	public static final int OK_MAGIC = 0xA0A2;
	public static final String MODULE_PREFS_SET_NAME_FORMAT = "module_v2_%d";
	public static final String MODULE_COUNT = "module_count";
	private static final String LOGTAG = "EDH::BaseApplication::ContentParserHandlerSettings";
	/**
	 * When true, each set method also logs the stored value at verbose level.
	 */
	private boolean trace = false;
	/**
	 * Starts true and is assigned only in endDocument, where it is combined with the end-of-plist
	 * check.
	 */
	private boolean ok = true;
	private Context context;
	private boolean inPlist = false;
	/**
	 * Depth of open value arrays. The modules array is not counted, and the depth is expected to
	 * be zero when the plist closes.
	 */
	private int inArrayCount = 0;
	private boolean inDict = false;
	private boolean inKVPair = false;
	private boolean inKey = false;
	private String currentKey = "";
	private boolean inString = false;
	private String currentString = "";
	private boolean inBool = false;
	/**
	 * Created in startDocument. It gathers all character data since the last end tag and is
	 * emptied at every endElement.
	 */
	private StringBuilder builder;
	/**
	 * True from the modules key until its array closes. While it is set, getPrefSet sends values
	 * to the module list instead of the pref set list.
	 */
	private boolean inModules = false;
	private boolean inModulesArray = false;
	private boolean inModuleDict = false;
	private boolean inPrefSetDict = false;
	private boolean inGeneralDict = false;
	private boolean inAppearanceDict = false;
	public static final String MODULES = "modules";
	public static final String GENERAL = "general";
	public static final String APPEARANCE = "appearance";
	private String currentPrefSetName = "";
	/**
	 * Never reset between pref sets, so module lists are numbered across the whole document:
	 * module_v2_0, module_v2_1 and so on.
	 */
	private int currentModuleIndex = 0;
	private String currentModulePrefSetName = "";
	/**
	 * Pref sets and modules share this index for pref_set_v2_%d keys. For example, set A with two
	 * modules gives pref_set_v2_0=A, pref_set_v2_1=module_v2_0 and pref_set_v2_2=module_v2_1.
	 */
	private int currentPrefSetIndex = 0;
	/**
	 * Depth of dicts nested inside general, appearance or module content. While it is above zero,
	 * each dict end closes one of these through dictFinished.
	 */
	private int mSubDictCount = 0;
	/**
	 * Lookup is an exact, case-sensitive HashMap match on the trimmed key. Any key that is not
	 * listed, including "Title_Font_Color", is stored as a string.
	 */
	private static Map<String, ConvertType> convertTypes = new HashMap<String, ConvertType>();
	private enum ConvertType { CONVERT_TYPE_NONE, CONVERT_TYPE_INT, CONVERT_TYPE_INT_HEX_COLOR, CONVERT_TYPE_FLOAT };
	
	
	static {
		convertTypes.put("start_page_index", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("sort_order", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("list_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("list_subtitle_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("date_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("text_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("link_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("instructions_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("input_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("no_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("confirmation_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("category_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("list_folder_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);		
		convertTypes.put("list_date_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("list_more_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("selector_tint_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("topic_name_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("folder_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("post_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("cancel_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("login_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("save_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("post_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("done_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("reply_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("login_email_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("login_password_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("login_remember_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
		convertTypes.put("title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("list_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("list_subtitle_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("date_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("text_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("link_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("instructions_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("input_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("no_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("confirmation_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("category_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("list_folder_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("list_date_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("list_more_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("topic_name_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("folder_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("post_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("cancel_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("login_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("save_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("post_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("done_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("reply_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("login_email_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("login_password_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		convertTypes.put("login_remember_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
		
		convertTypes.put("button_border_width", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("button_border_width_pressed", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("button_corner_radius", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("button_padding_left", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("button_padding_top", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("button_padding_right", ConvertType.CONVERT_TYPE_INT);
		convertTypes.put("button_padding_bottom", ConvertType.CONVERT_TYPE_INT);		
	}
	
	/**
	 * Null outside a pref set dict, because it is committed and cleared when that dict ends.
	 */
	private EHPropertiesList currentPrefSet;
	/**
	 * Null outside a module dict, so values that fall between module dicts have no target list.
	 */
	private EHPropertiesList currentModulePrefSet;
	
	private EHPropertiesList parsedSettingsStatePrefSet;
	
	private EHPropertiesList resourceMapPrefSet;
	
	public SbdContentParserHandlerSettings(Context context)
	{
		super();
		this.context = context;
	}
	
	/**
	 * Stores into the given list. If the list is null, it logs a warning and drops the value. The
	 * trace label follows inModules, not the prefs argument.
	 */
	public void setString(EHPropertiesList prefs, String key, String val) {
		if (prefs != null) {
			prefs.putString(key, val);
			if (trace) Log.v(LOGTAG, String.format("%s %s=%s", inModules ? this.currentModulePrefSetName : this.currentPrefSetName, key, val));
		} else {
			Log.w(LOGTAG, String.format("setString() prefs==null. key=%s", key));
		}
	}

	/**
	 * For the trace label, the state and resource lists are recognised by identity; any other list
	 * is labelled with the current module or pref set name.
	 */
	public void setInt(EHPropertiesList prefs, String key, int val) {
		if (prefs != null) {
			prefs.putInt(key, val);
			if (trace) {
				String name = "";
				if (prefs == parsedSettingsStatePrefSet) {
					name = PARSED_SETTINGS_STATE;
				} else if (prefs == resourceMapPrefSet) {
					name = RESOURCE_MAP;
				} else {
					name = inModules ? this.currentModulePrefSetName : this.currentPrefSetName;
				}
				Log.v(LOGTAG, String.format("%s %s=%d (%#x)", name, key, val, val));
			}
		} else {
			Log.w(LOGTAG, String.format("setInt() prefs==null. key=%s", key));
		}
	}

	public void setFloat(EHPropertiesList prefs, String key, float val) {
		if (prefs != null) {
			prefs.putFloat(key, val);
			if (trace) Log.v(LOGTAG, (inModules ? this.currentModulePrefSetName : this.currentPrefSetName) + " " + key + "=" + val);
		} else {
			Log.w(LOGTAG, String.format("setFloat() prefs==null. key=%s", key));
		}
	}

	public void setBoolean(EHPropertiesList prefs, String key, boolean val) {
		if (prefs != null) {
			prefs.putBoolean(key, val);
			if (trace) Log.v(LOGTAG, String.format("%s %s=%b", inModules ? this.currentModulePrefSetName : this.currentPrefSetName, key, val));
		} else {
			Log.w(LOGTAG, String.format("setBoolean() prefs==null. key=%s", key));
		}
	}

	/**
	 * Chooses by inModules alone. Inside the modules array but between module dicts, this returns
	 * null.
	 */
	private EHPropertiesList getPrefSet() {
		EHPropertiesList prefSet = null;
		
		if (this.inModules) {
			prefSet = this.currentModulePrefSet;
		} else {
			prefSet = this.currentPrefSet;
		}
		
		return prefSet;
	}
	
	private void setCurrentPrefString(String key, String val) {
		this.setString(getPrefSet(), key, val);
	}
	
	private void setCurrentPrefInt(String key, int val) {
		this.setInt(getPrefSet(), key, val);
	}
	
	private void setCurrentPrefFloat(String key, float val) {
		this.setFloat(getPrefSet(), key, val);
	}
	
	private void setCurrentPrefBoolean(String key, boolean val) {
		this.setBoolean(getPrefSet(), key, val);
	}
		
	// Hackery Doo to support KV pair KEY = Array KEY
	private void arrayStarted(String key)
	{
		getPrefSet().arrayStarted(key);		
	}
	
	private void arrayFinished()
	{
		getPrefSet().arrayFinished();
	}
		
	private void dictStarted(String key)
	{
		getPrefSet().dictStarted(key);
	}
	
	private void dictFinished()
	{
		getPrefSet().dictFinished();
	}

	private void setCurrentPrefWithConvertedValue(String key, String val)
	{
		ConvertType convertType = convertTypes.get(key);
		
		if (null == convertType) convertType = ConvertType.CONVERT_TYPE_NONE;
		
		// Values are stored as int, float or hex-colour int only when their key is listed in
		// convertTypes, and as strings otherwise. Integer.valueOf, Float.valueOf and
		// Long.parseLong throw NumberFormatException on text that is not a number; endElement
		// then leaves the value out.
		switch (convertType) {
		case CONVERT_TYPE_INT: {
			// Integer.valueOf accepts only a signed decimal. "12" stores 12, while "12.5" throws
			// and is skipped by endElement.
			setCurrentPrefInt(key, Integer.valueOf(val));			
		}
		break;
		
		case CONVERT_TYPE_FLOAT: {
			// "14.5" stores 14.5f. A plain "14" also parses, as 14.0f.
			setCurrentPrefFloat(key, Float.valueOf(val));
		}
		break;
		
		case CONVERT_TYPE_INT_HEX_COLOR: {
			// parsed as long so that ARGB values with the high bit set don't overflow
			int parseVal = (int) Long.parseLong(val, 16);
			// The digit count decides how alpha is handled.
			switch (val.length()) {
			// For example, "80FF0000" parses to 0x80FF0000, which becomes a negative int
			// (-2130771968) after the cast and keeps 0x80 as its alpha.
			case 8: {
				// already includes alpha
			}
			break;
	
			// For example, "FF0000" parses to 0x00FF0000, and Color.rgb turns it into 0xFFFF0000
			// with full alpha.
			case 6: {
				// no alpha given, make it opaque
				parseVal = Color.rgb(Color.red(parseVal), Color.green(parseVal), Color.blue(parseVal));
			}
			break;
	
			// Other lengths are logged but still stored as parsed. "FFF" becomes 0x00000FFF, which
			// has alpha 0.
			default: {
				Log.w(LOGTAG, "unhandled color value length color=" + val);
			}
			break;
			}
			
			setCurrentPrefInt(key, parseVal);
		}
		break;
		
		default: {
			setCurrentPrefString(key, String.valueOf(val));
		}
		break;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// This must run before any element event, because characters needs the builder and the
		// dict handling needs the state list. Both the state and resource lists stay in edit mode
		// until endDocument commits them.
		this.builder = new StringBuilder();
		this.parsedSettingsStatePrefSet = EHPropertiesList.getPropertiesList(this.context, PARSED_SETTINGS_STATE);
		this.parsedSettingsStatePrefSet.beginEditing();
		this.resourceMapPrefSet = EHPropertiesList.getPropertiesList(this.context, RESOURCE_MAP);
		this.resourceMapPrefSet.beginEditing();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// The key text is not read here but from the builder at the end tag. The builder may still
		// hold whitespace from after the previous end tag.
		if (localName.equalsIgnoreCase("key")) {
			// Assert statements run only when assertions are enabled, so they state the expected
			// nesting rather than guarding it.
			assert (this.inDict && TextUtils.isEmpty(this.currentKey));

			this.inKey = true;
			this.inKVPair = true;
		} else if (localName.equalsIgnoreCase("string")) {
			assert (this.inKVPair && this.inBool == false && TextUtils.isEmpty(currentString));

			this.inString = true;
		} else if (localName.equalsIgnoreCase("true")) {
			assert (this.inKVPair && this.inString == false);
			this.inBool = true;
		} else if (localName.equalsIgnoreCase("false")) {
			assert (this.inKVPair && this.inString == false);
			this.inBool = true;
		} else if (localName.equalsIgnoreCase("dict")) {
			assert (this.inPlist);
			// A dict directly inside the root dict opens a pref set named by the preceding key. A
			// list left open by an earlier set is committed first.
			if (this.inDict && this.inPrefSetDict == false) {
				assert (this.inModules == false && TextUtils.isEmpty(this.currentKey) == false && TextUtils.isEmpty(this.currentPrefSetName));
				this.currentPrefSetName = new String(this.currentKey);
				if (this.currentPrefSet != null) this.currentPrefSet.commitEditing();
				this.currentPrefSet = EHPropertiesList.getPropertiesList(this.context, this.currentPrefSetName);
				this.currentPrefSet.beginEditing();
				
				// The count is written before the post-increment, so the first pref set writes
				// count 0 and its name under pref_set_v2_0.
				this.setInt(this.parsedSettingsStatePrefSet, PREF_SET_COUNT, this.currentPrefSetIndex);
				this.setString(this.parsedSettingsStatePrefSet, String.format(PREF_SET_NAME_KEY_FORMAT, this.currentPrefSetIndex++), this.currentPrefSetName);
				
				this.currentKey = "";
				this.inPrefSetDict = true;
			} else if (this.inGeneralDict == false && this.inAppearanceDict == false && this.currentKey.equalsIgnoreCase(GENERAL)) {
				assert(this.inPrefSetDict && this.inAppearanceDict == false);
				
				this.currentKey = "";
				this.inGeneralDict = true;
			} else if (this.inAppearanceDict == false && this.inGeneralDict == false && this.currentKey.equalsIgnoreCase(APPEARANCE)) {
				assert(this.inPrefSetDict && this.inGeneralDict == false);
				
				this.currentKey = "";
				this.inAppearanceDict = true;
			} else if (this.inGeneralDict && this.inModules && this.inModuleDict == false) {
				assert (this.inPrefSetDict && this.parsedSettingsStatePrefSet != null && TextUtils.isEmpty(this.currentModulePrefSetName));
				this.currentModulePrefSetName = String.format(MODULE_PREFS_SET_NAME_FORMAT, this.currentModuleIndex++);
				if (this.currentModulePrefSet != null) this.currentModulePrefSet.commitEditing();
				this.currentModulePrefSet = EHPropertiesList.getPropertiesList(this.context, this.currentModulePrefSetName);
				this.currentModulePrefSet.beginEditing();

				// Written after the increment, so it holds the number of modules so far: the first
				// module is module_v2_0 with MODULE_COUNT 1.
				this.setInt(this.parsedSettingsStatePrefSet, MODULE_COUNT, this.currentModuleIndex);
				this.setString(this.parsedSettingsStatePrefSet, String.format(PREF_SET_NAME_KEY_FORMAT, this.currentPrefSetIndex++), this.currentModulePrefSetName);
				
				this.inModuleDict = true;
			} else if (this.inGeneralDict || this.inAppearanceDict) {
				Log.v(LOGTAG, "Dict found within the module content");
				this.dictStarted(this.currentKey);
				mSubDictCount++;
			} else {
				// Only the root dict under the plist element reaches this branch.
				assert (this.inPrefSetDict == false);
				this.inDict = true;
			}
		} else if (localName.equalsIgnoreCase("array")) {
			assert (this.inPlist);
			// The modules array only marks the module list. Elsewhere, a module's own included, an
			// array key becomes an array in the current properties list.
			if (this.inModules && this.inModuleDict == false) {
				this.inModulesArray = true;
			} else {
				this.arrayStarted(this.currentKey);
				this.inArrayCount++;
				
			}
		} else if (localName.equalsIgnoreCase("plist")) {
			this.inPlist = true;
		} else {
			Log.d(LOGTAG, "unhandled item=" + localName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one text node in several calls, so the pieces are appended rather than
		// replaced.
		this.builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("key")) {
			assert (this.inKey);

			// Trim removes whitespace between tags that the builder picked up.
			this.currentKey = builder.toString().trim();
			
			// The modules key switches the handler into module mode instead of storing a value.
			// The key is cleared so that nothing is stored under it.
			if (this.currentKey.equalsIgnoreCase(MODULES)) {
				assert (this.parsedSettingsStatePrefSet != null);
				assert (this.inGeneralDict);
				this.inModules = true;
				this.currentKey = "";
				this.inString = false;
				this.inKVPair = false;
			} else if (this.currentKey.equalsIgnoreCase(GENERAL) || 
					(this.currentKey.equalsIgnoreCase(APPEARANCE))){
				assert(this.inGeneralDict == false && this.inAppearanceDict == false);
			}

			this.inKey = false;
		} else if (localName.equalsIgnoreCase("string")) {
			assert (this.inString);
			this.currentString = builder.toString().trim();
            
			try {
				setCurrentPrefWithConvertedValue(this.currentKey, this.currentString);
			} catch (NumberFormatException e) {
				// not a number: the value is left out and the parse goes on
			}
			
			// The key and string are cleared after each value, so a later dict or array never
			// reuses a stale key.
			this.currentKey = "";
			this.currentString = "";

			this.inString = false;
			this.inKVPair = false;
		} else if (localName.equalsIgnoreCase("dict")) {
			// Dict ends are resolved from the innermost context outward: module once its sub-dicts
			// are closed, sub-dict, general or appearance, pref set, then root. Changing this order
			// would close the wrong scope.
			if (this.inModuleDict && this.mSubDictCount == 0) {
				// A module closes only when it has no open sub-dicts. Its list is committed and
				// cleared, and getPrefSet returns null until the next module opens.
				this.currentModulePrefSetName = "";
				if (this.currentModulePrefSet != null) {
					this.currentModulePrefSet.commitEditing();
					this.currentModulePrefSet = null;
				}
				this.inModuleDict = false;
			} else if (this.mSubDictCount > 0) {
				this.dictFinished();
				mSubDictCount--;
			} else if (this.inGeneralDict) {
				this.inGeneralDict = false;
			} else if (this.inAppearanceDict) {
				this.inAppearanceDict = false;
			} else if (this.inPrefSetDict) {
				// Ending a pref set commits its list and clears its name, which the next pref set
				// dict start expects to be empty.
				this.currentPrefSetName = "";
				if (this.currentPrefSet != null) {
					this.currentPrefSet.commitEditing();
					this.currentPrefSet = null;
				}
				this.inPrefSetDict = false;
			} else {
				this.inDict = false;
			}
			
			// Every dict end clears the key, whichever branch ran.
			this.currentKey = "";
		} else if (localName.equalsIgnoreCase("array")) {
			// Closing the modules array ends module mode, so later values in general go to
			// currentPrefSet again.
			if (this.inModulesArray && this.inModuleDict == false) {
				assert(this.inModules && this.inModuleDict == false);
				this.inModulesArray = false;
				this.inModules = false;
			} else {
				// Any other array end closes the value array in the current list and lowers the
				// depth.
				this.arrayFinished();
				this.inArrayCount--;
			}
			this.currentKey = "";
		} else if (localName.equalsIgnoreCase("true")) {
			assert (this.inKVPair && this.inBool == true);
			assert (TextUtils.isEmpty(currentKey) == false);

			// The boolean is stored under the key read from the preceding key element.
			this.setCurrentPrefBoolean(this.currentKey, true);
			
			this.inBool = false;
			this.inKVPair = false;
		} else if (localName.equalsIgnoreCase("false")) {
			assert (this.inKVPair && this.inBool == true);
			assert (TextUtils.isEmpty(this.currentKey) == false);

			this.setCurrentPrefBoolean(this.currentKey, false);

			this.inBool = false;
			this.inKVPair = false;
		} else if (localName.equalsIgnoreCase("plist")) {
			assert (this.inArrayCount == 0 && this.inDict == false);
			// Clearing this flag is what lets endDocument write the OK marker.
			this.inPlist = false;
		} else {
			Log.i(LOGTAG, "unhandled item=" + localName);
		}

		// Emptied at every end tag, so the next key or string reads only its own text plus
		// whitespace between tags.
		this.builder.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// Stays true only if the plist end tag cleared inPlist.
		this.ok = this.ok && (this.inPlist == false);

		if (this.parsedSettingsStatePrefSet != null && this.ok) {
			this.setInt(this.parsedSettingsStatePrefSet, OK, OK_MAGIC);
		}

		// The state and resource lists are committed whether or not OK was written.
		if (parsedSettingsStatePrefSet != null) {
			parsedSettingsStatePrefSet.commitEditing();
		}
		
		if (this.resourceMapPrefSet != null) {
			this.resourceMapPrefSet.commitEditing();
		}
	}
}
