/*
 * Exposes the searchCriteria SQLite table through content URIs: the bare table URI addresses every
 * row, and the table URI followed by a number addresses the row whose rowId equals that number.
 * onCreate must fill the URI matcher, the MIME type map and the projection map before any other
 * call. Each data method first classifies the URI with the matcher and throws
 * IllegalArgumentException for anything else. Reads and writes go to the database returned by
 * DBHelper.getDB for the provider's context. Each write calls notifyChange, so cursors returned by
 * query, which register for their URI, can refresh.
 */
package com.cyrerix.SugarDrone.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.cyrerix.SugarDrone.Utils.DBHelper;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.HashMap;

public class SearchCriteriaContentProvider extends ContentProvider{
	public static final String AUTHORITY = "com.cyrerix.SugarDrone.SearchCriteria";

	public static final String TABLENAME="searchCriteria";
	public static final String URIBASE="content://"+AUTHORITY+"/"+TABLENAME+"/";

	/**
	 * Codes the matcher returns: CRITERIA for the whole table, CRITERIA_ID for a single row.
	 */
	private static final int CRITERIA=1;
	private static final int CRITERIA_ID=2;

	/**
	 * NO_MATCH makes match return -1 for any URI not added in setupUriMatcherRule, and that value
	 * falls into each method's default branch.
	 */
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Keyed by the match code as a decimal string, so "1" gives the directory MIME type and "2"
	 * the single-item type.
	 */
	private final HashMap<String,String> type = new HashMap<String, String>();
	/**
	 * Each column name maps to itself. Passing this map to SQLiteQueryBuilder limits queries to
	 * these twelve columns, and a null projection returns all twelve.
	 */
	private final HashMap<String,String> projections = new HashMap<String, String>();


	//Columns for table
	public static final String TABLE_COLUMN_ROWID="rowId";
	public static final String TABLE_COLUMN_CREATED="rowCreated";
	public static final String TABLE_COLUMN_KEYWORDS="keywords";
	public static final String TABLE_COLUMN_LOCATION="location";
	public static final String TABLE_COLUMN_RADIUS="radius";
	public static final String TABLE_COLUMN_EMOLOYMENTKEY="employmentTypeKey";
	public static final String TABLE_COLUMN_WITHINDAYS="withinDays";
	public static final String TABLE_COLUMN_COUNTRY="country";
	public static final String TABLE_COLUMN_JOBCATEGORY="jobCategory";
	public static final String TABLE_COLUMN_COMPANY="company";
	public static final String TABLE_COLUMN_ISEXCLUDENONMOBILEAPPLY="isExcludeNonMobileApply";
	public static final String TABLE_COLUMN_ISEXCLUDENATIONWIDE="isExcludeNationwide";

	private void setupUriMatcherRule()
	{
		matcher.addURI(AUTHORITY, TABLENAME, CRITERIA);
		// The "#" wildcard matches digits only, so the id later spliced into SQL text is numeric.
		matcher.addURI(AUTHORITY, TABLENAME+"/#", CRITERIA_ID);
	}

	private void setupTypeHashMap()
	{
		type.put(Integer.toString(CRITERIA), ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+TABLENAME);
		type.put(Integer.toString(CRITERIA_ID), ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+TABLENAME);
	}

	private void setupProjectionHashMap()
	{
		projections.put(TABLE_COLUMN_ROWID, TABLE_COLUMN_ROWID);
		projections.put(TABLE_COLUMN_CREATED, TABLE_COLUMN_CREATED);
		projections.put(TABLE_COLUMN_KEYWORDS, TABLE_COLUMN_KEYWORDS);
		projections.put(TABLE_COLUMN_LOCATION, TABLE_COLUMN_LOCATION);
		projections.put(TABLE_COLUMN_ISEXCLUDENATIONWIDE, TABLE_COLUMN_ISEXCLUDENATIONWIDE);						
		projections.put(TABLE_COLUMN_ISEXCLUDENONMOBILEAPPLY, TABLE_COLUMN_ISEXCLUDENONMOBILEAPPLY);
		projections.put(TABLE_COLUMN_COMPANY, TABLE_COLUMN_COMPANY);
		projections.put(TABLE_COLUMN_RADIUS, TABLE_COLUMN_RADIUS);
		projections.put(TABLE_COLUMN_WITHINDAYS, TABLE_COLUMN_WITHINDAYS);
		projections.put(TABLE_COLUMN_EMOLOYMENTKEY, TABLE_COLUMN_EMOLOYMENTKEY);
		projections.put(TABLE_COLUMN_JOBCATEGORY, TABLE_COLUMN_JOBCATEGORY);
		projections.put(TABLE_COLUMN_COUNTRY, TABLE_COLUMN_COUNTRY);					
	}

