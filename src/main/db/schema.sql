-- Schema and seed of the app's database (MCCDatabase). dbAdapter copies it from assets/Database/splitdb.a
-- on first start. The asset is made from this file with the sqlite3 CLI:
--   rm -f src/main/assets/Database/splitdb.a && sqlite3 src/main/assets/Database/splitdb.a < src/main/db/schema.sql
-- Conventions: m*Id local id, s*Id server id (0 = not synced); mSyncStatusId 0 clean, 1 add, 2 update, 3 delete;
-- dates TEXT yyyy-MM-dd; booleans INTEGER 0/1. Tables read with SELECT * at fixed offsets keep their column
-- order and count (mJournal 5, mJournalEntry 10, mMealType 5, mFoodHistory 19, mExerciseJournalEntry 7,
-- mExercise 9, mExerciseCategory 5).
PRAGMA user_version = 3;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE mUser (mUserId INTEGER PRIMARY KEY AUTOINCREMENT, sUserId INTEGER NOT NULL DEFAULT 0,
	CalorieTarget INTEGER NOT NULL DEFAULT 0, IsAuthenticated INTEGER NOT NULL DEFAULT 0, LastLoginDate TEXT,
	LastSynchDate TEXT, Email TEXT, mSyncStatusId INTEGER NOT NULL DEFAULT 0, LastWeightSyncDate TEXT,
	Height INTEGER NOT NULL DEFAULT 0,		-- inches
	Birthdate TEXT, Gender TEXT,			-- 'M' / 'F'
	GoalWeight REAL NOT NULL DEFAULT 0, StartingWeight REAL NOT NULL DEFAULT 0,	-- lbs
	ActivityLevel INTEGER NOT NULL DEFAULT 0);

CREATE TABLE mUserWeightHistory (mUserWeightHistoryId INTEGER PRIMARY KEY AUTOINCREMENT,
	mUserId INTEGER NOT NULL, Weight REAL NOT NULL, Date TEXT NOT NULL, mSyncStatusId INTEGER NOT NULL DEFAULT 0);

CREATE TABLE mMealType (mMealTypeId INTEGER PRIMARY KEY, sMealTypeId INTEGER NOT NULL,
	MealType TEXT NOT NULL, SortOrder INTEGER NOT NULL, DateCreated TEXT);

CREATE TABLE mUserMealType (mUserId INTEGER NOT NULL, mMealTypeId INTEGER NOT NULL);

CREATE TABLE mFoodHistory (mFoodHistoryId INTEGER PRIMARY KEY AUTOINCREMENT, sFoodHistoryId INTEGER NOT NULL DEFAULT 0,
	FoodName TEXT NOT NULL, ServingSize REAL NOT NULL DEFAULT 1, ServingUnit TEXT NOT NULL DEFAULT '',
	Calories REAL NOT NULL DEFAULT 0, TotalFat REAL NOT NULL DEFAULT 0, SaturatedFat REAL NOT NULL DEFAULT 0,
	Cholesterol REAL NOT NULL DEFAULT 0, Sodium REAL NOT NULL DEFAULT 0, Carbs REAL NOT NULL DEFAULT 0,
	Protein REAL NOT NULL DEFAULT 0, IsActive INTEGER NOT NULL DEFAULT 1, IsUserFood INTEGER NOT NULL DEFAULT 0,
	IsGeneric INTEGER NOT NULL DEFAULT 0, IsRestaurant INTEGER NOT NULL DEFAULT 0, IsStore INTEGER NOT NULL DEFAULT 0,
	mSyncStatusId INTEGER NOT NULL DEFAULT 0, Source TEXT);
CREATE INDEX ixFoodHistoryName ON mFoodHistory (FoodName COLLATE NOCASE);
CREATE INDEX ixFoodHistorySid ON mFoodHistory (sFoodHistoryId);

