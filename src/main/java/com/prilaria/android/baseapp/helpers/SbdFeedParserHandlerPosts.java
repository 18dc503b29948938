/*
 * Parses an XML feed with SAX into Entry objects that hold folder id and name, forum id, publish
 * date, title and the link to a post's feed. Like the post handler, startElement opens a RawEntry
 * at each entry tag, characters fills the buffer named by the current element, and endElement
 * converts and lists it. Text of the folderids, foldernames and folderdisplaynames elements found
 * outside entries is gathered into document-level buffers that the getFolder methods return. All
 * of this state is reset in startDocument, so the getters reflect the most recent parse.
 */
package com.prilaria.android.baseapp.helpers;

import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdFeedParserHandlerPosts extends DefaultHandler {
	private static final String LOGTAG = "EDH::BaseApplication::FeedParserHandlerPosts";

	// feed tags
	public final static String ENTRY = "entry";
	public final static String FOLDERDISPLAYNAMES = "folderdisplaynames";
	public final static String FOLDERIDS = "folderids";
	public final static String FOLDERID = "folderid";
	public final static String FOLDERNAMES = "foldernames";
	public final static String FOLDERNAME = "foldername";
	public final static String FORUMID = "forumid";
	public final static String LINK = "link";
	public final static String PUBDATE = "pubDate";
	public final static String TITLE = "title";

	// raw data comprising a single entry
	private static class RawEntry {
		/**
		 * Buffers for one entry; text split over several characters calls is appended and trimmed
		 * only when the Entry is built.
		 */
		public StringBuilder folderId = new StringBuilder();
		public StringBuilder folderName = new StringBuilder();
		public StringBuilder forumId = new StringBuilder();
		public StringBuilder postDescriptionLink = new StringBuilder();
		public StringBuilder pubDate = new StringBuilder();
		public StringBuilder title = new StringBuilder();

		public RawEntry() {
		}

		public String toString() {
			return "folderId=" + folderId + " folderName=" + folderName
					+ " forumId=" + forumId + " postDescriptionLink="
					+ postDescriptionLink + " pubDate=" + pubDate + " title="
					+ title;
		}
	}

	// parsed data comprising a single entry
	public static class Entry {
		private String folderId;
		private String folderName;
		private String forumId;
		private String postDescriptionLink;
		private String pubDate;
		private String title;

		public Entry() {
		}

		/**
		 * Folder name and title are decoded with Html.fromHtml into plain text; the other fields
		 * are only trimmed.
		 */
		public Entry(RawEntry rawEntry) {
			if (rawEntry != null) {
				setFolderId(rawEntry.folderId.toString().trim());
				setFolderName(Html.fromHtml(rawEntry.folderName.toString()
						.trim()).toString());
				setForumId(rawEntry.forumId.toString().trim());
				setPostDescriptionLink(rawEntry.postDescriptionLink.toString()
						.trim());
				setPubDate(rawEntry.pubDate.toString().trim());
				setTitle(Html.fromHtml(rawEntry.title.toString().trim())
						.toString());
			}
		}

		/**
		 * Field-by-field copy; a null argument leaves all fields null.
		 */
		public Entry(Entry entry) {
			if (entry != null) {
				setFolderId(entry.folderId);
				setFolderName(entry.folderName);
				setForumId(entry.forumId);
				setPostDescriptionLink(entry.postDescriptionLink);
				setPubDate(entry.pubDate);
				setTitle(entry.title);
			}
		}

		public void setFolderId(String value) {
			folderId = value;
		}

		public String getFolderId() {
			return folderId;
		}

		public void setFolderName(String value) {
			folderName = value;
		}

		public String getFolderName() {
			return folderName;
		}

		public void setForumId(String value) {
			forumId = value;
		}

		public String getForumId() {
			return forumId;
		}

		public void setPostDescriptionLink(String value) {
			postDescriptionLink = value;
		}

		public String getPostDescriptionLink() {
			return postDescriptionLink;
		}

		public void setPubDate(String value) {
			pubDate = value;
		}

		public String getPubDate() {
			return pubDate;
		}

		public void setTitle(String value) {
			title = value;
		}

		public String getTitle() {
			return title;
		}

		public String toString() {
			return "folderId=" + folderId + " folderName=" + folderName
					+ " forumId=" + forumId + " postDescriptionLink="
					+ postDescriptionLink + " pubDate=" + pubDate + " title="
					+ title;
		}
	}

	private List<Entry> listItems;

	/**
	 * Valid only after startDocument has created listItems; returns an empty array if the feed had
	 * no entries.
	 */
	public Entry[] getListItems() {
		// converts entries into array
		Entry[] array = new Entry[listItems.size()];
		return listItems.toArray(array);
	}

	/**
	 * Raw text of the three folder list elements, taken only while no entry is open and returned
	 * untrimmed.
	 */
	private StringBuilder folderids;
	private StringBuilder foldernames;
	private StringBuilder folderdisplaynames;

	/**
	 * Returns "" before any parse, when the buffer is still null.
	 */
	public String getFolderIds() {
		return (folderids != null ? folderids.toString() : "");
	}
	
	public String getFolderNames() {
		return (foldernames != null ? foldernames.toString() : "");
	}
	
	public String getFolderDisplayNames() {
		return (folderdisplaynames != null ? folderdisplaynames.toString() : "");
	}

	private String element;
	private RawEntry rawEntry;

	/**
	 * Called at the beginning of parsing 0 or more entry tags
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// initialize list
		listItems = new ArrayList<Entry>();
		// Folder buffers are recreated per document, so a second parse does not append to the
		// first one's text.
		folderids = new StringBuilder();
		foldernames = new StringBuilder();
		folderdisplaynames = new StringBuilder();
	}

	/**
	 * Called when a start tag is encountered
	 */
	@Override
	public void startElement(String namespaceURI, String local, String name,
			Attributes attrs) throws SAXException {
		super.startElement(namespaceURI, local, name, attrs);
		element = String.valueOf(local);

		// Only links whose href ends with "rss" are kept, and an entry keeps its first such link.
		if (local.equalsIgnoreCase(ENTRY)) {
			// create new entry
			rawEntry = new RawEntry();
		} else if (rawEntry != null && local.equalsIgnoreCase(LINK) && attrs.getValue("href") != null
				&& attrs.getValue("href").endsWith("rss") && rawEntry.postDescriptionLink.length() == 0) {
			// Example: an entry whose links end in "/view" and then "/rss" stores only the "/rss"
			// href; a later link ending in "rss" is skipped because the buffer is no longer empty.
			rawEntry.postDescriptionLink.append(attrs.getValue("href"));
		}
	}

	/**
	 * Called when a string contained inside a start and end tag is encountered
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// append characters to variable based on element
		if (rawEntry != null) {
			// append item tags
			if (element.equalsIgnoreCase(FOLDERID)) {
				// Inside an entry, text goes only to the entry field named by the current element,
				// so folder list elements nested in an entry are not read.
				rawEntry.folderId.append(ch, start, length);
			} else if (element.equalsIgnoreCase(FOLDERNAME)) {
				rawEntry.folderName.append(ch, start, length);
			} else if (element.equalsIgnoreCase(FORUMID)) {
				rawEntry.forumId.append(ch, start, length);
			} else if (element.equalsIgnoreCase(PUBDATE)) {
				rawEntry.pubDate.append(ch, start, length);
			} else if (element.equalsIgnoreCase(TITLE)) {
				rawEntry.title.append(ch, start, length);
			}
		}
		else {
			// Outside any entry, text of the folder list elements is appended to the
			// document-level buffers.
			if (element.equalsIgnoreCase(FOLDERIDS)) {
				folderids.append(ch, start, length);
			}
			else if (element.equalsIgnoreCase(FOLDERNAMES)) {
				foldernames.append(ch, start, length);
			}
			else if (element.equalsIgnoreCase(FOLDERDISPLAYNAMES)) {
				folderdisplaynames.append(ch, start, length);
			}
		}
	}

	/**
	 * Called when an end tag is encountered
	 */
	@Override
	public void endElement(String namespaceURI, String local, String name)
			throws SAXException {
		super.endElement(namespaceURI, local, name);

		// lists item
		if (local.equalsIgnoreCase(ENTRY)) {
			// The entry is listed without checking rawEntry; when it is null the Entry(RawEntry)
			// constructor skips it and the listed Entry has all fields null.
			listItems.add(new Entry(rawEntry));
			rawEntry = null;
		}

		// clear current tag
		element = "";
	}

	/**
	 * Called on error
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		// Logs the current element and buffered entry, then delegates to DefaultHandler.error,
		// which does nothing, so parsing continues.
		Log.e(LOGTAG, "element=" + element + " rawEntry=" + rawEntry, e);
		super.error(e);
	}
}
