/*
 * Stand-in for the app's outside servers, which can't be had here: the account service (GetToken,
 * QuickRegister, Login, the terms page), the newsletter signup, the MCC sync service (v1/GetToken,
 * v2/SyncUserSettings, v2/Sync) and the forum server (feeds, login, new topics, replies). One HTTP
 * server on 127.0.0.1, port 18089 unless told; every answer is computed from the in-memory state
 * below (accounts are the users the sync serves and the forums know); the forums are seeded at start.
 * Run (org.json from android-all; optional port argument):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *     stubs/host/com/prilaria/android/host/StandInServer.java
 */
package com.prilaria.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
	public static final int DEFAULT_PORT = 18089;
	/** The MCC sync's key (MCCNetworkRequestBase) and the registration's (MCCApplicationControlCenter). */
	private static final String SYNC_KEY = "PRIVATE_KEY_PLACEHOLDER";
	private static final String ACCOUNT_KEY = "YOUR_PRIVATE_KEY";
	private static final long DAY = 86400000L;
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/** An account: the MCC sync's user (id = sUserId) and the forums' poster (id = loginId). */
	public static class User {
		public final int id;
		public final String email;
		public String password, screenName;
		public int calorieTarget, heightInches;
		public double activityLevel, startingWeight, targetWeight;
		/** "M"/"F" or null; BirthDate as the app sent it ("/Date(ms)/") or null. */
		public String gender, birthDate;
		/** Epoch day (of the app's wall-clock dates) to pounds. */
		public final TreeMap<Long, Double> weights = new TreeMap<Long, Double>();
		public final List<Integer> mealTypeIds = new ArrayList<Integer>();
		public final TreeMap<Long, Journal> journals = new TreeMap<Long, Journal>();
		/** FoodHistoryID to the custom food as last sent (m id cleared). */
		public final Map<Integer, JSONObject> customFoods = new LinkedHashMap<Integer, JSONObject>();
		private final Map<Integer, Long> foodTimes = new HashMap<Integer, Long>();

		User(int id, String email, String password, String screenName) {
			this.id = id;
			this.email = email;
			this.password = password;
			this.screenName = screenName;
		}
	}

	/** A server id (JournalEntryID, FoodJournalEntryID, ...), unique over all kinds. */
	public static class Item {
		public final int id;

		Item(int id) {
			this.id = id;
		}
	}

	public static class Journal extends Item {
		public final long day;
		public final List<FoodEntry> foods = new ArrayList<FoodEntry>();
		public final List<ExerciseEntry> exercises = new ArrayList<ExerciseEntry>();

		Journal(int id, long day) {
			super(id);
			this.day = day;
		}
	}

	public static class FoodEntry extends Item {
		public int foodHistoryId, mealTypeId;
		public double calories, servings;

		FoodEntry(int id) {
			super(id);
		}
	}

	public static class ExerciseEntry extends Item {
		public int exerciseId, minutes;
		public double currentWeight;

		ExerciseEntry(int id) {
			super(id);
		}
	}

	public static class Subscription {
		public final String email, date;

		Subscription(String email, String date) {
			this.email = email;
			this.date = date;
		}
	}

	public static class Forum {
		public final int id;
		public final String title;
		/** Each folder as {id, name, display name}. */
		public final List<String[]> folders = new ArrayList<String[]>();

		Forum(int id, String title) {
			this.id = id;
			this.title = title;
		}
	}

	public static class Topic {
		public final int id, forumId;
		public final String folderId, subject;
		public final List<Message> messages = new ArrayList<Message>();

		Topic(int id, int forumId, String folderId, String subject) {
			this.id = id;
			this.forumId = forumId;
			this.folderId = folderId;
			this.subject = subject;
		}
	}

	public static class Message {
		public final int id;
		public final String subject, author, creator, body;
		public final long time;

		Message(int id, String subject, String author, String creator, String body, long time) {
			this.id = id;
			this.subject = subject;
			this.author = author;
			this.creator = creator;
			this.body = body;
			this.time = time;
		}
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Set<String> tokens = new TreeSet<String>();
	private final List<Subscription> subscriptions = new ArrayList<Subscription>();
	private final List<Forum> forums = new ArrayList<Forum>();
	private final List<Topic> topics = new ArrayList<Topic>();
	private int nextId = 1000;
	private HttpServer server;

	public StandInServer() {
		Forum start = new Forum(1, "Getting Started");
		start.folders.add(new String[] {"11", "general", "General Chat"});
		start.folders.add(new String[] {"12", "recipes", "Recipes and Meals"});
		Forum support = new Forum(2, "Weight Loss Support");
		support.folders.add(new String[] {"21", "questions", "Questions"});
		forums.add(start);
		forums.add(support);
		Topic week = new Topic(101, 1, "11", "My first week");
		week.messages.add(new Message(201, week.subject, "Jane D", "jane_d", "Lost 3 lbs already!", 1299252600000L));
		week.messages.add(new Message(202, "Re: " + week.subject, "Bob", "bob77", "Great job!\nKeep it up.", 1299254400000L));
		Topic motivated = new Topic(102, 2, "21", "Staying motivated");
		motivated.messages.add(new Message(203, motivated.subject, "Sam", "sam_k", "What keeps you going after the first month?", 1299340800000L));
		topics.add(week);
		topics.add(motivated);
	}

	public void start() throws IOException {
		start(DEFAULT_PORT);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new StandInServer().start(port);
		System.out.println("Stand-in server on http://127.0.0.1:" + port);
	}

	// ---- for tests ----

	public synchronized User addAccount(String email, String password, String screenName) {
		User user = new User(nextId++, email, password, screenName);
		users.put(user.id, user);
		return user;
	}

	public synchronized User user(String email) {
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	/** Adds a food entry to the user's journal of that day, as if another device had synced it. */
	public synchronized FoodEntry addFoodEntry(User user, LocalDate day, int foodHistoryId, double calories, double servings, int mealTypeId) {
		FoodEntry entry = new FoodEntry(nextId++);
		entry.foodHistoryId = foodHistoryId;
		entry.calories = calories;
		entry.servings = servings;
		entry.mealTypeId = mealTypeId;
		journal(user, day.toEpochDay()).foods.add(entry);
		return entry;
	}

	public synchronized List<Subscription> subscriptions() {
		return new ArrayList<Subscription>(subscriptions);
	}

	/** Forgets every token given out, so the next sync gets "Invalid Token" and fetches a new one. */
	public synchronized void clearTokens() {
		tokens.clear();
	}

	// ---- HTTP ----

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			answer = answer(path, exchange.getRequestURI().getRawQuery(), body);
			if (answer == null) {
				status = 404;
				answer = "Not found";
			}
		} catch (Exception e) {
			status = 500;
			answer = e.toString();
		}
		String type = answer.startsWith("{") ? "application/json" : answer.startsWith("<html") ? "text/html" : answer.startsWith("<") ? "text/xml" : "text/plain";
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private String answer(String path, String query, String body) throws Exception {
		switch (path) {
		case "/account/GetToken":
			return new JSONObject().put("ResponseStatus", 1).put("Message", newToken()).toString();
		case "/account/QuickRegister":
			return register(new JSONObject(body)).toString();
		case "/account/terms":
			return "<html><head><title>Terms and Conditions</title></head><body><h1>Terms and Conditions</h1>"
					+ "<p>An MCC account is for your own use. Keep your password to yourself; what you post in the"
					+ " groups is public and must be kind to other members.</p></body></html>";
		case "/account/Login":
		case "/forums/login": {
			Map<String, String> form = form(body, StandardCharsets.ISO_8859_1);
			User user = user(form.get("email"));
			return user != null && user.password.equals(form.get("password")) ? "" + user.id : "0";
		}
		case "/newsletter/subscribe":
		case "/newsletter/jsonsubscribe": {
			// The signup screen sends the address unencoded, so a "+" in it is itself.
			Map<String, String> form = form(query == null ? "" : query.replace("+", "%2B"), StandardCharsets.UTF_8);
			String email = form.get("email");
			boolean ok = email != null && email.indexOf('@') > 0;
			if (ok) {
				subscriptions.add(new Subscription(email, form.get("date")));
			}
			return path.endsWith("jsonsubscribe") ? (ok ? "(\"True\")" : "(\"False\")")
					: XML + "<string xmlns=\"http://tempuri.org/\">" + (ok ? 0 : 1) + "</string>";
		}
		case "/mcc/v1/GetToken":
			return new JSONObject().put("Token", new JSONObject().put("Token", newToken())).toString();
		case "/mcc/v2/SyncUserSettings":
		case "/mcc/v2/Sync":
			return sync(path, new JSONObject(body)).toString();
		case "/forums":
			return forumsFeed();
		case "/forums/post":
		case "/forums/reply":
			return post(form(body, StandardCharsets.ISO_8859_1), path.endsWith("reply"));
		}
		// /forums/{forumId}/posts, /forums/{forumId}/threads/{threadId}[/rss]
		String[] part = path.split("/");
		if (part.length >= 4 && part[1].equals("forums")) {
			for (Forum forum : forums) {
				if (part[2].equals("" + forum.id) && part.length == 4 && part[3].equals("posts")) {
					return postsFeed(forum);
				}
			}
			if (part[3].equals("threads") && part.length >= 5) {
				for (Topic topic : topics) {
					if (part[2].equals("" + topic.forumId) && part[4].equals("" + topic.id)) {
						return threadFeed(topic);
					}
				}
			}
		}
		return null;
	}

	// ---- accounts ----

	private String newToken() throws Exception {
		String token = md5(nextId++ + ":" + System.nanoTime());
		tokens.add(token);
		return token;
	}

	private JSONObject register(JSONObject request) throws Exception {
		String token = request.optString("Token");
		JSONObject user = request.has("User") ? request.getJSONObject("User") : new JSONObject();
		String email = user.optString("EmailAddress").trim();
		String password = user.optString("Password");
		if (!tokens.contains(token) || !md5(token + ACCOUNT_KEY).equals(request.optString("ValidationKey"))) {
			return refusal("Token", "Invalid Token");
		}
		if (email.indexOf('@') < 1) {
			return refusal("EmailAddress", "A valid email address is required");
		}
		if (user(email) != null) {
			return refusal("EmailAddress", "This email address is already registered");
		}
		if (password.isEmpty()) {
			return refusal("Password", "A password is required");
		}
		User added = addAccount(email, password, user.optString("ScreenName", null));
		return new JSONObject().put("ResponseStatus", 1).put("Message", "").put("UserId", added.id);
	}

	private static JSONObject refusal(String field, String message) throws JSONException {
		return new JSONObject().put("ResponseStatus", 0).put("ErrorField", field).put("Message", message);
	}

	// ---- MCC sync ----

	private JSONObject sync(String path, JSONObject request) throws Exception {
		String token = request.optString("Token");
		if (!tokens.contains(token) || !md5(token + SYNC_KEY).equals(request.optString("TokenValidationKey"))) {
			return new JSONObject().put("ResponseStatus", 0).put("Message", "Invalid Token");
		}
		User user = users.get(request.optInt("UserID"));
		if (user == null) {
			return new JSONObject().put("ResponseStatus", 0).put("Message", "Unknown user");
		}
		JSONObject reply = new JSONObject().put("ResponseStatus", 1).put("Message", "");
		if (path.endsWith("SyncUserSettings")) {
			return reply.put("UserSettings", userSettings(user, request.optJSONObject("UserSettings")));
		}
		return reply.put("syncDto", journals(user, request));
	}

	private JSONObject userSettings(User user, JSONObject in) throws JSONException {
		if (in == null) {
			in = new JSONObject();
		}
		if (in.has("CalorieTarget")) {
			user.calorieTarget = in.getInt("CalorieTarget");
		}
		if (in.has("HeightFt")) {
			user.heightInches = in.getInt("HeightFt") * 12 + in.optInt("HeightIn");
		}
		if (in.has("ActivityLevel")) {
			user.activityLevel = in.getDouble("ActivityLevel");
		}
		if (in.has("StartingWeight")) {
			user.startingWeight = in.getDouble("StartingWeight");
		}
		if (in.has("TargetWeight")) {
			user.targetWeight = in.getDouble("TargetWeight");
		}
		if (in.has("Gender")) {
			user.gender = in.getString("Gender");
		}
		if (in.has("BirthDate")) {
			user.birthDate = in.getString("BirthDate");
		}
		JSONArray weights = in.optJSONArray("WeightHistory");
		for (int i = 0; weights != null && i < weights.length(); i++) {
			JSONObject weight = weights.getJSONObject(i);
			user.weights.put(day(weight.getString("DateCreated")), weight.getDouble("Value"));
		}
		JSONArray mealTypes = in.optJSONArray("MealTypeIDs");
		if (mealTypes != null) {
			user.mealTypeIds.clear();
			for (int i = 0; i < mealTypes.length(); i++) {
				user.mealTypeIds.add(mealTypes.getInt(i));
			}
		}
		// Every key is answered, and the meal types always in full: the app replaces its own with them.
		JSONArray history = new JSONArray();
		for (Map.Entry<Long, Double> weight : user.weights.entrySet()) {
			history.put(new JSONObject().put("DateCreated", date(weight.getKey() * DAY)).put("Value", weight.getValue()).put("Unit", "lbs."));
		}
		return new JSONObject().put("CalorieTarget", user.calorieTarget)
				.put("HeightFt", user.heightInches / 12).put("HeightIn", user.heightInches % 12)
				.put("ActivityLevel", user.activityLevel).put("StartingWeight", user.startingWeight)
				.put("TargetWeight", user.targetWeight)
				.put("Gender", user.gender == null || user.gender.isEmpty() ? JSONObject.NULL : user.gender)
				.put("BirthDate", user.birthDate == null ? JSONObject.NULL : user.birthDate)
				.put("MealTypeIDs", new JSONArray(user.mealTypeIds)).put("WeightHistory", history);
	}

	/**
	 * Stores what the device sent, then answers its custom foods, the foods changed since its last
	 * sync, and every journal sent or in the request's range complete. Device m ids are echoed only
	 * for items sent in this request (0 otherwise), as a foreign m id could match an unrelated row.
	 */
	private JSONObject journals(User user, JSONObject request) throws JSONException {
		long now = new Date().getTime();
		now += TimeZone.getDefault().getOffset(now);
		JSONArray foodsOut = new JSONArray();
		Map<Integer, Integer> foodsByM = new HashMap<Integer, Integer>();
		JSONArray foods = request.optJSONArray("CustomFoods");
		for (int i = 0; foods != null && i < foods.length(); i++) {
			JSONObject food = new JSONObject(foods.getJSONObject(i).toString());
			int id = food.optInt("FoodHistoryID");
			int mId = food.optInt("mFoodHistoryID");
			if (!user.customFoods.containsKey(id)) {
				id = nextId++;
			}
			if (food.optInt("ActionType") == 3) {
				food.put("IsActive", false);
			}
			food.put("FoodHistoryID", id).put("ActionType", 0).put("mFoodHistoryID", 0);
			user.customFoods.put(id, food);
			user.foodTimes.put(id, now);
			foodsByM.put(mId, id);
			foodsOut.put(new JSONObject(food.toString()).put("mFoodHistoryID", mId));
		}
		long since = millis(request.optString("LastCustomFoodSyncDate"));
		for (Map.Entry<Integer, JSONObject> food : user.customFoods.entrySet()) {
			Long time = user.foodTimes.get(food.getKey());
			if (!foodsByM.containsValue(food.getKey()) && (time == null || time >= since)) {
				foodsOut.put(food.getValue());
			}
		}

		Map<Integer, JSONObject> sent = new HashMap<Integer, JSONObject>();
		TreeSet<Long> days = new TreeSet<Long>();
		JSONArray journals = request.optJSONArray("Journals");
		for (int i = 0; journals != null && i < journals.length(); i++) {
			JSONObject in = journals.getJSONObject(i);
			Journal journal = journal(user, day(in.getString("JournalEntryDate")));
			days.add(journal.day);
			sent.put(journal.id, in);
			JSONArray entries = in.optJSONArray("JournalEntries");
			for (int k = 0; entries != null && k < entries.length(); k++) {
				JSONObject e = entries.getJSONObject(k);
				FoodEntry entry = find(journal.foods, e.optInt("FoodJournalEntryID"));
				if (e.optInt("ActionType") == 3) {
					journal.foods.remove(entry);
					continue;
				}
				if (entry == null) {
					journal.foods.add(entry = new FoodEntry(nextId++));
				}
				Integer food = e.optInt("FoodHistoryID") != 0 ? e.optInt("FoodHistoryID") : foodsByM.get(e.optInt("mFoodHistoryID"));
				entry.foodHistoryId = food == null ? 0 : food;
				entry.calories = e.getDouble("Calories");
				entry.servings = e.getDouble("ServingSize");
				entry.mealTypeId = e.getInt("MealTypeID");
				sent.put(entry.id, e);
			}
			entries = in.optJSONArray("ExerciseJournalEntries");
			for (int k = 0; entries != null && k < entries.length(); k++) {
				JSONObject e = entries.getJSONObject(k);
				ExerciseEntry entry = find(journal.exercises, e.optInt("ExerciseJournalEntryId"));
				if (e.optInt("ActionType") == 3) {
					journal.exercises.remove(entry);
					continue;
				}
				if (entry == null) {
					journal.exercises.add(entry = new ExerciseEntry(nextId++));
				}
				entry.exerciseId = e.getInt("ExerciseId");
				entry.minutes = e.getInt("DurationMinutes");
				entry.currentWeight = e.getDouble("CurrentWeight");
				sent.put(entry.id, e);
			}
		}
		days.addAll(user.journals.subMap(day(request.optString("StartJournalEntryDate")), true,
				day(request.optString("EndJournalEntryDate")), true).keySet());

		JSONArray journalsOut = new JSONArray();
		for (long day : days) {
			Journal journal = user.journals.get(day);
			JSONArray foodEntries = new JSONArray();
			for (FoodEntry entry : journal.foods) {
				JSONObject e = sent.get(entry.id);
				JSONObject out = new JSONObject().put("FoodJournalEntryID", entry.id)
						.put("mFoodJournalEntryID", e == null ? 0 : e.optInt("mFoodJournalEntryID"))
						.put("FoodHistoryID", entry.foodHistoryId).put("Calories", entry.calories)
						.put("ServingSize", entry.servings).put("MealTypeID", entry.mealTypeId).put("ActionType", 0);
				if (e != null) {
					out.put("mFoodHistoryID", e.optInt("mFoodHistoryID")).put("mMealTypeID", e.optInt("mMealTypeID"));
				}
				foodEntries.put(out);
			}
			JSONArray exerciseEntries = new JSONArray();
			for (ExerciseEntry entry : journal.exercises) {
				JSONObject e = sent.get(entry.id);
				exerciseEntries.put(new JSONObject().put("ExerciseJournalEntryId", entry.id)
						.put("mExerciseJournalEntryId", e == null ? 0 : e.optInt("mExerciseJournalEntryId"))
						.put("ExerciseId", entry.exerciseId).put("DurationMinutes", entry.minutes)
						.put("CurrentWeight", entry.currentWeight).put("ActionType", 0));
			}
			JSONObject e = sent.get(journal.id);
			journalsOut.put(new JSONObject().put("mJournalEntryID", e == null ? 0 : e.optInt("mJournalEntryID"))
					.put("JournalEntryID", journal.id).put("JournalEntryDate", date(day * DAY))
					.put("JournalEntries", foodEntries).put("ExerciseJournalEntries", exerciseEntries));
		}
		return new JSONObject().put("CustomFoods", foodsOut).put("Journals", journalsOut).put("Exercises", new JSONArray());
	}

	private Journal journal(User user, long day) {
		Journal journal = user.journals.get(day);
		if (journal == null) {
			user.journals.put(day, journal = new Journal(nextId++, day));
		}
		return journal;
	}

	private static <T extends Item> T find(List<T> items, int id) {
		for (T item : items) {
			if (id != 0 && item.id == id) {
				return item;
			}
		}
		return null;
	}

	/** The app's dates are "/Date(ms)/" with ms its local wall-clock time written as UTC. */
	private static long millis(String date) {
		Matcher m = Pattern.compile("\\((-?\\d+)").matcher(date);
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	private static long day(String date) {
		return Math.floorDiv(millis(date), DAY);
	}

	private static String date(long millis) {
		return "/Date(" + millis + ")/";
	}

	// ---- forums ----

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/forums/";
	}

	private String forumsFeed() {
		StringBuilder xml = new StringBuilder(XML + "<feed>\n");
		for (Forum forum : forums) {
			StringBuilder names = new StringBuilder(), ids = new StringBuilder();
			for (String[] folder : forum.folders) {
				names.append(names.length() > 0 ? "," : "").append(html(folder[2]));
				ids.append(ids.length() > 0 ? "," : "").append(folder[0]);
			}
			xml.append("<entry>").append(tag("title", html(forum.title))).append(tag("forumid", forum.id))
					.append(tag("recent_posts", base() + forum.id + "/posts")).append(tag("folderdisplaynames", names))
					.append(tag("folderids", ids)).append("</entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	/** Newest activity first; the parser keeps a link only if it ends with "rss". */
	private String postsFeed(Forum forum) {
		StringBuilder ids = new StringBuilder(), names = new StringBuilder(), displayNames = new StringBuilder();
		for (String[] folder : forum.folders) {
			String comma = ids.length() > 0 ? "," : "";
			ids.append(comma).append(folder[0]);
			names.append(comma).append(folder[1]);
			displayNames.append(comma).append(folder[2]);
		}
		StringBuilder xml = new StringBuilder(XML + "<feed>\n").append(tag("folderids", ids)).append(tag("foldernames", names))
				.append(tag("folderdisplaynames", displayNames)).append("\n");
		List<Topic> list = new ArrayList<Topic>();
		for (Topic topic : topics) {
			if (topic.forumId == forum.id) {
				list.add(topic);
			}
		}
		list.sort((a, b) -> Long.compare(last(b).time, last(a).time));
		for (Topic topic : list) {
			String folderName = "";
			for (String[] folder : forum.folders) {
				folderName = folder[0].equals(topic.folderId) ? folder[2] : folderName;
			}
			xml.append("<entry>").append(tag("title", html(topic.subject))).append(tag("forumid", forum.id))
					.append(tag("folderid", topic.folderId)).append(tag("foldername", html(folderName)))
					.append(tag("pubDate", pubDate(last(topic).time)))
					.append("<link href=\"").append(base()).append(forum.id).append("/threads/").append(topic.id).append("/rss\"/>")
					.append("</entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private String threadFeed(Topic topic) {
		StringBuilder xml = new StringBuilder(XML + "<feed>\n");
		for (Message message : topic.messages) {
			xml.append("<entry>").append(tag("title", html(message.subject))).append(tag("author", html(message.author)))
					.append(tag("creator", html(message.creator))).append(tag("description", html(message.body).replace("\n", "<br/>")))
					.append(tag("forumid", topic.forumId)).append(tag("messageId", message.id)).append(tag("threadId", topic.id))
					.append(tag("pubDate", pubDate(message.time)))
					.append("<link href=\"").append(base()).append(topic.forumId).append("/threads/").append(topic.id)
					.append("/messages/").append(message.id).append("\"/>").append("</entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	/**
	 * A new topic (loginId, subject, body, folderId) or a reply (loginId, body, messageId; titled
	 * "Re: " and the topic); answers the new message's id, or "0" if refused.
	 */
	private String post(Map<String, String> form, boolean reply) {
		User user = null;
		for (User each : users.values()) {
			user = ("" + each.id).equals(trim(form.get("loginId"))) ? each : user;
		}
		String subject = trim(form.get("subject"));
		String body = trim(form.get("body"));
		Topic topic = null;
		if (reply) {
			for (Topic each : topics) {
				for (Message message : each.messages) {
					topic = ("" + message.id).equals(trim(form.get("messageId"))) ? each : topic;
				}
			}
			subject = topic == null ? "" : "Re: " + topic.subject;
		} else {
			for (Forum forum : forums) {
				for (String[] folder : forum.folders) {
					if (folder[0].equals(trim(form.get("folderId"))) && !subject.isEmpty()) {
						topic = new Topic(nextId++, forum.id, folder[0], subject);
					}
				}
			}
		}
		if (user == null || topic == null || body.isEmpty()) {
			return "0";
		}
		if (!reply) {
			topics.add(topic);
		}
		String name = user.email.substring(0, Math.max(0, user.email.indexOf('@')));
		Message message = new Message(nextId++, subject, user.screenName == null || user.screenName.isEmpty() ? name
				: user.screenName, name, body, new Date().getTime());
		topic.messages.add(message);
		return "" + message.id;
	}

	private static Message last(Topic topic) {
		return topic.messages.get(topic.messages.size() - 1);
	}

	private static String pubDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/** Text the parsers read through Html.fromHtml is escaped once for HTML, then once for XML by tag. */
	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String tag(String name, Object value) {
		return "<" + name + ">" + html(String.valueOf(value)) + "</" + name + ">";
	}

	// ---- helpers ----

	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}

	/** Form fields; a field without "=" is present and empty. */
	private static Map<String, String> form(String text, Charset charset) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : text.split("&")) {
			int equals = field.indexOf('=');
			if (!field.isEmpty()) {
				fields.put(URLDecoder.decode(equals < 0 ? field : field.substring(0, equals), charset),
						equals < 0 ? "" : URLDecoder.decode(field.substring(equals + 1), charset));
			}
		}
		return fields;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