-- no IsActive/FoodName here: the food queries use them unqualified
CREATE TABLE mCustomFood (mCustomFoodId INTEGER PRIMARY KEY AUTOINCREMENT, mFoodHistoryId INTEGER NOT NULL,
	sCustomFoodId INTEGER NOT NULL DEFAULT 0, mSyncStatusId INTEGER NOT NULL DEFAULT 0, DateAdded TEXT DEFAULT CURRENT_DATE,
	mUserId INTEGER NOT NULL);

CREATE TABLE mJournal (mJournalId INTEGER PRIMARY KEY AUTOINCREMENT, sJournalId INTEGER NOT NULL DEFAULT 0,
	mUserId INTEGER NOT NULL, JournalDate TEXT NOT NULL, mSyncStatusId INTEGER NOT NULL DEFAULT 0);

CREATE TABLE mJournalEntry (mJournalEntryId INTEGER PRIMARY KEY AUTOINCREMENT, sJournalEntryId INTEGER NOT NULL DEFAULT 0,
	mFoodHistoryId INTEGER, mJournalId INTEGER NOT NULL, Calories REAL NOT NULL DEFAULT 0, Servings REAL NOT NULL DEFAULT 0,
	DateCreated TEXT, IsActive INTEGER NOT NULL DEFAULT 1, mMealTypeId INTEGER, mSyncStatusId INTEGER NOT NULL DEFAULT 0);

CREATE TABLE mExerciseJournalEntry (mExerciseJournalEntryId INTEGER PRIMARY KEY AUTOINCREMENT,
	sExerciseJournalEntryId INTEGER NOT NULL DEFAULT 0, mExerciseId INTEGER NOT NULL, mJournalId INTEGER NOT NULL,
	DurationMins INTEGER NOT NULL DEFAULT 0, CurrentWeightLbs REAL NOT NULL DEFAULT 0, mSyncStatusId INTEGER NOT NULL DEFAULT 0);

CREATE TABLE mExercise (mExerciseId INTEGER PRIMARY KEY AUTOINCREMENT, sExerciseId INTEGER NOT NULL DEFAULT 0,
	mExerciseCategoryId INTEGER NOT NULL, ExerciseName TEXT NOT NULL, ExerciseDescription TEXT,
	METS REAL NOT NULL DEFAULT 0, ExerciseIntensity TEXT, IsActive INTEGER NOT NULL DEFAULT 1, Display INTEGER NOT NULL DEFAULT 1);

CREATE TABLE mExerciseCategory (mExerciseCategoryId INTEGER PRIMARY KEY, sExerciseCategoryId INTEGER NOT NULL DEFAULT 0,
	CategoryName TEXT NOT NULL, Description TEXT, IsActive INTEGER NOT NULL DEFAULT 1);

-- Meal types: ids fixed by MCCMealTimeDialog (1..10), local id = server id; 1, 3, 5, 6 always shown.
-- SortOrder orders the journal's sections.
INSERT INTO mMealType VALUES
	(1,1,'Breakfast',2,'2012-01-01'), (2,2,'Early Morning Snack',1,'2012-01-01'),
	(3,3,'Lunch',5,'2012-01-01'), (4,4,'Mid-Morning Snack',4,'2012-01-01'),
	(5,5,'Snack',7,'2012-01-01'), (6,6,'Dinner',8,'2012-01-01'),
	(7,7,'Second Breakfast',3,'2012-01-01'), (8,8,'Late Lunch',6,'2012-01-01'),
	(9,9,'Late Dinner',9,'2012-01-01'), (10,10,'Midnight Snack',10,'2012-01-01');

-- Categories: id i+1 = entry i of R.array.exercise_categories.
INSERT INTO mExerciseCategory VALUES
	(1,1,'Aerobics','Aerobic classes',1), (2,2,'Cycling','Bicycling',1),
	(3,3,'Running','Running, jogging',1), (4,4,'Walking','Walking',1);

