/*
 * Maps content URIs onto the viewedJob table, whose rows hold a did value and a sentToActionStats
 * column along with rowId and rowCreated. onCreate must fill the matcher, MIME map and projection
 * map before the other methods run. Each of those methods routes on the match code and throws
 * IllegalArgumentException for unknown URIs. In query, update and delete, an item URI's number is
 * matched against the did column, while insert builds the URI it returns from the new rowId.
 * Writes go through DBHelper.getDB and, on success, end with notifyChange.
 */
package com.cyrerix.SugarDrone.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.cyrerix.SugarDrone.Utils.DBHelper;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.HashMap;

public class ViewedJobContentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.cyrerix.SugarDrone.ViewedJob";

	public static final String TABLENAME = "viewedJob";
	public static final String URIBASE = "content://" + AUTHORITY + "/"
			+ TABLENAME + "/";

	/**
	 * Match codes: JOB for the table, JOB_ID for a numeric item path.
	 */
	private static final int JOB = 1;
	private static final int JOB_ID = 2;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final HashMap<String, String> type = new HashMap<String, String>();
	/**
	 * Identity map of the four columns. Queries may request only these, and a null projection
	 * returns all four.
	 */
	private final HashMap<String, String> projections = new HashMap<String, String>();

	// Columns for table
	public static final String TABLE_COLUMN_ROWID = "rowId";
	public static final String TABLE_COLUMN_CREATED = "rowCreated";
	public static final String TABLE_COLUMN_DID = "did";
	public static final String TABLE_COLUMN_SENT_TO_ACTION_STATS = "sentToActionStats";

	private void setupUriMatcherRule() {
		matcher.addURI(AUTHORITY, TABLENAME, JOB);
		// The "#" wildcard accepts digits only, so the did value later placed in SQL text is
		// numeric.
		matcher.addURI(AUTHORITY, TABLENAME + "/#", JOB_ID);
	}

	private void setupTypeHashMap() {
		type.put(Integer.toString(JOB), ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/" + TABLENAME);
		type.put(Integer.toString(JOB_ID), ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/" + TABLENAME);
	}

	private void setupProjectionHashMap() {
		projections.put(TABLE_COLUMN_ROWID, TABLE_COLUMN_ROWID);
		projections.put(TABLE_COLUMN_CREATED, TABLE_COLUMN_CREATED);
		projections.put(TABLE_COLUMN_DID, TABLE_COLUMN_DID);
		projections.put(TABLE_COLUMN_SENT_TO_ACTION_STATS, TABLE_COLUMN_SENT_TO_ACTION_STATS);
	}

	/**
	 * Builds the lookup tables only, then returns true.
	 */
	public boolean onCreate() {
		setupUriMatcherRule();
		setupTypeHashMap();
		setupProjectionHashMap();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// null is returned for an unmatched URI.
		String returnType = null;
		int matchRule = matcher.match(uri);
		switch (matchRule) {
		case JOB:
			returnType = type.get(Integer.toString(JOB));
			break;
		case JOB_ID:
			returnType = type.get(Integer.toString(JOB_ID));
			break;
		}
		return returnType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri insertedUri = null;

		// Can't insert against id
		if (matcher.match(uri) != JOB) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// rowCreated is not filled in here; it is stored only if the caller puts it in values.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		long rowID = DBHelper.getDB(getContext()).insert(TABLENAME,
				null, values);
		// If record is added successfully
		if (rowID > 0) {
			insertedUri = ContentUris.withAppendedId(Uri.parse(URIBASE), rowID);
			getContext().getContentResolver().notifyChange(insertedUri, null);
		}

		return insertedUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase DB = DBHelper.getDB(getContext());
		String where;
		switch (matcher.match(uri)) {
		case JOB:
			// delete all the records of the table
			count = DB.delete(TABLENAME, selection, selectionArgs);
			break;
		case JOB_ID:
			// Segment 1 is the number in /viewedJob/N, compared with did. For example,
			// /viewedJob/55 with selection "sentToActionStats = ?" gives did = 55 AND (
			// sentToActionStats = ? ).
			String noteID = uri.getPathSegments().get(1);
			where = "did = "
					+ noteID
					+ (!Utility.isStringNullOrEmpty(selection) ? // Ternary
																	// operator
					" AND ( " + selection + ")" : "");
			count = DB.delete(TABLENAME, where, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The notification goes out even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;
		SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
		switch (matcher.match(uri)) {
		case JOB:
			qbuilder.setTables(TABLENAME);
			qbuilder.setProjectionMap(projections);
			break;
		case JOB_ID:
			qbuilder.setTables(TABLENAME);
			qbuilder.setProjectionMap(projections);
			String noteID = uri.getPathSegments().get(1);
			// The builder ANDs this with any caller selection, so only rows whose did equals the
			// path number can be returned.
			qbuilder.appendWhere("did = " + noteID);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (Utility.isStringNullOrEmpty(sortOrder)) {
			// With no sort order given, rows come back ascending by rowCreated.
			orderBy = TABLE_COLUMN_CREATED;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase DB = DBHelper.getDB(getContext());
		c = qbuilder.query(DB, projection, selection, selectionArgs, null,
				null, orderBy);
		// Registers the cursor for changes on the requested URI and its descendants.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase DB = DBHelper.getDB(getContext());
		String where;

		switch (matcher.match(uri)) {
		case JOB:
			// The selection is used unchanged, so a null selection updates all rows.
			count = DB.update(TABLENAME, values, selection,
					selectionArgs);
			break;
		case JOB_ID:
			String noteID = uri.getPathSegments().get(1);
			where = "did = " + noteID;
			if (!Utility.isStringNullOrEmpty(selection)) {
				where += " AND ( " + selection + ")";
			}
			count = DB.update(TABLENAME, values, where, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
