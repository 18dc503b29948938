/*
 * Turns an XML feed into Entry objects through SAX callbacks. Text of the folderdisplaynames,
 * folderids, forumid, recent_posts and title children of each entry element is appended to
 * RawEntry buffers. When the entry closes, the buffers are converted into one Entry: the
 * comma-separated names and ids become paired Folder objects, and the names and title are
 * HTML-decoded. startDocument must run first because it creates the list that entries are added
 * to.
 */
package com.prilaria.android.baseapp.helpers;

import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdFeedParserHandlerForums extends DefaultHandler {
    private static final String LOGTAG = "EDH::BaseApplication::FeedParserHandlerForums";
    public static final String ENTRY = "entry";
    public static final String FOLDERDISPLAYNAMES = "folderdisplaynames";
    public static final String FOLDERIDS = "folderids";
    public static final String FORUMID = "forumid";
    public static final String RECENT_POSTS = "recent_posts";
    public static final String TITLE = "title";

    public static class Entry {
        private List<Folder> folders;
        private String forumId;
        private String forumPostsLink;
        private String title;

        public Entry() {
        }

        /**
         * Copies the folder list, so changing one entry's list does not affect the other. The
         * Folder objects are shared, and Folder has no setters.
         */
        public Entry(Entry entry) {
            this.folders = new ArrayList<Folder>(entry.folders);
            this.forumId = entry.forumId;
            this.forumPostsLink = entry.forumPostsLink;
            this.title = entry.title;
        }

        /**
         * Example: names "A &amp; B, C" and ids "1,2,3" give folders ("A & B","1") and ("C","2").
         * The third id has no name and is dropped.
         */
        public Entry(RawEntry entry) {
            folders = new ArrayList<Folder>();

            String[] folderDisplayNames = entry.folderDisplayNames.toString().trim().split(",");
            // Only the whole string is trimmed, not each id, so "1, 2" yields the ids "1" and "
            // 2". Empty text still splits into one empty string, which gives one Folder with an
            // empty name and id.
            String[] folderIds = entry.folderIds.toString().trim().split(",");
            int len = Math.min(folderDisplayNames.length, folderIds.length);
            for (int i = 0; i < len; ++i) {
                // Html.fromHtml turns entities such as "&amp;" into characters and removes markup
                // before the name is stored.
                Folder f = new Folder(Html.fromHtml(folderDisplayNames[i].trim()).toString(), folderIds[i]);
                folders.add(f);
            }

            forumId = entry.forumId.toString().trim();
            forumPostsLink = entry.forumPostsLink.toString().trim();
            title = Html.fromHtml(entry.title.toString().trim()).toString();
        }

        public void setFolders(List<Folder> folders) {
            this.folders = folders;
        }

        public List<Folder> getFolders() {
            // Returns a read-only view of the list the entry holds, which after setFolders is the
            // caller's list.
            return Collections.unmodifiableList(folders);
        }

        public void setForumId(String forumId) {
            this.forumId = forumId;
        }

        public String getForumId() {
            return forumId;
        }

        public void setForumPostsLink(String forumPostsLink) {
            this.forumPostsLink = forumPostsLink;
        }

        public String getForumPostsLink() {
            return forumPostsLink;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("title=" + title + " forumId=" + forumId + " forumPostsLink=" + forumPostsLink + " folders=[");
            for (Folder f : folders) {
                b.append("{id=" + f.getFolderId() + ",name=" + f.getFolderDisplayName() + "}");
            }
            b.append("]");
            return b.toString();
        }

        public static class Folder {
            private String folderDisplayName;
            private String folderId;

            public Folder(String folderDisplayName, String folderId) {
                this.folderDisplayName = folderDisplayName;
                this.folderId = folderId;
            }

            public String getFolderDisplayName() {
                return folderDisplayName;
            }

            public String getFolderId() {
                return folderId;
            }
        }
    }

    /**
     * Holds the raw, untrimmed text of one entry element while it is being parsed. Several
     * characters calls for one element are joined in each buffer.
     */
    private static class RawEntry {
        public StringBuilder folderDisplayNames;
        public StringBuilder folderIds;
        public StringBuilder forumId;
        public StringBuilder forumPostsLink;
        public StringBuilder title;

        public RawEntry() {
            folderDisplayNames = new StringBuilder();
            folderIds = new StringBuilder();
            forumId = new StringBuilder();
            forumPostsLink = new StringBuilder();
            title = new StringBuilder();
        }

        @Override
        public String toString() {
            return "title=" + title + " folderDisplayNames=" + folderDisplayNames + " folderIds=" + folderIds
                    + " forumId=" + forumId + " forumPostsLink=" + forumPostsLink + " title=" + title;
        }
    }

    /**
     * Name of the most recent start tag. It is set to "" at every end tag, so text counts only
     * between a child's start tag and the next end tag.
     */
    private String element;
    private RawEntry rawEntry;

    private List<Entry> listItems;

    public Entry[] getListItems() {
        // Copies the entries into a new array, so the caller can change the array without
        // affecting this handler.
        Entry[] entries = new Entry[listItems.size()];
        return listItems.toArray(entries);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A new list for each document, so entries from an earlier parse with this handler are
        // dropped.
        listItems = new ArrayList<Entry>();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        element = String.valueOf(localName);
        if (localName.equalsIgnoreCase(ENTRY)) {
            // A new RawEntry starts at each entry start tag. Child text outside any entry, such as
            // a feed-level title, is ignored because rawEntry is null there.
            rawEntry = new RawEntry();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (rawEntry != null) {
            if (element.equalsIgnoreCase(FOLDERDISPLAYNAMES)) {
                rawEntry.folderDisplayNames.append(ch, start, length);
            } else if (element.equalsIgnoreCase(FOLDERIDS)) {
                rawEntry.folderIds.append(ch, start, length);
            } else if (element.equalsIgnoreCase(FORUMID)) {
                rawEntry.forumId.append(ch, start, length);
            } else if (element.equalsIgnoreCase(RECENT_POSTS)) {
                // The recent_posts text is stored as the entry's posts link.
                rawEntry.forumPostsLink.append(ch, start, length);
            } else if (element.equalsIgnoreCase(TITLE)) {
                rawEntry.title.append(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (localName.equalsIgnoreCase(ENTRY)) {
            // The entry is converted and stored only when its end tag arrives. Clearing rawEntry
            // afterwards stops later text from reaching it.
            listItems.add(new Entry(rawEntry));
            rawEntry = null;
        }
        element = "";
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // Logs the element and buffered entry text at the point of the error, then hands the error
        // to DefaultHandler.
        Log.e(LOGTAG, "element=" + element + " rawEntry=" + rawEntry, e);
        super.error(e);
    }
}
