/*
 * Reads a plist-style XML document, in which each dict holds key/string pairs, into a list of
 * ListItem objects through SAX callbacks. A dict can also hold a "subcategories" key followed by
 * an array of dicts. Those dicts become child items, which are attached to the enclosing item when
 * its dict closes. One StringBuilder gathers all character data. It is created in startDocument,
 * which must run before any characters call, and it is emptied at every end tag. Each value goes
 * to a field chosen by the trimmed text of the key before it. The collected items are read through
 * getListItems once parsing is done.
 */
package com.prilaria.android.baseapp.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdContentParserHandlerTipsGlossary extends DefaultHandler {
    private static final String LOGTAG = "EDH::BaseApplication::ContentParserHandlerTipsGlossary";
    public static final String TITLE = "title";
    public static final String PHASE = "phase";
    public static final String THUMBNAIL = "thumbnail";
    public static final String COPY = "copy";
    public static final String IMAGE = "image";
    public static final String LINKURL = "linkurl";
    public static final String LINKTEXT = "linktext";
    public static final String DATE = "date";
    public static final String SORTINDEX = "sortindex";
    public static final String SUBCATEGORIES = "subcategories";

    /**
     * These six flags are read only by the log checks and by the assert at the plist end tag.
     * Where a value is stored depends on currentKey and on the subcategory flags below.
     */
    private boolean inPlist;
    private boolean inArray;
    private boolean inDict;
    private boolean inKVPair;
    private boolean inKey;
    private boolean inString;

    /**
     * Trimmed text of the last key seen. It is reset to "" after its string value is stored, so a
     * string with no key before it is logged as bad key "".
     */
    private String currentKey;
    /**
     * Cleared only at end tags, so text between a start tag and the next end tag builds up,
     * whitespace included. After "<dict>\n  <key>title</key>" it holds "\n  title", which trim
     * turns into "title".
     */
    private StringBuilder builder;
    /**
     * Replaced with a fresh item at each top-level dict start. It receives string values while
     * inSubcategories is false.
     */
    private ListItem currentListItem;
    private ListItem currentSubcategoriesListItem;

    /**
     * Set when a "subcategories" key ends and cleared when the array that follows it ends. While
     * it is set, dicts create subcategory items and strings fill currentSubcategoriesListItem.
     */
    private boolean inSubcategories;
    private boolean inSubcategoriesArray;
    private boolean inSubcategoriesDict;

    /**
     * Affects logging only: a subcategory dict or array met while this is false is logged as an
     * error but still processed.
     */
    private boolean glossary;

    public static class ListItem {
        public String title;
        public String phase;
        public String thumbnail;
        public String copy;
        public String image;
        public String linkurl;
        public String linktext;
        public String date;

        /**
         * Starts empty. A top-level item gets its real array when its dict ends, and that array
         * has length 0 if no subcategories were read.
         */
        public ListItem[] subcategories = new ListItem[0];

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPhase(String phase) {
            this.phase = phase;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setCopy(String copy) {
            this.copy = copy;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setLinkurl(String linkurl) {
            this.linkurl = linkurl;
        }

        public void setLinktext(String linktext) {
            this.linktext = linktext;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setSubcategories(ListItem[] subcategories) {
            this.subcategories = subcategories;
        }

        public ListItem[] getSubcategories() {
            return subcategories;
        }

        /**
         * Logs this item's fields, then logs each subcategory the same way, recursing through
         * nested items. The null branch is reached only after setSubcategories(null).
         */
        public void dump() {
            Log.v(LOGTAG, "title=" + title);
            Log.v(LOGTAG, "phase=" + phase);
            Log.v(LOGTAG, "thumbnail=" + thumbnail);
            Log.v(LOGTAG, "copy=" + copy);
            Log.v(LOGTAG, "image=" + image);
            Log.v(LOGTAG, "linkurl=" + linkurl);
            Log.v(LOGTAG, "linktext=" + linktext);
            Log.v(LOGTAG, "date=" + date);

            ListItem[] subcategories = getSubcategories();
            if (subcategories != null) {
                Log.v(LOGTAG, "subcategories...");
                for (ListItem i : subcategories) {
                    i.dump();
                }
            } else {
                Log.v(LOGTAG, "subcategories=null");
            }
        }
    }

    /**
     * Top-level items in the order their dicts close. It is not reset in startDocument, so a
     * second document parsed by the same handler appends here.
     */
    List<ListItem> listItems = new ArrayList<ListItem>();

    /**
     * Holds the current top-level item's subcategory items until its dict ends. The list is then
     * copied into that item and emptied.
     */
    List<ListItem> subcategories = new ArrayList<ListItem>();

    public SbdContentParserHandlerTipsGlossary(boolean glossary) {
        this.glossary = glossary;
        inPlist = false;
        inArray = false;
        inDict = false;
        inKVPair = false;
        inKey = false;
        currentKey = "";
        inString = false;
        inSubcategories = false;
        inSubcategoriesDict = false;
        inSubcategoriesArray = false;
    }

    public List<ListItem> getListItems() {
        // Returns a read-only view, not a copy, so items added by a later parse with this handler
        // appear in it.
        return Collections.unmodifiableList(listItems);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        builder = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Element names are compared without regard to case. Elements other than key, string,
        // dict, array and plist are only logged.
        if (localName.equalsIgnoreCase("key")) {
            if (!inDict) {
                Log.e(LOGTAG, "key not in dict");
            }
            inKey = true;
            inKVPair = true;
        } else if (localName.equalsIgnoreCase("string")) {
            if (!inKVPair) {
                Log.e(LOGTAG, "string not in KV pair");
            }
            inString = true;
        } else if (localName.equalsIgnoreCase("dict")) {
            if (!inPlist) {
                Log.e(LOGTAG, "dict not in plist");
            }
            // Once inside a subcategories array, a dict starts a child item and leaves
            // currentListItem alone. That is why the parent survives until its own dict end.
            if (inSubcategories) {
                currentSubcategoriesListItem = new ListItem();
                inSubcategoriesDict = true;
            } else {
                currentListItem = new ListItem();
                inDict = true;
            }
        } else if (localName.equalsIgnoreCase("array")) {
            if (!inPlist) {
                Log.e(LOGTAG, "array not in plist");
            }
            if (inSubcategories) {
                inSubcategoriesArray = true;
            } else {
                inArray = true;
            }
        } else if (localName.equalsIgnoreCase("plist")) {
            inPlist = true;
        } else {
            Log.i(LOGTAG, "unhandled item=" + localName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (localName.equalsIgnoreCase("key")) {
            if (!inKey) {
                Log.e(LOGTAG, "illegal state KEY");
            }
            // The key text is everything gathered since the previous end tag, trimmed. A "<key>
            // Title </key>" gives "Title", which matches TITLE without regard to case.
            currentKey = builder.toString().trim();
            inKey = false;
            // the subcategories key is followed by an array of dicts, not a string value
            if (currentKey.equalsIgnoreCase(SUBCATEGORIES)) {
                if (!inDict) {
                    Log.e(LOGTAG, "subcategories not in dict");
                }
                inSubcategories = true;
                // No string end tag will close this pair, because an array follows. The key and
                // the pair flags are cleared here so that the array is not read as a value.
                currentKey = "";
                inString = false;
                inKVPair = false;
            }
        } else if (localName.equalsIgnoreCase("string")) {
            if (!inString) {
                Log.e(LOGTAG, "illegal state STRING");
            }
            ListItem item;
            // Values go to the child item while inside subcategories and to the top-level item
            // otherwise. The item is null only if no matching dict has started.
            if (inSubcategories) {
                item = currentSubcategoriesListItem;
            } else {
                item = currentListItem;
            }
            if (item != null) {
                if (currentKey.equalsIgnoreCase(TITLE)) {
                    item.setTitle(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(PHASE)) {
                    item.setPhase(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(THUMBNAIL)) {
                    item.setThumbnail(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(COPY)) {
                    item.setCopy(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(IMAGE)) {
                    item.setImage(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(LINKURL)) {
                    item.setLinkurl(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(LINKTEXT)) {
                    item.setLinktext(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(DATE)) {
                    item.setDate(builder.toString().trim());
                } else if (currentKey.equalsIgnoreCase(SORTINDEX)) {
                    /* SORTINDEX is accepted but not used. */
                } else {
                    Log.e(LOGTAG, "bad key " + currentKey);
                }
            } else {
                Log.e(LOGTAG, "illegal state; currentListItem null");
            }
            // Reset after every value, so the next string needs a new key before it.
            currentKey = "";
            inString = false;
            inKVPair = false;
        } else if (localName.equalsIgnoreCase("dict")) {
            // A child dict ends: its item joins the subcategories buffer, and the parent is left
            // open.
            if (inSubcategoriesDict) {
                if (!glossary || !inSubcategoriesArray) {
                    Log.e(LOGTAG, "bad state; should be glossary");
                }
                subcategories.add(currentSubcategoriesListItem);
                inSubcategoriesDict = false;
            } else {
                // With two child dicts read, temp has length 2. The buffer is then cleared so
                // those children do not carry over to the next top-level item.
                ListItem[] temp = new ListItem[subcategories.size()];
                subcategories.toArray(temp);
                currentListItem.setSubcategories(temp);
                subcategories.clear();
                listItems.add(currentListItem);
                inDict = false;
            }
        } else if (localName.equalsIgnoreCase("array")) {
            if (inSubcategoriesArray) {
                if (!glossary || !inSubcategories) {
                    Log.e(LOGTAG, "bad state; should be glossary");
                }
                // Clearing both flags here sends later strings back to the top-level item that is
                // still open.
                inSubcategoriesArray = false;
                inSubcategories = false;
            } else {
                inArray = false;
            }
        } else if (localName.equalsIgnoreCase("plist")) {
            assert !inArray && !inDict;
            inPlist = false;
        } else {
            Log.i(LOGTAG, "unhandled item=" + localName);
        }
        // Runs after every end tag, so text never carries from one element's value into the next.
        builder.setLength(0);
    }
}