	/**
	 * Only the in-memory lookup tables are built here; the database is requested from DBHelper by
	 * each data method.
	 */
	public boolean onCreate() {
		setupUriMatcherRule();
		setupTypeHashMap();
		setupProjectionHashMap();
		return true;
	}

	
	@Override
	public String getType(Uri uri) {
		// Stays null for an unmatched URI, and that null is returned instead of an exception.
		String returnType = null;
		int matchRule = matcher.match(uri);
		switch(matchRule)
		{
		case CRITERIA:
			returnType = type.get(Integer.toString(CRITERIA));
			break;
		case CRITERIA_ID:
			returnType = type.get(Integer.toString(CRITERIA_ID));
			break;
		}
		return returnType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri insertedUri = null;

		//Can't insert against id
		if (matcher.match(uri) != CRITERIA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) 
		{
			// Works on a copy, so the timestamp added below does not change the caller's
			// ContentValues.
			values = new ContentValues(initialValues);
		} 
		else 
		{
			values = new ContentValues();
		}

		// A caller-supplied rowCreated is kept. Otherwise the row is stamped with the current
		// epoch milliseconds, which is the column query sorts by when no order is given.
		if (values.containsKey(TABLE_COLUMN_CREATED) == false) {
			Long now = Long.valueOf(System.currentTimeMillis());
			values.put(TABLE_COLUMN_CREATED, now);
		}



		long rowID = DBHelper.getDB(getContext()).insert(TABLENAME, null, values);
		// If record is added successfully
		if (rowID > 0) {
			// SQLiteDatabase.insert returns -1 on failure, so a positive id means a new row. The
			// returned URI addresses that row by rowId, the same column query, update and delete
			// read.
			insertedUri = ContentUris.withAppendedId(Uri.parse(URIBASE), rowID);
			// Notifying the item URI also reaches cursors registered on the table URI, because
			// setNotificationUri registers for descendants.
			getContext().getContentResolver().notifyChange(
					insertedUri, null);
		}
		else
		{
			throw new SQLException("Failed to insert row into " + uri);
		}

		return insertedUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count=0;
		SQLiteDatabase DB = DBHelper.getDB(getContext());
		String where;
		switch (matcher.match(uri)) {
		case CRITERIA:
			// delete all the records of the table
			count = DB.delete(TABLENAME, selection, selectionArgs);
			break;
		case CRITERIA_ID:
			// Path segment 0 is the table name and segment 1 the numeric id. For example,
			// /searchCriteria/12 with selection "radius > ?" gives rowId = 12 AND ( radius > ? ),
			// and selectionArgs bind only to the caller's own placeholders.
			String noteID = uri.getPathSegments().get(1);
			where = "rowId = " + noteID
			+ (!Utility.isStringNullOrEmpty(selection) ?     //Ternary operator
					" AND ( " + selection + ")" : "");
			count = DB.delete(TABLENAME, where, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Sent even when no row matched, so observers may reload with nothing changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;
		SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
		switch(matcher.match(uri))
		{
		case CRITERIA:
			qbuilder.setTables(TABLENAME);
			qbuilder.setProjectionMap(projections);
			break;
		case CRITERIA_ID:
			qbuilder.setTables(TABLENAME);
			qbuilder.setProjectionMap(projections);
			String noteID = uri.getPathSegments().get(1);
			// SQLiteQueryBuilder ANDs this clause with the caller's selection, so a selection can
			// narrow the single-row match but not widen it.
			qbuilder.appendWhere("rowId = " + noteID);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (Utility.isStringNullOrEmpty(sortOrder)) {
			// With no sort order given, the newest rows come first.
			orderBy = TABLE_COLUMN_CREATED + " DESC ";
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase DB = DBHelper.getDB(getContext());
		c = qbuilder.query(DB, projection, selection, selectionArgs,null, null, orderBy);
		// Ties the cursor to the requested URI, so notifyChange from the write methods can prompt
		// it to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count=0;
		SQLiteDatabase DB = DBHelper.getDB(getContext());
		String where;

		switch (matcher.match(uri)) {
		case CRITERIA:
			// The selection passes through unchanged, so a null selection updates every row; the
			// return value is the number of rows changed.
			count = DB.update(TABLENAME, values, selection, selectionArgs);
			break;
		case CRITERIA_ID:
			String noteID = uri.getPathSegments().get(1);
			where = "rowId = " + noteID;
			if(!Utility.isStringNullOrEmpty(selection))
			{
				where+=" AND ( "+selection+")";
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
