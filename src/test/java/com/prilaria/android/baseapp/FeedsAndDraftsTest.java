/*
 * Runs literal feed text through SbdFeedParser, with one handler per feed kind, and checks what
 * each handler keeps. A last test round-trips a draft through SbdDatabase. Each test builds its
 * own handler or database, so no state passes between tests.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;

import com.prilaria.android.baseapp.helpers.SbdDatabase;
import com.prilaria.android.baseapp.helpers.SbdDatabase.DRAFT_SCHEMA;
import com.prilaria.android.baseapp.helpers.SbdFeedParser;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPostDescription;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPosts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed and draft rules the forum screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedsAndDraftsTest {

	@Test
	public void forumsFeedDecodesTitlesAndPairsFolderNamesWithIds() {
		SbdFeedParserHandlerForums handler = new SbdFeedParserHandlerForums();
		// Titles are escaped twice: the XML parse leaves &amp;, which the handler decodes once
		// more to &. There are three display names but only two ids, and only two folders come
		// out, the second pairing id 2 with Meals & More.
		new SbdFeedParser("<feed><entry><title>Tips &amp;amp; Tricks</title><forumid>7</forumid>"
				+ "<recent_posts>http://h/7/posts</recent_posts><folderdisplaynames>Chat,Meals &amp;amp; More,Extra</folderdisplaynames>"
				+ "<folderids>1,2</folderids></entry></feed>", handler).parse();
		SbdFeedParserHandlerForums.Entry forum = handler.getListItems()[0];
		assertEquals("Tips & Tricks", forum.getTitle());
		assertEquals("http://h/7/posts", forum.getForumPostsLink());
		List<SbdFeedParserHandlerForums.Entry.Folder> folders = forum.getFolders();
		assertEquals(2, folders.size());
		assertEquals("2", folders.get(1).getFolderId());
		assertEquals("Meals & More", folders.get(1).getFolderDisplayName());
	}

	@Test
	public void postsFeedKeepsFeedFoldersAndOnlyRssLinks() {
		SbdFeedParserHandlerPosts handler = new SbdFeedParserHandlerPosts();
		// Feed-level folder lists are kept as the raw comma-separated text. The entry has four
		// links (messages, empty, thread rss, folder rss), and the description link is the thread
		// rss one, the first that ends in rss.
		new SbdFeedParser("<feed><folderids>11,12</folderids><foldernames>a,b</foldernames><folderdisplaynames>A,B</folderdisplaynames>"
				+ "<entry><title>Hi</title><folderid>12</folderid><foldername>B</foldername><pubDate>2011-03-04 15:30:00 UTC</pubDate>"
				+ "<link href=\"http://h/t/5/messages/1\"/><link/><link href=\"http://h/t/5/rss\"/><link href=\"http://h/f/12/rss\"/></entry></feed>", handler).parse();
		assertEquals("11,12", handler.getFolderIds());
		assertEquals("A,B", handler.getFolderDisplayNames());
		SbdFeedParserHandlerPosts.Entry post = handler.getListItems()[0];
		assertEquals("http://h/t/5/rss", post.getPostDescriptionLink());
		assertEquals("B", post.getFolderName());
		assertEquals("2011-03-04 15:30:00 UTC", post.getPubDate());
	}

	@Test
	public void threadFeedStripsLayoutMarkupAndKeepsMessageOrder() {
		SbdFeedParserHandlerPostDescription handler = new SbdFeedParserHandlerPostDescription();
		// The CDATA description keeps the bold tag but loses the paragraph and image tags, and the
		// escaped div in the second entry is stripped to its text. An entry's link is its first
		// link's href, or empty when that link has none.
		new SbdFeedParser("<feed><entry><author>Jane</author><description><![CDATA[<p>Lost <b>3</b> lbs<img src=\"x\"/></p>]]></description>"
				+ "<messageId>1</messageId><link href=\"http://h/m/1\"/><link href=\"http://h/rss\"/></entry><entry><author>Bob</author>"
				+ "<description>&lt;div class=\"q\"&gt;Great&lt;/div&gt;</description><messageId>2</messageId><link/></entry></feed>", handler).parse();
		SbdFeedParserHandlerPostDescription.Entry[] messages = handler.getListItems();
		assertEquals("Lost <b>3</b> lbs", messages[0].getDescription());
		assertEquals("Great", messages[1].getDescription());
		assertEquals("2", messages[1].getMessageId());
		assertEquals("http://h/m/1", messages[0].getLink());
		assertEquals("", messages[1].getLink());
	}

	@Test
	public void draftReadBackIsUpdatedById() {
		SbdDatabase database = new SbdDatabase(RuntimeEnvironment.getApplication());
		Map<String, Object> draft = new HashMap<String, Object>();
		draft.put(DRAFT_SCHEMA.TYPE, 1);
		draft.put(DRAFT_SCHEMA.TOPIC_NAME, "Re: Topic");
		draft.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, 1);
		draft.put(DRAFT_SCHEMA.DATE_CREATED, 1299252600000L);
		database.insertDraft(draft);
		// The read-back map carries the stored row's identity, so updating it changes that draft.
		// The -1 query then still finds only one row, and the creation time comes back as the same
		// Long.
		Map<String, Object> reply = database.getDrafts(1).get(0);
		reply.put(DRAFT_SCHEMA.BODY, "Thanks");
		database.updateDraft(reply);
		assertEquals(1, database.getDrafts(-1).size());
		assertEquals("Thanks", database.getDrafts(1).get(0).get(DRAFT_SCHEMA.BODY));
		assertEquals(Long.valueOf(1299252600000L), database.getDrafts(1).get(0).get(DRAFT_SCHEMA.DATE_CREATED));
	}
}
