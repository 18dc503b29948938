/*
 * Loads the app's configuration from the Settings plist asset into named preference sets, parsing
 * the asset only when the stored success marker does not match. It then caches what later lookups
 * need: the preference set names, the module set names, the Application set and, for each Tips or
 * Glossary module, its parsed list items. initialize must run before the other lookups, because it
 * fills the name lists, then the Application set, then walks the module names to build list items.
 * The typed getters read a module set first and fall back to the Application set. The instance
 * also holds in-memory forum state: the current entries and the login flag and id.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SbdSettings
{
    /**
     * Tag for the Log calls in this class; the typed getters further down log under a different
     * tag.
     */
    private static final String LOGTAG = "EDH::BaseApplication::Settings";
    
    /**
     * The key strings below name entries in the preference sets built from the Settings plist.
     * Several names share one string, such as the instructions, input and no-text font keys here
     * and their *_KEY twins further down, so either name reads the same entry.
     */
    public static final String NEWSLETTER_GET_STARTED_BUTTON = "get_started_button";
    public static final String NEWSLETTER_SIGNUP_BUTTON = "signup_button";
    public static final String NEWSLETTER_INSTRUCTIONS = "instructions_text";
    public static final String NEWSLETTER_CONFIRMATION_TEXT = "confirmation_text";
    public static final String NEWSLETTER_NO_TEXT = "no_text";
    public static final String NEWSLETTER_FREE_EMAIL_TEXT = "free_email_text";
    public static final String NEWSLETTER_DATE_BUTTON_TEXT = "set_date_button_text";
    public static final String NEWSLETTER_DATE_BUTTON_IMAGE = "set_date_button_image";
    public static final String NEWSLETTER_ENABLE_DATE = "enable_date";
    public static final String NEWSLETTER_NEEDS_POST = "newsletter_needs_post";
    public static final String NEWSLETTER_SUBMIT_STRING = "newsletter_submit_string";
    public static final String NEWSLETTER_SUBMIT_LINK = "newsletter_submit_link";
    
    public static final String NEWSLETTER_INSTRUCTIONS_FONT_COLOR = "instructions_font_color";
    public static final String NEWSLETTER_INSTRUCTIONS_FONT = "instructions_font";
    public static final String NEWSLETTER_INSTRUCTIONS_FONT_SIZE = "instructions_font_size";
    
    public static final String NEWSLETTER_INPUT_FONT_COLOR = "input_font_color";
    public static final String NEWSLETTER_INPUT_FONT = "input_font";
    public static final String NEWSLETTER_INPUT_FONT_SIZE = "input_font_size";
    
    public static final String NEWSLETTER_NO_FONT_COLOR = "no_font_color";
    public static final String NEWSLETTER_NO_FONT = "no_font";
    public static final String NEWSLETTER_NO_FONT_SIZE = "no_font_size";

    /**
     * Name of the preference set that initialize loads into applicationPrefSet; the typed getters
     * fall back to it whenever a module set lacks a key.
     */
    public static final String APPLICATION_PREF_SET_NAME = "Application";
    
    /**
     * Each module preference set stores one of the type strings below under this key;
     * initializeListItems builds list items only for the Tips and Glossary types.
     */
    public static final String TYPE_KEY = "Type";
    public static final String ABOUT_TYPE = "About";
    public static final String TIPS_TYPE = "Tips";
    public static final String GLOSSARY_TYPE = "Glossary";
    public static final String SIGNEDUP_TYPE = "SignedUp";
    public static final String FORUM_TYPE = "Forum";
    
    /**
     * Number of tips kept for a Tips module that has more items than this; shorter tip lists are
     * kept whole.
     */
    private static final int TIPS_WINDOW = 60;
    
    public static final String INSTRUCTIONS_FONT_SIZE_KEY = "instructions_font_size";
    public static final String INSTRUCTIONS_FONT_COLOR_KEY = "instructions_font_color";
    public static final String INSTRUCTIONS_FONT_KEY = "instructions_font";
    
    public static final String INPUT_FONT_SIZE_KEY = "input_font_size";
    public static final String INPUT_FONT_COLOR_KEY = "input_font_color";
    public static final String INPUT_FONT_KEY = "input_font";
    
    public static final String CONFIRMATION_FONT_SIZE_KEY = "confirmation_font_size";
    public static final String CONFIRMATION_FONT_COLOR_KEY = "confirmation_font_color";
    public static final String CONFIRMATION_FONT_KEY = "confirmation_font";
    
    public static final String NO_FONT_SIZE_KEY = "no_font_size";
    public static final String NO_FONT_COLOR_KEY = "no_font_color";
    public static final String NO_FONT_KEY = "no_font";
    
    public static final String SPINNER_IMAGE_KEY = "spinner_image";
    public static final String HEADER_KEY = "header";
    public static final String BACKGROUND_KEY = "background";
    public static final String FOOTER_KEY = "footer";
    public static final String REQUIRED_KEY = "required";
    public static final String CONFIRMATION_TEXT_KEY = "confirmation_text";
    public static final String NO_TEXT_KEY = "no_text";
    
    public static final String DONE_BUTTON_KEY = "done_button";
    public static final String DONE_BUTTON_TITLE_KEY = "done_button_title";
    public static final String DONE_BUTTON_FONT_SIZE_KEY = "done_button_font_size";
    public static final String DONE_BUTTON_FONT_COLOR_KEY = "done_button_font_color";
    public static final String DONE_BUTTON_FONT_KEY = "done_button_font";
    
    public static final String CANCEL_BUTTON_IMAGE_KEY = "cancel_button_image";
    public static final String CANCEL_BUTTON_TITLE_KEY = "cancel_button_title";
    public static final String CANCEL_BUTTON_FONT_SIZE_KEY = "cancel_button_font_size";
    public static final String CANCEL_BUTTON_FONT_COLOR_KEY = "cancel_button_font_color";
    public static final String CANCEL_BUTTON_FONT_KEY = "cancel_button_font";
    
    public static final String FORUM_LOGIN_TITLE_KEY = "forum_login_title";

    public static final String FORUM_LOGGED_USERNAME = "forumUsername";
    
    public static final String LOGIN_EMAIL_TITLE = "login_email_title";
    public static final String LOGIN_PASSWORD_TITLE = "login_password_title";
    public static final String LOGIN_REMEMBER_TITLE = "login_remember_title";
    /**
     * Same string as FORUM_LOGIN_LABEL_2_KEY, so both constants address one entry.
     */
    public static final String LOGIN_LABEL_2 = "forum_login_lable_2";
    public static final String LOGIN_BUTTON_KEY = "login_button";
    public static final String LOGIN_BUTTON_IMAGE_KEY = "login_button_image";
    public static final String LOGIN_BUTTON_TITLE_KEY = "login_button_title";
    public static final String LOGIN_BUTTON_FONT_KEY = "login_button_font";
    public static final String LOGIN_BUTTON_FONT_COLOR_KEY = "login_button_font_color";
    public static final String LOGIN_BUTTON_FONT_SIZE_KEY = "login_button_font_size";
    
    public static final String LOGIN_EMAIL_TITLE_FONT = "login_email_title_font";
    public static final String LOGIN_EMAIL_TITLE_FONT_COLOR = "login_email_title_font_color";
    public static final String LOGIN_EMAIL_TITLE_FONT_SIZE = "login_email_title_font_size";
    
    public static final String LOGIN_PASSWORD_TITLE_FONT = "login_password_title_font";
    public static final String LOGIN_PASSWORD_TITLE_FONT_COLOR = "login_password_title_font_color";
    public static final String LOGIN_PASSWORD_TITLE_FONT_SIZE = "login_password_title_font_size";
    
    public static final String LOGIN_REMEMBER_TITLE_FONT = "login_remember_title_font";
    public static final String LOGIN_REMEMBER_TITLE_FONT_COLOR = "login_remember_title_font_color";
    public static final String LOGIN_REMEMBER_TITLE_FONT_SIZE = "login_remember_title_font_size";
    
    public static final String LOGIN_LINK_COLOR = "login_link_color";
    
    public static final String POST_NEW_TOPIC_BUTTON_KEY = "post_new_topic_button";
    
    public static final String POST_BUTTON_IMAGE_KEY = "post_button_image";
    public static final String POST_BUTTON_TITLE_KEY = "post_button_title";
    
    public static final String SAVE_DRAFT_BUTTON_IMAGE_KEY = "save_draft_button_image";
    public static final String SAVE_BUTTON_TITLE_KEY = "save_button_title";
    
    public static final String TITLE_KEY = "title";
    public static final String TOPIC_TITLE_KEY = "topic_title";
    public static final String REPLY_TITLE_KEY = "reply_title";
    public static final String REPLY_TO_LABEL = "reply_to_label";
    public static final String REPLY_BODY_LABEL = "reply_body_label";
    public static final String LOGIN_TITLE_KEY = "login_title";
    
    public static final String TITLE_FONT_COLOR_KEY = "title_font_color";
    public static final String TITLE_FONT_KEY = "title_font";
    public static final String TITLE_FONT_SIZE_KEY = "title_font_size";
    
    public static final String CATEGORY_FONT_SIZE_KEY = "category_font_size";
    public static final String CATEGORY_FONT_COLOR_KEY = "category_font_color";
    public static final String CATEGORY_FONT_KEY = "category_font";
    
    public static final String NAVIGATION_BACK_BUTTON_KEY = "navigation_back_button";
    
    public static final String DATE_FONT_SIZE_KEY = "date_font_size";
    public static final String DATE_FONT_COLOR_KEY = "date_font_color";
    public static final String DATE_FONT_KEY = "date_font";
    
    public static final String TEXT_FONT_SIZE_KEY = "text_font_size";
    public static final String TEXT_FONT_COLOR_KEY = "text_font_color";
    public static final String TEXT_FONT_KEY = "text_font";
    
    public static final String LINK_FONT_SIZE_KEY = "link_font_size";
    public static final String LINK_FONT_COLOR_KEY = "link_font_color";
    public static final String LINK_FONT_KEY = "link_font";
    
    /* POSTS */
    
    public static final String POST_NUMBER_FONT_SIZE_KEY = "post_number_font_size";
    public static final String POST_NUMBER_FONT_COLOR_KEY = "post_number_font_color";
    public static final String POST_NUMBER_FONT_KEY = "post_number_font";
    
    public static final String POST_AUTHOR_FONT_SIZE_KEY = "post_author_font_size";
    public static final String POST_AUTHOR_FONT_COLOR_KEY = "post_author_font_color";
    public static final String POST_AUTHOR_FONT_KEY = "post_author_font";
    
    public static final String POST_DATE_FONT_SIZE_KEY = "post_date_font_size";
    public static final String POST_DATE_FONT_COLOR_KEY = "post_date_font_color";
    public static final String POST_DATE_FONT_KEY = "post_date_font";
    
    public static final String POST_FONT_SIZE_KEY = "post_font_size";
    public static final String POST_FONT_COLOR_KEY = "post_font_color";
    public static final String POST_FONT_KEY = "post_font";
    
    public static final String REPLY_FONT_SIZE_KEY = "reply_font_size";
    public static final String REPLY_FONT_COLOR_KEY = "reply_font_color";
    public static final String REPLY_FONT_KEY = "reply_font";
    
    public static final String MORE_POSTS_BUTTON_KEY = "more_posts_button";
    public static final String REPLY_BUTTON_KEY = "reply_button";
    
    /* END POSTS */
    
    public static final String SAVE_BUTTON_FONT_SIZE_KEY = "save_button_font_size";
    public static final String SAVE_BUTTON_FONT_COLOR_KEY = "save_button_font_color";
    public static final String SAVE_BUTTON_FONT_KEY = "save_button_font";
    
    public static final String POST_BUTTON_FONT_SIZE_KEY = "post_button_font_size";
    public static final String POST_BUTTON_FONT_COLOR_KEY = "post_button_font_color";
    public static final String POST_BUTTON_FONT_KEY = "post_button_font";
    
    public static final String CHANNEL_KEY = "channel";
    public static final String TAB_TITLE_KEY = "tab_title";
    public static final String TAB_BUTTON_IMAGE_KEY = "tab_button_image";
    public static final String OMNITURE_ACCOUNT_KEY = "omniture_account";
    public static final String COMSCORE_ID = "comscore_id";
    public static final String COMSCORE_SECRET = "comscore_secret";
    /**
     * Key in a module set whose value names the module's main settings set; initializeListItems
     * maps that name back to the module set name and, for Tips and Glossary, reads the content
     * file name from it.
     */
    public static final String MAIN_SETTING_NAME_KEY = "main_setting_name";
    /**
     * Key in a main settings set naming a content file, which is joined onto CONTENT_ROOT_PATH
     * with a slash before parsing.
     */
    public static final String CONTENT_FILE_NAME_KEY = "content_file_name";
    public static final String DESCRIPTION_SETTING_NAME_KEY = "description_setting_name";
    public static final String LIST_SETTING_NAME_KEY = "list_setting_name";
    public static final String DRAFTS_SETTING_NAME_KEY = "drafts_setting_name";
    public static final String NEWSLETTER_SETTING_NAME_KEY = "newsletter_setting_name";
    public static final String SIGNEDUP_SETTING_NAME_KEY = "signedup_setting_name";
    public static final String NEW_REPLY_SETTING_NAME_KEY = "new_reply_setting_name";
    public static final String NEW_TOPIC_SETTING_NAME_KEY = "new_topic_setting_name";
    public static final String FORUM_LOGIN_LABEL_1_KEY = "forum_login_lable_1";
    public static final String FORUM_LOGIN_LABEL_2_KEY = "forum_login_lable_2";
    
    public static final String ADMARVEL_ACTIVITY_COUNT = "activity_count";
    public static final String ADMARVEL_ADS = "admarvel_ads";
    public static final String ADMARVEL_PARTNER_ID = "admarvel_partnerid";
    public static final String ADMARVEL_SITE_ID = "admarvel_siteid";
    public static final String ADMARVEL_REFRESH = "admarvel_refresh";
    public static final String ADMARVEL_VARS = "admarvel_vars";
    public static final String FLURRY_API_KEY = "flurry_api_key";
    public static final String START_PAGE_INDEX_KEY = "start_page_index";
    public static final String AD_KEY = "ad";
    public static final String ADVERTISEMENT_KEY = "advertisement";
    public static final String APPEARANCE_KEY = "appearance";
    public static final String COPY_KEY = "copy";
    public static final String CONTENT_IMAGE_KEY = "content_image";
    
    public static final String LIST_TITLE_FONT_COLOR_KEY = "list_title_font_color";
    public static final String LIST_TITLE_FONT_KEY = "list_title_font";
    public static final String LIST_TITLE_FONT_SIZE_KEY = "list_title_font_size";

    public static final String LIST_SUBTITLE_FONT_COLOR_KEY = "list_subtitle_font_color";
    public static final String LIST_SUBTITLE_FONT_KEY = "list_subtitle_font";
    public static final String LIST_SUBTITLE_FONT_SIZE_KEY = "list_subtitle_font_size";

    public static final String LIST_DATE_FONT_COLOR_KEY = "list_date_font_color";
    public static final String LIST_DATE_FONT_KEY = "list_date_font";
    public static final String LIST_DATE_FONT_SIZE_KEY = "list_date_font_size";

    public static final String LIST_MORE_FONT_COLOR_KEY = "list_more_font_color";
    public static final String LIST_MORE_FONT_KEY = "list_more_font";
    public static final String LIST_MORE_FONT_SIZE_KEY = "list_more_font_size";

    public static final String LIST_FOLDER_FONT_COLOR_KEY = "list_folder_font_color";
    public static final String LIST_FOLDER_FONT_KEY = "list_folder_font";
    public static final String LIST_FOLDER_FONT_SIZE_KEY = "list_folder_font_size";
    /**
     * A default text size, not a preference key.
     */
    public static final float DEFAULT_TAB_TITLE_TEXT_SIZE = 14.0F;

    public static final String FOLDER_FONT_COLOR_KEY = "folder_font_color";
    public static final String FOLDER_FONT_KEY = "folder_font";
    public static final String FOLDER_FONT_SIZE_KEY = "folder_font_size";
    
    public static final String NO_DRAFTS_FONT_COLOR_KEY = "no_drafts_font_color";
    public static final String NO_DRAFTS_FONT_KEY = "no_drafts_font";
    public static final String NO_DRAFTS_FONT_SIZE_KEY = "no_drafts_font_size";
    
    public static final String TOPIC_NAME_FONT_COLOR_KEY = "topic_name_font_color";
    public static final String TOPIC_NAME_FONT_KEY = "topic_name_font";
    public static final String TOPIC_NAME_FONT_SIZE_KEY = "topic_name_font_size";
    
    public static final String POST_DESCRIPTION_FONT_COLOR_KEY = "post_description_font_color";
    public static final String POST_DESCRIPTION_FONT_KEY = "post_description_font";
    public static final String POST_DESCRIPTION_FONT_SIZE_KEY = "post_description_font_size";
    
    public static final String POST_HEADER_BACKGROUND_KEY = "post_header_background";
    public static final String LIST_ITEM_TOP = "list_item_top";
    public static final String LIST_ITEM_MIDDLE = "list_item_middle";
    public static final String LIST_ITEM_BOTTOM = "list_item_bottom";
    public static final String LIST_ITEM_SINGLE = "list_item_single";
    /**
     * Same strings as OPTION_UP_BUTTON_KEY and OPTION_DOWN_BUTTON_KEY below, so both pairs address
     * the same entries.
     */
    public static final String UP_NAVIGATION_BUTTON = "option_up_button";
    public static final String DOWN_NAVIGATION_BUTTON = "option_down_button";
    public static final String AD_IMAGE_LINK_KEY = "ad_image_link";
    public static final String FORUMS_DATA_LINK_KEY = "forums_data_link";
    /**
     * initialize reads this key from the Application set into mForumUserLoginId, with "0" when it
     * is absent.
     */
    public static final String FORUM_LOGIN_ID = "forumLoginId";
    public static final String LOGIN_AUTHENTICATION_LINK_KEY = "login_authentication_link";
    public static final String POST_SUBMISSION_LINK_KEY = "post_submition_link";
    /**
     * initialize reads this key from the Application set into mIsForumUserLoggedIn, with false
     * when it is absent.
     */
    public static final String FORUM_LOGGED_IN = "isUserLogedIn";
    public static final String REPLY_SUBMISSION_LINK_KEY = "reply_submition_link";
    public static final String BUTTON_IMAGE_KEY = "button_image";
    public static final String REMOVE_BUTTON_KEY = "remove_button";
    public static final String IMAGE_ALIGNMENT_KEY = "image_alignment";
    public static final String FORUM_DRAFTS_REPLIES_SELECTED_IMAGE = "drafts_replies_selected_image";
    public static final String FORUM_DRAFTS_TOPICS_SELECTED_IMAGE = "drafts_topics_selected_image";
    public static final String BANNER_IMAGE_KEY = "banner_image";
    public static final String SELECTOR_TINT_COLOR_KEY = "selector_tint_color";
    public static final String EDIT_BUTTON_KEY = "edit_button";
    public static final String IS_TESTING_KEY = "is_testing";
    public static final String TEST_FORUMS_DATA_LINK_KEY = "test_forums_data_link";
    public static final String TEST_LOGIN_AUTHENTICATION_LINK_KEY = "test_login_authentication_link";
    public static final String TEST_POST_SUBMISSION_LINK_KEY = "test_post_submition_link";
    /**
     * Equal to CONTENT_ROOT_PATH followed by "/images", written out as a literal.
     */
    public static final String CONTENT_IMAGES_ROOT_PATH = "Data/content/images";
    public static final String MEDIALETS_BLOCKKEYWORDS_KEY = "medialets_blockkeywords";
    /**
     * initialize reads the ads flag and slot name from the Application set and logs them once that
     * set is loaded.
     */
    public static final String MEDIALETS_ADS_KEY = "medialets_ads";
    public static final String MEDIALETS_SLOTNAME_KEY = "medialets_slotname";
    public static final String MEDIALETS_KEYWORDS_KEY = "medialets_keywords";
    public static final String USE_FLURRY = "use_flurry";
    public static final String USE_COMSCORE = "use_comscore";
    
    /* Omniture Keys */
    public static final String OMNITURE_KEY = "omniture";
    public static final String PRODUCTID_KEY = "productId";

    // Common Icon Image Keys
    public static final String SCROLLER_LEFT_BUTTON_KEY = "scroller_left_button";
    public static final String SCROLLER_RIGHT_BUTTON_KEY = "scroller_right_button";
    public static final String OPTION_BUTTONS_BACKGROUND_KEY = "option_buttons_background";
    public static final String OPTION_UP_BUTTON_KEY = "option_up_button";
    public static final String OPTION_DOWN_BUTTON_KEY = "option_down_button";
    public static final String SORT_ORDER_KEY = "sort_order";
    public static final String SCROLLER_BACKGROUND_KEY = "scroller_background";
    public static final String LOGOUT_BUTTON_KEY = "logout_button";

    public static final String ABOUT_CONTENT_IMAGE_KEY = "about_content_image";
    // asset paths
    private static final String DATA_ROOT_PATH = "Data";
    /**
     * Paths are relative and use '/' separators; content file names taken from main settings sets
     * are appended to CONTENT_ROOT_PATH.
     */
    private static final String CONTENT_ROOT_PATH = "Data/content";
    /**
     * Prefix for resource-map lookups: getAssetFilepathForResourceId returns IMAGES_PATH, a slash
     * and the mapped file name.
     */
    public static final String IMAGES_PATH = DATA_ROOT_PATH + "/images";
    /**
     * Resolves to Data/content/Settings.plist, the document initialize parses when the stored
     * marker is missing or does not match.
     */
    private static final String SETTINGS_CONTENT_PATH = CONTENT_ROOT_PATH + "/Settings.plist";
    /**
     * Null until initialize runs. Before that, the fallback in getBoolean, getFloat, getInt and
     * getString throws a NullPointerException, while getIntFromColorString catches it and returns
     * its default.
     */
    private EHPropertiesList applicationPrefSet;
    /**
     * Both counts are read by initialize, with -1 when absent; a -1 makes the matching loop run
     * zero times and leaves its name list empty.
     */
    private int prefSetCount = 0;
    private int moduleCount = 0;
    /**
     * Preference set names for indices 0 to prefSetCount-1. A missing name is stored as an empty
     * string rather than skipped, so the list positions still match the stored indices.
     */
    private List<String> pnames = new ArrayList<String>();
    /**
     * Module set names in module index order; getModulePrefSetName(i) returns entry i. Each entry
     * is the formatted index key itself, not a value looked up under that key.
     */
    private List<String> modulePnames = new ArrayList<String>();
    /**
     * Maps a module's main settings set name to the module set name and is rebuilt by
     * initializeListItems. When two modules share a main name, the later module in modulePnames
     * wins.
     */
    private Map<String, String> modulesPnamesByMainSettingName = new HashMap<String, String>();
    /**
     * List items keyed by module set name, present only for Tips and Glossary modules; lookups for
     * any other module return null.
     */
    private Map<String, SbdContentParserHandlerTipsGlossary.ListItem[]> moduleListItems
        = new HashMap<String, SbdContentParserHandlerTipsGlossary.ListItem[]>();
    
    /**
     * Current selections shared between screens. Each setter stores a new Entry built from its
     * argument, and each getter returns the stored Entry, which is null until its setter is first
     * called.
     */
    private SbdFeedParserHandlerForums.Entry forumEntry;
    private SbdFeedParserHandlerPosts.Entry postEntry;
    private SbdFeedParserHandlerPostDescription.Entry postDescriptionEntry;
    
    /**
     * In-memory forum login state, seeded from the Application set in initialize. The setters
     * below change only these fields; nothing in this class writes them back to a preference set.
     */
    private boolean mIsForumUserLoggedIn = false;
    private String mForumUserLoginId = null;

    /**
     * Holds the application context rather than the caller's, so a long-lived instance does not
     * keep an Activity alive; every preference lookup and parser in this class uses it.
     */
    private Context context;

    public SbdSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Must run before the lookup methods. It may parse the Settings asset, then rebuilds pnames
     * and modulePnames, loads applicationPrefSet, rebuilds the module list items and reloads the
     * login state, in that order.
     */
    public void initialize() {
        
        // This set holds the bookkeeping the settings parser reads and writes: the success marker,
        // the set and module counts and the set names by index.
        EHPropertiesList prefs = EHPropertiesList.getPropertiesList(context, SbdContentParserHandlerSettings.PARSED_SETTINGS_STATE);
        int prefsOK = prefs.getInt(SbdContentParserHandlerSettings.OK, -1);
            
        // The Settings plist is parsed only when the stored "___ok___" marker is missing (-1) or
        // differs from OK_MAGIC. A matching marker means an earlier run already stored the parsed
        // preferences, so the parse is skipped on later launches.
        if (prefsOK == -1 || prefsOK != SbdContentParserHandlerSettings.OK_MAGIC) {
            Log.i(LOGTAG, "initializing Settings preferences...");
            
            SbdContentParserHandlerSettings parserHandler = new SbdContentParserHandlerSettings(context);
            SbdContentParser parser = new SbdContentParser(context, SETTINGS_CONTENT_PATH, parserHandler);
            parser.parse();
            // The marker is read again after parsing, because the parser handler is what stores
            // it. If the parse did not complete, the value stays unequal to OK_MAGIC and the failure
            // is logged below.
            prefsOK = prefs.getInt(SbdContentParserHandlerSettings.OK, -1);
        }
        
        if (prefsOK != SbdContentParserHandlerSettings.OK_MAGIC) {
            Log.e(LOGTAG, "initializing Settings preferences FAILED (" + prefsOK + ")");
        } else {
            Log.i(LOGTAG, "initializing Settings preferences SUCCESS (" + prefsOK + ")");
        }
        
        // Read whether or not the marker matched; with -1 (absent) the loop below adds nothing.
        prefSetCount = prefs.getInt(SbdContentParserHandlerSettings.PREF_SET_COUNT, -1);
        
        // Cleared first so repeated initialize calls do not append duplicate names.
        pnames.clear();
        
        for (int i = 0; i < prefSetCount; i++) {
            // The key for the i-th name comes from the parser's format string; the stored name, or
            // "" when missing, is appended.
            String pnameKey = String.format(SbdContentParserHandlerSettings.PREF_SET_NAME_KEY_FORMAT, i);
            String pname = prefs.getString(pnameKey, "");
            pnames.add(pname);
        }
        
        /*
         * Read the counts of modules and the module preference set names
         */
        moduleCount = prefs.getInt(SbdContentParserHandlerSettings.MODULE_COUNT, -1);
        modulePnames.clear();
        for (int i = 0; i < moduleCount; i++) {
            // Unlike pnames, the formatted key string is itself added as the module set name, with
            // no lookup.
            String modulePnameKey = String.format(SbdContentParserHandlerSettings.MODULE_PREFS_SET_NAME_FORMAT, i);
            modulePnames.add(modulePnameKey);
        }
        
        // Loaded before the log line and the login reads below, which read from it.
        applicationPrefSet = getPrefSet(APPLICATION_PREF_SET_NAME);

        
        Log.i(LOGTAG, "medialets ads=" + applicationPrefSet.getBoolean(SbdSettings.MEDIALETS_ADS_KEY, false) + " slotname=" + applicationPrefSet.getString(SbdSettings.MEDIALETS_SLOTNAME_KEY, ""));
        /*
         * Initialize the list items for the tips and glossary modules.  Unlike
         * preference settings, which are persistent objects, list items are not.
         * They are created new every time.
         */
        initializeListItems();      
        
        // Read last, from the Application set loaded above; this overwrites any login flag or id
        // set on this instance before initialize was called.
        mIsForumUserLoggedIn = applicationPrefSet.getBoolean(SbdSettings.FORUM_LOGGED_IN, false);
        mForumUserLoginId = applicationPrefSet.getString(SbdSettings.FORUM_LOGIN_ID, "0");

    }

    /**
     * Rebuilds both module maps from modulePnames, so initialize must already have filled that
     * list. Each Tips or Glossary module costs one parse of its content file on every call,
     * because list items are not persisted.
     */
    public void initializeListItems() {
        moduleListItems.clear();
        modulesPnamesByMainSettingName.clear();
        
        for (String modulePname : modulePnames) { 
            
            // Each module set is fetched by name; missing entries default to empty strings, so a
            // module with no type skips the list-item branch.
            EHPropertiesList modulePrefSet = EHPropertiesList.getPropertiesList(context, modulePname);
            String mainSettingPname = modulePrefSet.getString(SbdSettings.MAIN_SETTING_NAME_KEY, "");
            String type = modulePrefSet.getString(SbdSettings.TYPE_KEY, "");
            
            // Recorded for every module type, including types that get no list items.
            modulesPnamesByMainSettingName.put(mainSettingPname, modulePname);
            
            // Only Tips and Glossary modules get parsed list items; other types such as About,
            // Forum or SignedUp keep only the name mapping.
            if (type.equals(SbdSettings.GLOSSARY_TYPE) || type.equals(SbdSettings.TIPS_TYPE)) {

                String moduleContentPname = 
                    EHPropertiesList.getPropertiesList(context, mainSettingPname).getString(SbdSettings.CONTENT_FILE_NAME_KEY, "");

                SbdContentParserHandlerTipsGlossary.ListItem[] listItems =
                    initializeListItems(SbdSettings.CONTENT_ROOT_PATH + "/" + moduleContentPname, type);
                
                // Stored under the module set name, the key that getListItemsForModule and the
                // item getters expect.
                moduleListItems.put(modulePname, listItems);
            }
        }
    }
    
    /**
     * Returns null for a main setting name that no module maps to; valid only after initialize or
     * initializeListItems has run.
     */
    public String getModulePnameFromMainSettingName(String mainSettingName) {
        return modulesPnamesByMainSettingName.get(mainSettingName);
    }

    /**
     * Parses one content file into list items. Glossary lists come back in parsed order. A Tips
     * list longer than TIPS_WINDOW is first cut to a window of TIPS_WINDOW items ending at today's
     * tip, and every Tips list is then reversed so the newest tip comes first. Any other type
     * throws IllegalArgumentException.
     */
    private SbdContentParserHandlerTipsGlossary.ListItem[] 
        initializeListItems(String assetPath, String type) {
        
        // The assert fires only when assertions are enabled; the explicit check below enforces the
        // same rule either way.
        assert (type.equals(GLOSSARY_TYPE) || type.equals(TIPS_TYPE));
        
        if (!type.equals(GLOSSARY_TYPE) && !type.equals(TIPS_TYPE)) {
            throw new IllegalArgumentException(type);
        }
        
        boolean isGlossary = type.equals(GLOSSARY_TYPE);
        
        SbdContentParserHandlerTipsGlossary parserHandler = 
            new SbdContentParserHandlerTipsGlossary(isGlossary);
        
        SbdContentParser parser = new SbdContentParser(context, assetPath, parserHandler);
        
        parser.parse();
        
        // Copying into a new ArrayList lets the windowing and reversal below work without touching
        // the handler's own list.
        List<SbdContentParserHandlerTipsGlossary.ListItem> tempListItems =
            new ArrayList<SbdContentParserHandlerTipsGlossary.ListItem>(parserHandler.getListItems());
        
        if (!isGlossary) {
            
            // Tip lists of TIPS_WINDOW items or fewer skip windowing and are only reversed.
            if (tempListItems.size() > TIPS_WINDOW) {

                /*
                 * Keep only a window of tips ending at the current day of the year,
                 * wrapping around to the end of the list early in the year.
                 */
                
                Calendar today = Calendar.getInstance();
                // DAY_OF_YEAR runs from 1 up to 365, or 366 in leap years. A tip list shorter than
                // that wraps around, so the day is taken modulo its size and subList(…, day) fits.
                int day = (today.get(Calendar.DAY_OF_YEAR) - 1) % tempListItems.size() + 1;
                // Worked wrap case: with 100 tips on day of year 150, day = 149 % 100 + 1 = 50.
                // Indices 0 to 49 are taken first, and the fill below puts indices 90 to 99 ahead
                // of them, giving 60 items.
                ArrayList<SbdContentParserHandlerTipsGlossary.ListItem> tipsWindow = 
                    new ArrayList<SbdContentParserHandlerTipsGlossary.ListItem>(TIPS_WINDOW);
                
                // Past the window size the slice is exactly TIPS_WINDOW long. With day 100,
                // subList(40, 100) holds indices 40 to 99, with the day's tip last.
                if (day > TIPS_WINDOW) {
                    tipsWindow.addAll(tempListItems.subList(day - TIPS_WINDOW, day));
                } else {
                    // Here day is at most TIPS_WINDOW. When day equals TIPS_WINDOW this slice
                    // already fills the window, and the fill below is skipped.
                    tipsWindow.addAll(tempListItems.subList(0, day));
                }
                
                if (tipsWindow.size() < TIPS_WINDOW) { 
                    // The shortfall is filled from the tail of the list. With 365 tips on day 20,
                    // start is 365 - 40 = 325 and end is 365, so indices 325 to 364 are inserted
                    // ahead of the earlier part to keep the order chronological.
                    int start = tempListItems.size() - (TIPS_WINDOW - day);
                    int end = tempListItems.size();
                    // The list holds more than TIPS_WINDOW items, so start is greater than day.
                    // The tail slice therefore never overlaps the head slice, and the window ends
                    // up exactly TIPS_WINDOW items long.
                    tipsWindow.addAll(0, tempListItems.subList(start, end));
                }

                tempListItems = tipsWindow;
            }

            /*
             * When the source document inserts items at the top, the listitems array passed up from
             * the plist parser should reflect this insertion approach where each new item is
             * inserted at the "top" of a FIFO queue
             */
            Collections.reverse(tempListItems);

        }

        // After the reversal a windowed Tips array starts with the day's tip: in the day 100 case,
        // index 0 holds source item 99 and index 59 holds item 40.
        SbdContentParserHandlerTipsGlossary.ListItem[] listItems =
            new SbdContentParserHandlerTipsGlossary.ListItem[tempListItems.size()];

        tempListItems.toArray(listItems);
        
        return listItems;
    }
    
    /**
     * Collections.unmodifiableList returns a read-only view over the live list, so a later
     * initialize changes what an earlier caller sees.
     */
    public List<String> getPrefSetNames() {
        return Collections.unmodifiableList(pnames);
    }
    
    /*
     * Gets the list of names of preference sets defined specifically for modules.
     */
    public List<String> getModulePrefSetNames() {
        return Collections.unmodifiableList(modulePnames);
    }
    
    /*
     * Retrieve a preference set by its name, which is its preferences file name.
     */
    public EHPropertiesList getPrefSet(String prefSetName) {
        // Nothing is cached here: each call asks EHPropertiesList for the named set, as
        // getModulePrefSet and getPrefSetForNonModule also do.
        return EHPropertiesList.getPropertiesList(context, prefSetName);
    }


    /*
     * This is a convenience to get the standard Application preference set.
     */
    public EHPropertiesList getApplicationPrefSet() {
        // Null until initialize has run.
        return applicationPrefSet;
    }
    
    public String getModulePrefSetName(int moduleIndex) {
        try {
            // Valid indices run from 0 to moduleCount-1; any other index is rethrown as an
            // IllegalArgumentException that carries the index.
            return modulePnames.get(moduleIndex);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(String.valueOf(moduleIndex));
        }
    }
    
    
    public EHPropertiesList getModulePrefSet(String modulePrefSetName) {
        return EHPropertiesList.getPropertiesList(context, modulePrefSetName);
    }

    /**
     * Look up the preference set whose name is stored under the key in the module
     * preference set.
     * 
     * @param modulePrefSetName The name of the module preference set.
     * @param key The key in the preference set to look up.
     */
    public EHPropertiesList getModulePrefSet(String modulePrefSetName, String key) {       
        // Two-step lookup: the module set supplies a set name under key, and the set with that
        // name is returned. When the key is missing, the default empty name is still passed on to
        // the lookup.
        String prefSetName = getModulePrefSet(modulePrefSetName).getString(key, "");        
        return EHPropertiesList.getPropertiesList(context, prefSetName);
    }

    /*
     * For preference sets referenced from the Settings root document which are not
     * module preference sets.
     */
    public EHPropertiesList getPrefSetForNonModule(String prefSetName) {
        return EHPropertiesList.getPropertiesList(context, prefSetName);
    }

    public SbdContentParserHandlerTipsGlossary.ListItem[] getListItemsForModule(String modulePrefSetName) {
        // Null for a module that is neither Tips nor Glossary, and for an unknown name.
        return moduleListItems.get(modulePrefSetName);
    }
    
    public SbdContentParserHandlerTipsGlossary.ListItem getListItemForModule(String modulePrefSetName, int itemIndex) {
        try {
            SbdContentParserHandlerTipsGlossary.ListItem[] listItems = getListItemsForModule(modulePrefSetName);
            // An out-of-range index raises ArrayIndexOutOfBoundsException, a subclass of the
            // caught type, and becomes IllegalArgumentException. A null array from a module
            // without items raises NullPointerException, which this catch does not handle.
            return listItems[itemIndex];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(modulePrefSetName + " " + itemIndex);
        }
    }
    
    /**
     * Return the asset file path for a resource id
     * 
     * @param resid Resource id 
     * @return Asset file path for the resource id
     */
    public String getAssetFilepathForResourceId(int resid)
    {
        // The RESOURCE_MAP set is keyed by the id's decimal string. The file name found there is
        // joined onto IMAGES_PATH, so an id with no entry still returns a path: IMAGES_PATH
        // followed by a slash.
        EHPropertiesList prefs =
            EHPropertiesList.getPropertiesList(context, SbdContentParserHandlerSettings.RESOURCE_MAP);
        
        String file = prefs.getString(String.valueOf(resid),"");
        
        return IMAGES_PATH + "/" + file;        
    }
    
    public void setCurrentForumEntry(SbdFeedParserHandlerForums.Entry entry)
    {
        this.forumEntry = new SbdFeedParserHandlerForums.Entry(entry);
    }
    
    public SbdFeedParserHandlerForums.Entry getCurrentForumEntry()
    {
        return this.forumEntry;
    }
    
    public void setCurrentPostEntry(SbdFeedParserHandlerPosts.Entry entry)
    {
        this.postEntry = new SbdFeedParserHandlerPosts.Entry(entry);
    }
    
    public SbdFeedParserHandlerPosts.Entry getCurrentPostEntry()
    {
        return this.postEntry;
    }
    
    public void setCurrentPostDescriptionEntry(SbdFeedParserHandlerPostDescription.Entry entry)
    {
        this.postDescriptionEntry = new SbdFeedParserHandlerPostDescription.Entry(entry);
    }
    
    public SbdFeedParserHandlerPostDescription.Entry getCurrentPostDescriptionEntry()
    {
        return this.postDescriptionEntry;
    }
    
    /**
     * Two-level lookup: itemIndex picks a top-level item of the module, and subcategoryItemIndex
     * picks from that item's subcategories array. An out-of-range index at either level becomes
     * IllegalArgumentException naming all three arguments.
     */
    public SbdContentParserHandlerTipsGlossary.ListItem getSubcategoryListItemForModule(
            String modulePrefSetName,
            int itemIndex,
            int subcategoryItemIndex) {
        
        try {
            
            SbdContentParserHandlerTipsGlossary.ListItem[] listItems =
                moduleListItems.get(modulePrefSetName);
            
            return listItems[itemIndex].getSubcategories()[subcategoryItemIndex];
            
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(modulePrefSetName + " " + itemIndex + " " + subcategoryItemIndex);
        }
    }
    
    /**
     * Module-first lookup: the module set answers only when it contains the key. Otherwise, or
     * when reading it throws (a null modulePrefSet included), the Application set answers, with
     * defValue as its default. getFloat, getInt and getString follow the same pattern.
     */
    public boolean getBoolean(EHPropertiesList modulePrefSet, String key, boolean defValue)
    {            
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getBoolean(key, defValue);
            }
        }
        catch(Exception ex) {
            // The failure is logged and not rethrown, so the Application set is still consulted.
            Log.e("EDH::BaseApplication", String.format("Failed to get boolean value %s", key), ex);
        }
        return this.getApplicationPrefSet().getBoolean(key, defValue);
    }

    public float getFloat(EHPropertiesList modulePrefSet, String key, float defValue)
    {           
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getFloat(key, defValue);
            }
        }
        catch(Exception ex) {
            Log.e("EDH::BaseApplication", String.format("Failed to get float value %s", key), ex);
        }
        return this.getApplicationPrefSet().getFloat(key, defValue);
    }
    
    public int getInt(EHPropertiesList modulePrefSet, String key, int defValue)
    {           
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getInt(key, defValue);
            }
        }
        catch(Exception ex) {
            Log.e("EDH::BaseApplication", String.format("Failed to get int value %s", key), ex);
        }
        return this.getApplicationPrefSet().getInt(key, defValue);
    }

    /**
     * Reads a color stored as a string and adds a leading # when it is missing before calling
     * Color.parseColor: "FF0000" becomes "#FF0000" and yields opaque red, 0xFFFF0000. The module
     * set is tried first, then the Application set; if neither holds a value that parses, defValue
     * is returned.
     */
    public int getIntFromColorString(EHPropertiesList modulePrefSet, String key, int defValue) {            
        String stringValue;
        int value = defValue;      
        
        try {
            // When the key is present but getString still gives null, the code moves on to the
            // Application set.
            if (modulePrefSet.contains(key))
            {
                stringValue = modulePrefSet.getString(key, null);
                
                if (stringValue != null)
                {
                    if (!stringValue.startsWith("#"))
                    {
                        stringValue = "#" + stringValue;
                    }
                    
                    // Color.parseColor throws IllegalArgumentException on a string it does not
                    // recognise; the catch below logs it, and the Application set is tried next.
                    value = Color.parseColor(stringValue);
                    return value;                   
                }
                
            }
        }
        catch(Exception ex) {
            Log.e("EDH::BaseApplication", String.format("Failed to get int value %s in module pref set", key), ex);
        }
 
        try {
            EHPropertiesList applicationPrefSet = this.getApplicationPrefSet();
            
            if (applicationPrefSet.contains(key))
            {
                stringValue = applicationPrefSet.getString(key, null);
                
                if (stringValue != null)
                {
                    if (!stringValue.startsWith("#"))
                    {
                        stringValue = "#" + stringValue;
                    }
                    
                    // Unlike the module branch, this one does not return at once; a failed parse
                    // here leaves value at defValue.
                    value =  Color.parseColor(stringValue);
                }
                
            }
        }
        catch(Exception ex) {
            Log.e("EDH::BaseApplication", String.format("Failed to get int value %s in activity ref set", key), ex);
        }
        
        return value;
    }

    public String getString(EHPropertiesList modulePrefSet, String key, String defValue)
    {
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getString(key, defValue);
            }
        }
        catch(Exception ex) {
            Log.e("EDH::BaseApplication", String.format("Failed to get string value %s", key), ex);
        }
        return this.getApplicationPrefSet().getString(key, defValue);
        
    }
    
    /**
     * Looks up key followed by an underscore and the lowercased name of
     * BaseApplication.APPLICATION_ENVIRONMENT, through getString so the Application set backs up
     * prefs. For example, key "forums_data_link" in an environment named TEST becomes
     * "forums_data_link_test". Returns null when prefs is null or when neither set has the key.
     */
    public String environmentSwitchedURLStringForKey(String key, EHPropertiesList prefs)
    {
        String value = null;
        if (prefs != null) 
        {
            String actualKey = String.format("%s_%s", key, BaseApplication.APPLICATION_ENVIRONMENT.toString().toLowerCase());
            value = getString(prefs, actualKey, null);

            Log.v(LOGTAG, String.format("Fetching key=%s in module=%s   value=%s", actualKey, prefs.getName(), value));
            
        } 
        else 
        {
            Log.w(LOGTAG, String.format("Could not find module: %s   (key=%s)", null, key));
        }
        
        return value;
    }

    /**
     * Resolves the module name with getPrefSet first, then delegates to the overload above.
     */
    public String environmentSwitchedURLStringForKey(String key, String module)
    {
        EHPropertiesList prefs = this.getPrefSet(module);
        return environmentSwitchedURLStringForKey(key, prefs);
    }

    /**
     * Reflects only the in-memory flag, which starts from the Application set's value when
     * initialize runs.
     */
    public boolean isUserLoggedIn() {
        return mIsForumUserLoggedIn;
    }

    public void setUserLoggedIn() {
        mIsForumUserLoggedIn = true;
    }

    public String getForumUserLoginId() {
        return mForumUserLoginId;
    }
    
    public void setForumUserLoginId(String id) {
        mForumUserLoginId = id;
    }
    
    public void setUserNotLoggedIn() {
        mIsForumUserLoggedIn = false;
    }
    
}