-- (mExerciseId, sExerciseId, mExerciseCategoryId, ExerciseName, ExerciseDescription, METS, ExerciseIntensity, IsActive, Display)
INSERT INTO mExercise VALUES
	(1,101,3,'Running, 6 mph (10 min/mile)','Running at 6 mph',9.8,'Moderate',1,1),
	(2,102,3,'Jogging, general','Jogging',7.0,'Light',1,1),
	(3,103,2,'Bicycling, 12-14 mph','Leisure cycling',8.0,'Moderate',1,1),
	(4,104,4,'Walking, 3.0 mph','Moderate pace',3.3,'Light',1,1),
	(5,105,1,'Aerobics, low impact','Low impact class',5.0,'Light',1,1),
	(6,106,1,'Aerobics, high impact','High impact class',7.3,'Vigorous',1,1),
	(7,107,2,'Bicycling, stationary, moderate','Stationary bike',6.8,'Moderate',1,1),
	(8,108,3,'Running, 8 mph (7.5 min/mile)','Running at 8 mph',11.8,'Vigorous',1,1),
	(9,109,4,'Walking, brisk, 4.0 mph','Brisk pace',5.0,'Moderate',1,1),
	(10,110,4,'Hiking, cross country','Hiking',6.0,'Moderate',1,1);

