/*
 * Parses an XML feed with SAX into an array of Entry objects, one per entry element, holding
 * author, creator, description, ids, date, title and link. startDocument creates the result list,
 * startElement opens a RawEntry buffer at each entry tag and takes a link's href, characters
 * appends text into the buffer picked by the current element name, and endElement turns the buffer
 * into an Entry and lists it. Between callbacks the handler keeps its state in element and
 * rawEntry, so one instance serves one parse at a time, and getListItems is read once parsing is
 * done.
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

public class SbdFeedParserHandlerPostDescription extends DefaultHandler {
	private static final String LOGTAG = "EDH::BaseApplication::FeedParserHandlerPostDescription";

	// feed tags
	public final static String AUTHOR = "author";
	public final static String CREATOR = "creator";
	public final static String DESCRIPTION = "description";
	public final static String ENTRY = "entry";
	public final static String LINK = "link";
	public final static String MESSAGEID = "messageId";
	public final static String THREADID = "threadId";
	public final static String FORUMID = "forumid";
	public final static String PUBDATE = "pubDate";
	public final static String TITLE = "title";

	// raw data comprising a single entry
	private static class RawEntry {
		/**
		 * Each field is a StringBuilder because SAX may split one element's text over several
		 * characters calls; the pieces are appended here and only joined and trimmed when an Entry
		 * is built.
		 */
		public StringBuilder author = new StringBuilder();
		public StringBuilder creator = new StringBuilder();
		public StringBuilder description = new StringBuilder();
		public StringBuilder forumId = new StringBuilder();
		public StringBuilder messageId = new StringBuilder();
		public StringBuilder pubDate = new StringBuilder();
		public StringBuilder threadId = new StringBuilder();
		public StringBuilder title = new StringBuilder();
		public StringBuilder link = new StringBuilder();

		public RawEntry() {
		}

		public String toString() {
			return "author=" + author + " creator=" + creator
					+ " description=" + description + " forumId=" + forumId
					+ " messageId=" + messageId + " pubDate=" + pubDate
					+ " threadId=" + threadId + " title=" + title + " link="+ link;
		}
	}

	// parsed data comprising a single entry
	public static class Entry {
		private String author;
		private String creator;
		private String description;
		private String forumId;
		private String messageId;
		private String pubDate;
		private String threadId;
		private String title;
		private String link;

		public Entry() {
		}

		/**
		 * Description example: "<p>Hi <img src=\"a.png\"/></p>" is trimmed, loses the self-closing
		 * img, then the p tags, leaving "Hi ". The patterns use .*? without DOTALL, so a tag is
		 * removed only if it sits on one line.
		 */
		public Entry(RawEntry rawEntry) {
			if (rawEntry != null) {
				setAuthor( Html.fromHtml( rawEntry.author.toString().trim() ).toString());
				// Author, creator and title go through Html.fromHtml and back to String, so
				// entities and markup become plain text, while the description keeps its remaining
				// HTML.
				setCreator( Html.fromHtml( rawEntry.creator.toString().trim() ).toString());

				// strip images and layout tags from the description
				setDescription(rawEntry.description.toString()
						.trim().replaceAll("\\<img .*?/\\>", "")
						.replaceAll("\\<img .*?\\>.*?\\</img\\>", "")
						.replaceAll("\\<p\\>", "")
						.replaceAll("\\</p\\>", "")
						.replaceAll("\\<div.*?\\>", "")
						.replaceAll("\\</div\\>", "")
						.replaceAll("\\<center\\>", "")
						.replaceAll("\\</center\\>", "")
						.replaceAll("\\<center/\\>", "")
						);

				// Ids, date and link are only trimmed, with no HTML decoding.
				setForumId(rawEntry.forumId.toString().trim());
				setMessageId(rawEntry.messageId.toString().trim());
				setPubDate(rawEntry.pubDate.toString().trim());
				setThreadId(rawEntry.threadId.toString().trim());
				setTitle( Html.fromHtml( rawEntry.title.toString().trim() ).toString());
				setLink( rawEntry.link.toString().trim() );
			}
		}

		/**
		 * Copies each field from another Entry; a null argument leaves every field null.
		 */
		public Entry(Entry entry) {
			if (entry != null) {
				setAuthor(entry.getAuthor());
				setCreator(entry.getCreator());
				setDescription(entry.getDescription());
				setForumId(entry.getForumId());
				setMessageId(entry.getMessageId());
				setPubDate(entry.getPubDate());
				setThreadId(entry.getThreadId());
				setTitle(entry.getTitle());
				setLink(entry.getLink());
			}
		}

		public void setAuthor(String value) {
			author = value;
		}

		public String getAuthor() {
			return author;
		}

		public void setCreator(String value) {
			creator = value;
		}

		public String getCreator() {
			return creator;
		}

		public void setDescription(String value) {
			description = value;
		}

		public String getDescription() {
			return description;
		}

		public void setForumId(String value) {
			forumId = value;
		}

		public String getForumId() {
			return forumId;
		}

		public void setMessageId(String value) {
			messageId = value;
		}

		public String getMessageId() {
			return messageId;
		}

		public void setThreadId(String value) {
			threadId = value;
		}

		public String getThreadId() {
			return threadId;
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

		public String getLink() {
			return link;
		}

		public void setLink(String value) {
			link = value;
		}
		
		public String toString() {
			return "author=" + getAuthor() + " creator=" + getCreator()
					+ " description=" + getDescription() + " forumId="
					+ forumId + " messageId=" + getMessageId() + " pubDate="
					+ pubDate + " threadId=" + getThreadId() + " title="
					+ title + " link=" + link;
		}
	}

	private List<Entry> listItems;

	/**
	 * listItems is created in startDocument, so this must be called after parsing has begun; with
	 * no entry elements it returns an empty array.
	 */
	public Entry[] getListItems() {
		// converts entries into array
		Entry[] array = new Entry[listItems.size()];
		return listItems.toArray(array);
	}

	/**
	 * Local name of the latest start tag, cleared to "" at every end tag, so text after a closing
	 * child, such as whitespace before the entry's end, goes into no field.
	 */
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
	}

	/**
	 * Called when a start tag is encountered
	 */
	@Override
	public void startElement(String namespaceURI, String local, String name,
			Attributes attrs) throws SAXException {
		super.startElement(namespaceURI, local, name, attrs);
		// Tags are matched by local name and without regard to case.
		element = String.valueOf(local);

		// Every entry start replaces rawEntry with empty buffers.
		if (local.equalsIgnoreCase(ENTRY)) {
			// create new entry
			rawEntry = new RawEntry();
		}
		else if (element.equalsIgnoreCase(LINK) && rawEntry != null && attrs != null ) {
			// The link comes from the href attribute, not element text; the entry keeps its first
			// link with an href.
			String linkHref = attrs.getValue("href");
			if (linkHref != null && rawEntry.link.length() == 0) rawEntry.link.append( linkHref);
		}
	}

	/**
	 * Called when a string contained inside a start and end tag is encountered
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// appends characters to variable based on element
		if (rawEntry != null) {
			// Text outside an entry is ignored, and link has no branch here because its value
			// comes from the href attribute.
			if (element.equalsIgnoreCase(AUTHOR))
				rawEntry.author.append(ch, start, length);
			else if (element.equalsIgnoreCase(CREATOR))
				rawEntry.creator.append(ch, start, length);
			else if (element.equalsIgnoreCase(DESCRIPTION))
				rawEntry.description.append(ch, start, length);
			else if (element.equalsIgnoreCase(FORUMID))
				rawEntry.forumId.append(ch, start, length);
			else if (element.equalsIgnoreCase(MESSAGEID))
				rawEntry.messageId.append(ch, start, length);
			else if (element.equalsIgnoreCase(PUBDATE))
				rawEntry.pubDate.append(ch, start, length);
			else if (element.equalsIgnoreCase(THREADID))
				rawEntry.threadId.append(ch, start, length);
			else if (element.equalsIgnoreCase(TITLE))
				rawEntry.title.append(ch, start, length);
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
		if (rawEntry != null && local.equalsIgnoreCase(ENTRY)) {
			// rawEntry is cleared so that text between entries is not added to a finished entry.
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
		// Logs the current element and the buffered entry before delegating; DefaultHandler.error
		// does nothing, so a recoverable error does not stop the parse.
		Log.e(LOGTAG, "element=" + element + " rawEntry=" + rawEntry, e);
		super.error(e);
	}
}
