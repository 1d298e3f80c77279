/*
 * Stores the app's lesson, course, playlist, advertisement, search and watch records in one SQLite
 * database through a single process-wide helper. Each table comes from a model class listed in
 * DB_CLASSES, and AnnotationUtils turns those classes into create and drop SQL, table names,
 * ContentValues and, when reading, objects built from the current cursor row. Callers get the
 * helper from sharedInstance; most public methods then open the writable database themselves, run
 * their query or change, and close any cursor they opened. Most list getters return null rather
 * than an empty list when no row matches, and several write paths delete the old rows for a key
 * before inserting new ones.
 */
package com.norsanix.wendaolesson.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selvelio.wktkernel.Course;
import com.selvelio.wktkernel.CourseManager;
import com.norsanix.wendaolesson.database.annotation.AnnotationUtils;
import com.norsanix.wendaolesson.model.Advertise;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.CourseNotification;
import com.norsanix.wendaolesson.model.CoursePoints;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.OrderInfo;
import com.norsanix.wendaolesson.model.Playlist;
import com.norsanix.wendaolesson.model.PlaylistLesson;
import com.norsanix.wendaolesson.model.SearchHistory;
import com.norsanix.wendaolesson.model.WatchInfo;
import com.norsanix.wendaolesson.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "data.db";
	/**
	 * Changing this number makes onUpgrade run on existing installs, and onUpgrade drops and
	 * recreates every table, so all stored rows are lost.
	 */
	private static final int DB_VERSION = 2;

	/**
	 * close clears this, so the next sharedInstance call builds a fresh helper.
	 */
	private static DbHelper sInstance = null;
	/**
	 * Guards only the creation and lookup of sInstance. close and isAvailable use the per-instance
	 * LOCK instead, so the two sections do not exclude each other.
	 */
	private static final Object GET_LOCK = new Object();

	/**
	 * Table classes
	 */
	private static Class<?>[] DB_CLASSES = { 
		Advertise.class, 
		LessonInfo.class,
		CourseInfo.class, 
		CourseDetail.class, 
		CourseNotification.class,
		CoursePoints.class, 
		Playlist.class, 
		SearchHistory.class, 
		OrderInfo.class,
		WatchInfo.class,
		PlaylistLesson.class
	};

	/**
	 * Lock for synchronization
	 */
	private final Object LOCK = new Object();

	private DbHelper(Context context) {
		// A null cursor factory selects the default cursors. The framework compares DB_VERSION
		// with the stored version when the database is first opened, then calls onCreate or
		// onUpgrade.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Get shared instance of DB helper.
	 */
	public static DbHelper sharedInstance(Context context) {
		// The context from the first call is the one kept; while the instance exists, later
		// callers' contexts are ignored.
		synchronized (GET_LOCK) {
			if (null == sInstance) {
				sInstance = new DbHelper(context);
			}
			return sInstance;
		}
	}

	@Override
	public void close() {
		// The shared reference is nulled before closing, so a later sharedInstance call creates a
		// new helper instead of returning this closed one.
		synchronized (LOCK) {
			sInstance = null;
			super.close();
		}
	}

	public boolean isAvailable() {
		synchronized (LOCK) {
			// getWritableDatabase opens the database, and creates or upgrades it if needed, so
			// this check can do disk work on first use. It reports false once close has cleared
			// sInstance.
			return (sInstance != null) && (getWritableDatabase() != null);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onOpen(db);
		// Tables are created in DB_CLASSES order. The default playlist insert must come after this
		// loop because it queries and writes the Playlist table.
		for (Class<?> dbClass : DB_CLASSES) {
			db.execSQL(AnnotationUtils.getCreationSql(dbClass));
		}
		// 插入默认播放列表
		insertDefaultPlaylist(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 重置整个数据库
		for (Class<?> dbClass : DB_CLASSES) {
			// Every table in DB_CLASSES is dropped whatever oldVersion and newVersion are, and
			// onCreate then rebuilds the schema, so an upgrade keeps no data. A new model class
			// must be added to DB_CLASSES to be dropped and created here.
			db.execSQL(AnnotationUtils.getDropSql(dbClass));
		}
		onCreate(db);
	}

	/**
	 * Matches the exact class against DB_CLASSES; a subclass of a listed model yields false.
	 */
	public boolean containsTable(Class<?> tableClass) {
		return Arrays.asList(DB_CLASSES).contains(tableClass);
	}

	/**
	 * Each value is converted with String.valueOf, so numbers become their decimal text. A null
	 * value becomes the four-letter string "null", which matches only a column holding that text,
	 * not SQL NULL.
	 */
	private static String[] selectionArgs(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	/********************** 常用数据库操作 ***************************/
	
	/**
	 * 插入数据表记录
	 *
	 */
	public void insertCommonObject(SQLiteDatabase db, Object obj) {
		// The table is chosen from the object's own class, and its mapped fields become the column
		// values. The insert's return value is discarded, so the caller does not learn whether the
		// row was written.
		db.insert(AnnotationUtils.getTableName(obj.getClass()), null,
				AnnotationUtils.getContentValues(obj));
	}
	
	/**
	 * 更新数据表记录
	 *
	 */
	public void updateCommonObject(SQLiteDatabase db, Object obj, String condition) {
		// The condition is raw SQL with no bound arguments, so callers must write any values into
		// it themselves. A null condition updates every row of the table.
		db.update(AnnotationUtils.getTableName(obj.getClass()), AnnotationUtils.getContentValues(obj), condition, null);
	}
	
	/**
	 * 删除数据表中的记录
	 *
	 */
	public void deleteCommonObject(SQLiteDatabase db, Object obj, String condition) {
		// obj only selects the table; the condition alone decides which rows go, and a null
		// condition empties the table.
		db.delete(AnnotationUtils.getTableName(obj.getClass()), condition, null);
	}
	
	
	/********************** 菜单课程 LessonInfo ***************************/
	
	/**
	 * 清除菜单课程
	 */
	public void deleteLessonInfoByType(int type) {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(LessonInfo.class);
		// type is an int, so concatenating it into the WHERE clause keeps the SQL well formed. For
		// example, type 2 deletes every row whose type column is 2.
		String condition = "type == " + type;
		sqLiteDatabase.delete(tableName, condition, null);
	}

	/**
	 * 批量插入课程菜单
	 * 
	 * @param courseList
	 */
	public void insertLessonInfo(List<LessonInfo> courseList) {
		// Null or empty input returns before the database is opened.
		if (courseList == null || courseList.size() == 0) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		AnnotationUtils.getTableName(LessonInfo.class);
		// All inserts share one transaction, so they are written together.
		// setTransactionSuccessful must come before endTransaction, or the whole batch is rolled
		// back.
		db.beginTransaction();
		for (LessonInfo info : courseList) {

			insertCommonObject(db, info);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * 根据CourseId取出所有菜单课程
	 */
	public List<LessonInfo> getLessonInfoListByCourse(String courseId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(LessonInfo.class);
		// Only type 0 rows of the course are returned; rows of other types for the same course are
		// ignored.
		String condition = "courseId == ? AND type == 0";
		Cursor cursor = db.query(tableName, null, condition,
				selectionArgs(courseId), null, null, null);
		List<LessonInfo> list = null;
		// With no matching row this returns null, not an empty list. Unlike the type query below,
		// rows that map to null are still added here.
		if (cursor.moveToFirst()) {
			list = new ArrayList<LessonInfo>(cursor.getCount());
			do {
				LessonInfo obj = (LessonInfo) AnnotationUtils.objectForCursor(
						cursor, LessonInfo.class);
				list.add(obj);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	
	/**
	 * 根据菜单类型取出所有课程
	 */
	public List<LessonInfo> getLessonInfoListByType(int type) {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(LessonInfo.class);
		List<LessonInfo> list = null;
		Cursor cursor;
		// 类型3：从缓存管理器中取出已缓存的课程
		if(type == LessonInfo.TYPE_CACHED){
			CourseManager courseManager = Global.getInstance().getCacheManager();
			int cacheCount = courseManager.getCount();
			// An empty cache returns null. A non-empty cache whose guids match no row returns an
			// empty list instead.
			if(cacheCount <= 0){
				return null;
			}
			list = new ArrayList<LessonInfo>(cacheCount);
			for(int i = 0; i < cacheCount; i ++){
				Course course = courseManager.getCourse(i);
				com.selvelio.wktkernel.CourseInfo courseInfo = course.getCourseInfo();
				courseInfo.getName();
				String guid = course.getGuid();
				String condition = "fileGuid == ?";
				cursor = sqLiteDatabase.query(tableName, null, condition,
						selectionArgs(guid), null, null, null);
				if (cursor.moveToFirst()) {
					LessonInfo lessonInfo = (LessonInfo) AnnotationUtils.objectForCursor(
							cursor, LessonInfo.class);
					if(lessonInfo != null){
						list.add(lessonInfo);
					}
				}
				cursor.close();
			}
			// The list follows the cache manager's index order, reversed, so the course at the
			// highest index comes first. For example, cached indexes 0, 1 and 2 yield lessons for
			// 2, 1 and 0, and any guid without a row is skipped.
			Collections.reverse(list);
		}else{
			// Any other type is a plain column match, in whatever order SQLite returns the rows,
			// since no orderBy is given.
			String condition = "type == " + type;
			cursor = sqLiteDatabase.query(tableName, null, condition,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				list = new ArrayList<LessonInfo>(cursor.getCount());
				do {
					LessonInfo obj = (LessonInfo) AnnotationUtils.objectForCursor(
							cursor, LessonInfo.class);
					if(obj != null){
						list.add(obj);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 获取播放列表下的所有LessonInfo
	 */
	public List<LessonInfo> getLessonInfoListByPlaylist(int playlistId) {
		// PlaylistLesson表中获取所有playlistId 为${playlistId} 的lessonId;
		
		if(playlistId < 0) return null;
		
		// Negative ids have already returned null. Here the PlaylistLesson rows of the playlist
		// are read, and each lessonId is resolved with a separate lookup.
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(PlaylistLesson.class);
		String condition = "playlistId == " + playlistId;
		Cursor cursor = sqLiteDatabase.query(tableName, null, condition, null, null, null, null);
		
		// table lessonInfo中取出每一章中${lessonID} 的lesson记录
		List<LessonInfo> lessonList = null;
		if (cursor.moveToFirst()) {
			lessonList = new ArrayList<LessonInfo>(cursor.getCount());
			do {
				PlaylistLesson playlistlesson = (PlaylistLesson) AnnotationUtils.objectForCursor(cursor, PlaylistLesson.class);
				// Each link row costs one more query. A lessonId with no LessonInfo row is
				// skipped, so the result can be shorter than the link count, and it keeps the link
				// table's unsorted query order.
				LessonInfo lessoninfo = getLessonInfoByLessonId(playlistlesson.lessonId);
				
				if(lessoninfo != null ){
					lessonList.add(lessoninfo);
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return lessonList;
	}
	
	public LessonInfo getLessonInfoByLessonId(String lessonId) {
		// 同一lessonId可能有多条记录，重复项只保留最后读到的一条
		if(lessonId == null){ return null; }
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(LessonInfo.class);
		String condition = "lessonId == ?";
		
		Cursor cursor = sqLiteDatabase.query(tableName, null, condition, selectionArgs(lessonId), null, null, null);
		LessonInfo takeLessonInfo = null;
		if (cursor.moveToFirst()) {
			List<LessonInfo> list = new ArrayList<LessonInfo>(cursor.getCount());
			do {
				LessonInfo lessonInfo = (LessonInfo) AnnotationUtils.objectForCursor(cursor, LessonInfo.class);
				// The first row is stored as is. For each later non-null row, the loop removes the
				// stored entry with the same lessonId before the new row is appended, so the list
				// keeps one entry and index 0 ends as the most recently read row.
				if(list.size() == 0){
					list.add(lessonInfo);
					continue;
				}else{
					for(int i = 0; i< list.size(); i++){
						LessonInfo lessonInfoTemp = list.get(i);
						if(lessonInfo != null && lessonInfo.lessonId.equals(lessonInfoTemp.lessonId)){									
							 list.remove(i);
						}
					}	
				}
				list.add(lessonInfo);
			}
			while (cursor.moveToNext());
			takeLessonInfo = list.get(0);
		}
		cursor.close();
		return takeLessonInfo;
	}
	

	/**
	 * 根据时间最新学习记录取出所有LessonInfo
	 */
	public List<LessonInfo> getLessonInfoListByTime() {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(WatchInfo.class);
		// Only watch records with a positive latestLearnTime are used, newest first, and each is
		// resolved to its lesson through getLessonInfoByLessonId.
		String condition = "latestLearnTime > 0" ;
		String orderBy = "latestLearnTime desc" ;
		Cursor cursor = sqLiteDatabase.query(tableName, null, condition,
					null, null, null, orderBy);
		List<LessonInfo> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<LessonInfo>(cursor.getCount());
			do {
				WatchInfo watchInfo = (WatchInfo) AnnotationUtils.objectForCursor(
						cursor, WatchInfo.class);
				LessonInfo lessonInfo = getLessonInfoByLessonId(watchInfo.lessonId);
				// Watch records whose lessonId has no LessonInfo row are dropped. continue still
				// advances the cursor, because the do-while test runs.
				if(lessonInfo == null){
					continue;
				}
				/*******************去除重复的数据项*start***************/
				if(list == null || list.size()==0){
					list.add(lessonInfo);
				}
				else{
					for(int i = 0; i< list.size(); i++){
						LessonInfo lessonInfoTemp = list.get(i);
						if(lessonInfo.lessonId.equals(lessonInfoTemp.lessonId)){									
							 list.remove(i);
						}
					}	
					// After placement the lesson takes the current record's latestLearnTime, so in
					// the example above A ends with 10, the time from the last of its records that
					// was read.
					list.add(lessonInfo);
				}
				/*******************去除重复的数据项*end***************/
				lessonInfo.latestLearnTime = watchInfo.latestLearnTime;
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	

	/**
	 * 批量插入课程菜单
	 * 
	 * @param courseList
	 */
	public void insertLessonInfo(List<LessonInfo> courseList, String courseId) {
		if (courseList == null || courseList.size() == 0) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(LessonInfo.class);
		//强制更新，先删除
		String condition = "courseId == ? AND type == 0";
		// These deletes run outside the transaction below. The second delete removes every row of
		// the course whatever its type, so the course keeps no earlier rows of any type before
		// courseList is inserted.
		db.delete(tableName, condition, selectionArgs(courseId));
		condition = "courseId == ? ";
		db.delete(tableName, condition, selectionArgs(courseId));
			
		db.beginTransaction();
		for (LessonInfo info : courseList) {
			insertCommonObject(db, info);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 *	课程在播放列表中已存在则更新，否则添加到播放列表中
	 */
	public synchronized void updatePlaylistLesson(LessonInfo info, Playlist playlist){
		if(info == null) return;
		
		// The link row holds only the lesson id and the playlist id. The synchronized methods lock
		// on this helper, a different monitor from LOCK and GET_LOCK.
		PlaylistLesson currentLesson = new PlaylistLesson();
		currentLesson.lessonId = info.lessonId;
		currentLesson.playlistId = playlist.id;
		
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(PlaylistLesson.class);
		String condition = "playlistId == " + currentLesson.playlistId + " AND " + 
							"lessonId == ?";
		String[] conditionArgs = selectionArgs(currentLesson.lessonId);
		Cursor cursor = sqLiteDatabase.query(tableName, null, condition, conditionArgs, null, null, null);
		// An existing link is rewritten with the same two ids, so in effect a new link is inserted
		// only when none exists, and this method stores a lesson at most once per playlist.
		if(cursor.moveToFirst()){	
			// 进入，列表中已存
			sqLiteDatabase.update(tableName, AnnotationUtils.getContentValues(currentLesson), condition, conditionArgs);
		}else{
			// 进入，列表中没有，该Lesson需要添加到列表中
			sqLiteDatabase.insert(tableName, null, AnnotationUtils.getContentValues(currentLesson));
		}
		cursor.close();
	}
	
	/**
	 *	在播放列表中删除任意一课程的更新处理
	 */
	public synchronized void deletePlaylistLesson(LessonInfo info, int playlistID){
		if(info == null) return;
		
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(PlaylistLesson.class);
		String condition = "playlistId == " + playlistID + " AND " + 
							"lessonId == ?";
		// Removes only the link between this lesson and the playlist; the LessonInfo row itself
		// stays.
		int result = sqLiteDatabase.delete(tableName, condition, selectionArgs(info.lessonId));
		Logger.i("zxxtag", "Delete lesson:"+ info.name +"  result:" + result);
	}
	
	/**
	 *	更新播放列表中，所有的课程更新变化处理
	 */
	public synchronized void updatePlaylistAll(List<LessonInfo> list,int playlistId ){
		if(list == null) return;
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(PlaylistLesson.class);
		String condition = "playlistId == " + playlistId;
		// All links of the playlist are deleted first, then re-inserted one by one in list order
		// without a transaction, so each insert is written on its own. An empty list just clears
		// the playlist.
		int result = sqLiteDatabase.delete(tableName, condition, null);
		Logger.i("zxxtag", "updatePlaylistAll Delete lesson result:" + result);
		for(int i = 0; i < list.size() ; i++){
			PlaylistLesson playlistlesson = new PlaylistLesson();
			playlistlesson.lessonId = list.get(i).lessonId;
			playlistlesson.playlistId = playlistId;
			sqLiteDatabase.insert(tableName, null, AnnotationUtils.getContentValues(playlistlesson));
		}
	}
	
	
	/**
	 *	更新当前课程的学习时间
	 */
	public void updateLessonTime(LessonInfo info){
		if(info != null){
			// The new watch record carries only the lesson id and the time; its other fields keep
			// whatever values a new WatchInfo has.
			WatchInfo watchInfo = new WatchInfo();
			watchInfo.latestLearnTime = info.latestLearnTime;
			watchInfo.lessonId = info.lessonId;
			SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(WatchInfo.class);
			String condition = "lessonId == ?" ;
			String[] conditionArgs = selectionArgs(watchInfo.lessonId);
			Cursor cursor = sqLiteDatabase.query(tableName, null, condition,conditionArgs, null, null, null);
			// Any existing records for the lesson are deleted and one fresh row is inserted, so
			// the lesson keeps one watch record keyed by lessonId. insertOrUpdateWatchInfo keys
			// the same table by courseId instead.
			if (cursor.moveToFirst()) {
				sqLiteDatabase.delete(tableName, condition, conditionArgs);
			}
			sqLiteDatabase .insert(tableName, null, AnnotationUtils.getContentValues(watchInfo));
			cursor.close();
		}
	}

	/**
	 * 更新课程，不存在则插入
	 */
	public synchronized void updateLessonInfo(LessonInfo info) {
		if (info != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(LessonInfo.class);
			// A lesson is matched on both lessonId and courseId, so the same lessonId under
			// another course is inserted as a separate row. getLessonInfoByLessonId later has to
			// pick among such rows.
			String condition = "lessonId == ?"
					+ " AND courseId == ?";
			String[] conditionArgs = selectionArgs(info.lessonId, info.courseId);
			Cursor cursor = db.query(tableName, null, condition, conditionArgs, null,
					null, null);
			if (cursor.moveToFirst()) {
				db.update(tableName, AnnotationUtils.getContentValues(info),
						condition, conditionArgs);
			} else {
				db.insert(tableName, null, AnnotationUtils.getContentValues(info));
			}
			cursor.close();
		}
	}
	
	/**********************CourseInfo******************************/

	/**
	 * 修改curseInfo
	 * 
	 * @param info
	 */
	public void updateCourseInfo(CourseInfo info) {
		if (info != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(CourseInfo.class);
			String condition = "courseId == ?";
			String[] conditionArgs = selectionArgs(info.courseId);
			Cursor cursor = db.query(tableName, null, condition, conditionArgs, null,
					null, null);
			// Only an existing course is updated; a courseId with no row is ignored without an
			// insert, unlike insertOrUpdateCourseInfo.
			if (cursor.moveToFirst()) {
				db.update(tableName, AnnotationUtils.getContentValues(info),
						condition, conditionArgs);
			}
			cursor.close();
		}
	}

	/**
	 * 通过courseId获取CourseInfo
	 */
	
	public CourseInfo getCourseInfo(String courseId) {
		CourseInfo obj = null;
		if (courseId != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(CourseInfo.class);
			String condition = "courseId == ?";
			Cursor cursor = db.query(tableName, null, condition, selectionArgs(courseId), null,
					null, null);
			// If several rows share the courseId, only the first returned row is used.
			if (cursor.moveToFirst()) {
				obj = (CourseInfo) AnnotationUtils.objectForCursor(cursor, CourseInfo.class);
			}
			cursor.close();
		}
		return obj;
	}
	/**
	 * 取出购物车所有课程
	 */
	public List<CourseInfo> getCartList() {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CourseInfo.class);
		// Matches rows whose isCart column holds the text 'true'.
		String condition = "isCart == 'true'";
		Cursor cursor = db.query(tableName, null, condition, null, null,
				null, null);
		List<CourseInfo> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<CourseInfo>(cursor.getCount());
			do {
				CourseInfo obj = (CourseInfo) AnnotationUtils.objectForCursor(
						cursor, CourseInfo.class);
				if(obj != null){
					list.add(obj);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	

	/********************* 课程消息通知 CourseNotification ***************************/
	
	/**
	 * 批量插入课程公告
	 */
	public void insertCourseNotification(List<CourseNotification> courseNotificationList, String courseId) {
		if (courseNotificationList == null || courseNotificationList.size() == 0) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CourseNotification.class);
		String condition = "courseId == ?";
		//强制更新，先删除
		db.delete(tableName, condition, selectionArgs(courseId));
		// The course's old notices were deleted just above, outside this transaction, so the
		// stored set is replaced by the new list.
		db.beginTransaction();
		for (CourseNotification notice : courseNotificationList) {
			insertCommonObject(db, notice);
		}
		db.setTransactionSuccessful();
		db.endTransaction();

	}
	/**
	 * 根据CourseId取出所有课程公告
	 */
	public List<CourseNotification> getCourseNotification(String courseId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CourseNotification.class);
		String condition = "courseId == ?";
		Cursor cursor = db.query(tableName, null, condition,
				selectionArgs(courseId), null, null, null);
		List<CourseNotification> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<CourseNotification>(cursor.getCount());
			do {
				CourseNotification notification = (CourseNotification) AnnotationUtils.objectForCursor(
						cursor, CourseNotification.class);
				list.add(notification);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/*********************** CourseInfo ***************************/
	/**
	 * 插入或更新课程信息
	 * 
	 * @param courseInfo
	 */
	public void insertOrUpdateCourseInfo(CourseInfo courseInfo) {
		SQLiteDatabase db = this.getWritableDatabase();
		// An id of -1 marks a course not yet stored and leads to an insert. Any other id updates
		// the row with that id, and if no such row exists nothing is written.
		if (courseInfo.id != -1) {
			db.update(AnnotationUtils.getTableName(courseInfo.getClass()),
					AnnotationUtils.getContentValues(courseInfo),
					"id = " + courseInfo.id, null);
		} else {
			db.insert(AnnotationUtils.getTableName(courseInfo.getClass()),
					null, AnnotationUtils.getContentValues(courseInfo));
		}
	}
	
	/**
	 * 批量插入课程信息
	 * 
	 * @param courseList
	 */
	public void insertCourseInfo(List<CourseInfo> courseList) {
		if (courseList == null || courseList.size() == 0) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		AnnotationUtils.getTableName(CourseInfo.class);
		db.beginTransaction();
		for (CourseInfo info : courseList) {
			insertCommonObject(db, info);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * 根据CourseId取出CourseDetail
	 */
	public CourseDetail getCourseDetail(String courseId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String condition = "courseId == ?";
		String tableName = AnnotationUtils.getTableName(CourseDetail.class);
		Cursor cursor = db.query(tableName, null, condition, selectionArgs(courseId), null, null, null);
		CourseDetail detail = null;
		if (cursor.moveToFirst()) {
			detail = (CourseDetail) AnnotationUtils.objectForCursor(cursor, CourseDetail.class);
		}
		cursor.close();
		return detail;
	}
	
	/**
	 * 插入课程详情
	 * 
	 * @param detail
	 */
	public void insertCourseDetail(CourseDetail detail) {
		// A detail without a courseId is not stored, since neither getCourseDetail nor the delete
		// below could find it by that key.
		if (detail == null || detail.courseId == null ) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(detail.getClass());
		String condition = "courseId == ?";
		String[] conditionArgs = selectionArgs(detail.courseId);

		// Deleting before inserting keeps at most one detail row per courseId written through this
		// method.
		db.delete(tableName, condition, conditionArgs);
		insertCommonObject(db, detail);
	}
	
	/**
	 * 根据type取出所有课程
	 */
	public List<CourseInfo> getCourseInfoListByType(int type) {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CourseInfo.class);
		String condition = "type == " + type;
		Cursor cursor = db.query(tableName, null, condition,
				null, null, null, null);
		List<CourseInfo> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<CourseInfo>(cursor.getCount());
			do {
				CourseInfo obj = (CourseInfo) AnnotationUtils.objectForCursor(
						cursor, CourseInfo.class);
				list.add(obj);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	/**
	 * 根据Stage取出所有课程
	 */
	public List<CourseInfo> getCourseInfoListByStage(String stageId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CourseInfo.class);
		String condition = "stageId == ?";
		Cursor cursor = db.query(tableName, null, condition,
				selectionArgs(stageId), null, null, null);
		List<CourseInfo> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<CourseInfo>(cursor.getCount());
			do {
				CourseInfo obj = (CourseInfo) AnnotationUtils.objectForCursor(
						cursor, CourseInfo.class);
				list.add(obj);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * 清除所有课程信息
	 */
	public void deleteAllCourseInfoByType(int type) {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CourseInfo.class);
		// Removes every course of that type and leaves other types untouched.
		String condition = "type == " + type;
		sqLiteDatabase.delete(tableName, condition, null);
	}

	/**
	 * 清除所有课程信息
	 */
	public void deleteAllCourseInfoByStage(String stageId) {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CourseInfo.class);
		String condition = "stageId == ?";
		sqLiteDatabase.delete(tableName, condition, selectionArgs(stageId));
	}
	
	/********************** Advertisement ***************************/
	
	/**
	 * 批量插入广告
	 * 
	 * @param adList
	 */
	public void insertAdvertise(List<Advertise> adList) {
		if (adList == null || adList.size() == 0) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(Advertise.class);

		// clean old data
		db.delete(tableName, null, null);

		// The whole advertisement table was emptied just above, outside the transaction, so the
		// stored ads become exactly adList.
		db.beginTransaction();
		for (Advertise ad : adList) {
			insertCommonObject(db, ad);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * 取出所有广告
	 */
	public List<Advertise> getAdvertiseList() {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(Advertise.class);
		Cursor cursor = db.query(tableName, null, null,	null, null, null, null);
		List<Advertise> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<Advertise>(cursor.getCount());
			do {
				Advertise ad = (Advertise) AnnotationUtils.objectForCursor(
						cursor, Advertise.class);
				list.add(ad);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/********************** Course Points ***************************/
	
	/**
	 * 批量插入课程
	 * 
	 * @param courseList
	 */
	public void insertCoursePoints(List<CoursePoints> courseList, boolean deleteLast) {
		if (courseList == null || courseList.size() == 0) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CoursePoints.class);
		
		// With deleteLast false, the new points are appended to the existing rows; with true, the
		// table is emptied first for every course.
		if(deleteLast) {
			db.delete(tableName, null, null);
		}
		
		db.beginTransaction();
		for (CoursePoints course : courseList) {
			insertCommonObject(db, course);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 取出所有课程
	 */
	public List<CoursePoints> getCoursePoints() {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(CoursePoints.class);
		Cursor cursor = db.query(tableName, null, null,
				null, null, null, null);
		List<CoursePoints> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<CoursePoints>(cursor.getCount());
			do {
				CoursePoints obj = (CoursePoints) AnnotationUtils.objectForCursor(
						cursor, CoursePoints.class);
				list.add(obj);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/********************** Playlist ***************************/
	
	private void insertDefaultPlaylist(SQLiteDatabase db) {
		String tableName = AnnotationUtils.getTableName(Playlist.class);
		// The db passed in is used because this runs from onCreate while the helper is still
		// opening the database. The default playlist is inserted only if no row has isDefault
		// holding the text 'true'.
		String condition = "isDefault == 'true'";
		Cursor cursor = db.query(tableName, null, condition, null, null,
				null, null);
		// 插入数据库
		if(!cursor.moveToFirst()){
			Playlist list = new Playlist();
			list.name = "默认播放列表";
			list.isDefault = true;
			db.insert(tableName, null, AnnotationUtils.getContentValues(list));
		}
		cursor.close();
	}

	public void insertOrUpdatePlayList(Playlist playlist) {
		if (playlist != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(Playlist.class);
			// playlist.id is written straight into the condition. A playlist whose id matches no
			// row is inserted instead of updated.
			String condition = "id == " + playlist.id;
			Cursor cursor = db.query(tableName, null, condition, null, null,
					null, null);
			// 插入数据库
			if (cursor.moveToFirst()) {
				// 修改播放集合

				db.update(
						tableName,
						AnnotationUtils.getContentValues(playlist),
						"id == " + playlist.id, null);
			} else {
				db.insert(tableName, null,
						AnnotationUtils.getContentValues(playlist));
			}
			cursor.close();

		}
	}
	public List<Playlist> getPlaylist() {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(Playlist.class);
		Cursor cursor = db.query(tableName, null, null,
				null, null, null, null);
		List<Playlist> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<Playlist>(cursor.getCount());
			do {
				Playlist obj = (Playlist) AnnotationUtils.objectForCursor(
						cursor, Playlist.class);
				if(obj != null){
					list.add(obj);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}
	
	public PlaylistLesson getPlaylistLesson(int playlistId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(PlaylistLesson.class);
		// Only the first link row found for the playlist is returned, or null if the playlist has
		// none.
		String condition = "playlistId == '" + playlistId + "'";
		Cursor cursor = db.query(tableName, null, condition, null, null,
				null, null);
		PlaylistLesson obj = null;
		if (cursor.moveToFirst()) {
			obj = (PlaylistLesson) AnnotationUtils.objectForCursor(
					cursor, PlaylistLesson.class);
		}
		cursor.close();
		return obj;
	}

	public void deletePlaylist(Playlist playlist) {
		if (playlist != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(Playlist.class);
			// Only the Playlist row is deleted; this method leaves its PlaylistLesson links
			// untouched.
			String condition = "id == " + playlist.id;
			db.delete(tableName, condition, null);
		}
	}
	
	/********************** Search History ***************************/
	
	/**
	 * 插入搜索记录
	 * 
	 * @param history
	 */
	public void insertSearchHistory(SearchHistory history) {
		// Null histories and empty keys are ignored. An existing key is updated in place, so each
		// key is stored once and its row takes the new values, such as a later time.
		if (history != null && !TextUtils.isEmpty(history.key)) {
			SQLiteDatabase db = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(SearchHistory.class);
			String condition = "key == ?";
			String[] conditionArgs = new String[] { history.key };
			Cursor cursor = db.query(tableName, null, condition,
					conditionArgs, null, null, null);
			if(!cursor.moveToFirst()) {
				db.insert(tableName, null,
						AnnotationUtils.getContentValues(history));
			} else {
				db.update(tableName, AnnotationUtils.getContentValues(history), condition, conditionArgs);
			}
			
			cursor.close();
			
			String orderBy = "time asc" ;
			cursor = db.query(tableName, null, null,
								null, null, null, orderBy);
			int count = cursor.getCount();
			// With more than 4 rows, the cursor moves count - 4 steps from the oldest row to the
			// oldest row that should survive, and every row with an earlier time is deleted. For
			// example, 6 rows give targetIndex 2, the third oldest row, so the two oldest go; rows
			// sharing its time are all kept.
			if(cursor.moveToFirst() && count > 4) {
				//只保留最新的4条
				int targetIndex = count - 4;
				cursor.move(targetIndex);
				
				int columnIndex = cursor.getColumnIndex("time");
				long deleteTime = cursor.getLong(columnIndex);
				String deleteCondition = "time < " + deleteTime;
				db.delete(tableName, deleteCondition, null);
			}
			
			cursor.close();
			
		}
	}
	
	public void clearSearchHistory() {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(SearchHistory.class);
		db.delete(tableName, null, null);
	}

	/**
	 * 取出所有搜索记录
	 */
	public List<SearchHistory> getSearchHistory() {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(SearchHistory.class);
		// The newest searches come first.
		String orderBy = "time desc" ;
		Cursor cursor = db.query(tableName, null, null,
									null, null, null, orderBy);
		List<SearchHistory> list = null;
		if (cursor.moveToFirst()) {
			list = new ArrayList<SearchHistory>(cursor.getCount());
			do {
				SearchHistory obj = (SearchHistory) AnnotationUtils.objectForCursor(
						cursor, SearchHistory.class);
				if(obj != null){
					list.add(obj);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	/************************ WatchInfo ********************/
	
	/**
	 * 插入最新观看记录
	 * 
	 * @param info
	 */
	public void insertOrUpdateWatchInfo(WatchInfo info) {
		if (info != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String tableName = AnnotationUtils.getTableName(WatchInfo.class);
			// This upsert keys WatchInfo by courseId, so a course keeps one record here, while
			// updateLessonTime keeps one record per lessonId in the same table.
			String condition = "courseId == ?";
			String[] conditionArgs = selectionArgs(info.courseId);
			Cursor cursor = db.query(tableName, null, condition, conditionArgs, null,
					null, null);
			if (cursor.moveToFirst()) {
				db.update(
						tableName,
						AnnotationUtils.getContentValues(info),
						condition, conditionArgs);

			} else {
				db.insert(tableName, null,
						AnnotationUtils.getContentValues(info));
			}
			cursor.close();
		}
	}

	public WatchInfo getWatchInfo(String courseId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = AnnotationUtils.getTableName(WatchInfo.class);
		String condition = "courseId == ?";
		Cursor cursor = db.query(tableName, null, condition,
				selectionArgs(courseId), null, null, null);
		WatchInfo obj = null;
		// Returns the first record for the course, or null if there is none.
		if (cursor.moveToFirst()) {
			obj = (WatchInfo) AnnotationUtils.objectForCursor(
					cursor, WatchInfo.class);
		}
		cursor.close();
		return obj;
	}
}