-- Food catalogue: (mFoodHistoryId, sFoodHistoryId, FoodName, ServingSize, ServingUnit, Calories, TotalFat g,
-- SaturatedFat g, Cholesterol mg, Sodium mg, Carbs g, Protein g, IsActive, IsUserFood, IsGeneric, IsRestaurant,
-- IsStore, mSyncStatusId, Source)
INSERT INTO mFoodHistory VALUES
	(1,5001,'Apple, raw, with skin',1,'medium',95,0.3,0.1,0,2,25,0.5,1,0,1,0,0,0,NULL),
	(2,5002,'Apples, dried',0.25,'cup',52,0.1,0,0,19,14,0.2,1,0,1,0,0,0,NULL),
	(3,5003,'Apple, green',1,'medium',80,0.2,0,0,1,21,0.4,1,0,1,0,0,0,NULL),
	(4,5004,'Apple juice',1,'cup',114,0.3,0.1,0,10,28,0.2,1,0,1,0,0,0,NULL),
	(5,5005,'Applesauce, unsweetened',0.5,'cup',51,0.1,0,0,2,14,0.2,1,0,1,0,0,0,NULL),
	(6,5006,'Banana',1,'medium',105,0.4,0.1,0,1,27,1.3,1,0,1,0,0,0,NULL),
	(7,5007,'Orange',1,'medium',62,0.2,0,0,0,15,1.2,1,0,1,0,0,0,NULL),
	(8,5008,'Orange juice',1,'cup',112,0.5,0.1,0,2,26,1.7,1,0,1,0,0,0,NULL),
	(9,5009,'Strawberries',1,'cup',49,0.5,0,0,2,12,1,1,0,1,0,0,0,NULL),
	(10,5010,'Grapes',1,'cup',104,0.2,0.1,0,3,27,1.1,1,0,1,0,0,0,NULL),
	(11,5011,'Carrots, raw',1,'medium',25,0.1,0,0,42,6,0.6,1,0,1,0,0,0,NULL),
	(12,5012,'Broccoli, cooked',1,'cup',55,0.6,0.1,0,64,11,3.7,1,0,1,0,0,0,NULL),
	(13,5013,'Salad, green, garden',1.5,'cup',15,0.2,0,0,20,3,1.2,1,0,1,0,0,0,NULL),
	(14,5014,'Potato, baked',1,'medium',161,0.2,0.1,0,17,37,4.3,1,0,1,0,0,0,NULL),
	(15,5015,'French fries',1,'serving',365,17,2.3,0,246,48,4,1,0,0,1,0,0,NULL),
	(16,5016,'Rice, white, cooked',1,'cup',205,0.4,0.1,0,2,45,4.3,1,0,1,0,0,0,NULL),
	(17,5017,'Rice, brown, cooked',1,'cup',216,1.8,0.4,0,10,45,5,1,0,1,0,0,0,NULL),
	(18,5018,'Pasta, spaghetti, cooked',1,'cup',221,1.3,0.2,0,1,43,8.1,1,0,1,0,0,0,NULL),
	(19,5019,'Bread, whole wheat',1,'slice',69,0.9,0.2,0,132,12,3.6,1,0,1,0,0,0,NULL),
	(20,5020,'Bread, white',1,'slice',67,0.8,0.2,0,130,13,1.9,1,0,1,0,0,0,NULL),
	(21,5021,'Bagel, plain',1,'medium',277,1.4,0.2,0,443,55,11,1,0,0,0,1,0,NULL),
	(22,5022,'Oatmeal, cooked',1,'cup',166,3.6,0.6,0,9,28,5.9,1,0,1,0,0,0,NULL),
	(23,5023,'Cereal, corn flakes',1,'cup',100,0.2,0.1,0,200,24,2,1,0,0,0,1,0,NULL),
	(24,5024,'Egg, whole, boiled',1,'large',78,5.3,1.6,186,62,0.6,6.3,1,0,1,0,0,0,NULL),
	(25,5025,'Egg, scrambled',1,'large',91,6.7,2,169,88,1,6.1,1,0,1,0,0,0,NULL),
	(26,5026,'Chicken breast, roasted',3,'oz',140,3,0.9,72,63,0,26,1,0,1,0,0,0,NULL),
	(27,5027,'Beef, ground, 85% lean, cooked',3,'oz',215,13,5,77,61,0,22,1,0,1,0,0,0,NULL),
	(28,5028,'Salmon, baked',3,'oz',175,10.5,2.1,54,52,0,18.8,1,0,1,0,0,0,NULL),
	(29,5029,'Tuna, canned in water',3,'oz',99,0.7,0.2,26,287,0,21.7,1,0,0,0,1,0,NULL),
	(30,5030,'Milk, 2%',1,'cup',122,4.8,3.1,20,115,12,8.1,1,0,1,0,0,0,NULL),
	(31,5031,'Milk, skim',1,'cup',83,0.2,0.1,5,103,12,8.3,1,0,1,0,0,0,NULL),
	(32,5032,'Yogurt, plain, low fat',1,'cup',154,3.8,2.5,15,172,17,12.9,1,0,1,0,0,0,NULL),
	(33,5033,'Cheese, cheddar',1,'oz',114,9.4,6,28,176,0.4,7,1,0,1,0,0,0,NULL),
	(34,5034,'Butter',1,'tbsp',102,11.5,7.3,31,91,0,0.1,1,0,1,0,0,0,NULL),
	(35,5035,'Peanut butter',2,'tbsp',188,16,3.3,0,147,6,8,1,0,1,0,0,0,NULL),
	(36,5036,'Almonds',1,'oz',164,14.2,1.1,0,0,6.1,6,1,0,1,0,0,0,NULL),
	(37,5037,'Pizza, cheese',1,'slice',285,10.4,4.8,18,640,36,12.2,1,0,0,1,0,0,NULL),
	(38,5038,'Hamburger, single patty',1,'sandwich',354,17,6,52,497,29,20,1,0,0,1,0,0,NULL),
	(39,5039,'Coffee, brewed',1,'cup',2,0,0,0,5,0,0.3,1,0,1,0,0,0,NULL),
	(40,5040,'Cola',12,'oz',140,0,0,0,45,39,0,1,0,0,0,1,0,NULL),
	(41,5041,'Chocolate chip cookie',1,'medium',78,3.7,1.3,5,58,11,0.9,1,0,0,0,1,0,NULL);
