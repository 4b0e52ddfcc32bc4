/*
 * Gives content-URI access to the user table, whose columns hold email, first and last name, an
 * external id and an encrypted password besides rowId and rowCreated. onCreate builds the matcher,
 * the MIME type map and the projection map that getType, query, insert, update and delete all
 * read, so it must run before them. Every data method sends the URI through the matcher and
 * rejects unknown URIs with IllegalArgumentException. It then works on the database from
 * DBHelper.getDB and, after a write, calls notifyChange so that cursors registered by query can
 * reload.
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

/**
 * Content provider over the user table. The numeric segment of an item URI is compared with
 * rowId, so /user/42 addresses the row whose rowId is 42, as the URI insert returns does.
 */
public class UserContentProvider extends ContentProvider{
	public static final String AUTHORITY = "com.cyrerix.SugarDrone.User";
	
	public static final String TABLENAME="user";
	public static final String URIBASE="content://"+AUTHORITY+"/"+TABLENAME+"/";
	
	private static final int USER=1;
	private static final int USER_ID=2;
	
	/**
	 * Unregistered URIs match as NO_MATCH (-1) and fall into each method's default branch.
	 */
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Maps the match code as a string to a MIME type; getType looks up "1" or "2".
	 */
	private final HashMap<String,String> type = new HashMap<String, String>();
	/**
	 * Identity map of the seven columns. The query builder rejects a requested column outside it,
	 * and a null projection selects all seven, passwordEncrypted included.
	 */
	private final HashMap<String,String> projections = new HashMap<String, String>();
	
	//Columns for table
	public static final String TABLE_COLUMN_ROWID="rowId";
	public static final String TABLE_COLUMN_CREATED="rowCreated";
	public static final String TABLE_COLUMN_EMAIL="email";
	public static final String TABLE_COLUMN_FIRSTNAME="firstName";
	public static final String TABLE_COLUMN_LASTNAME="lastName";
	public static final String TABLE_COLUMN_ENCRYPTEDPASS="passwordEncrypted";
	public static final String TABLE_COLUMN_EXTERNALID="externalId";
	
	private void setupUriMatcherRule()
	{
		matcher.addURI(AUTHORITY, TABLENAME, USER);
		// "#" accepts only digits, so the rowId taken from the path is always numeric.
		matcher.addURI(AUTHORITY, TABLENAME+"/#", USER_ID);
	}
	
	private void setupTypeHashMap()
	{
		type.put(Integer.toString(USER), ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+TABLENAME);
		type.put(Integer.toString(USER_ID), ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+TABLENAME);		
	}
	
	private void setupProjectionHashMap()
	{
		projections.put(TABLE_COLUMN_ROWID, TABLE_COLUMN_ROWID);
		projections.put(TABLE_COLUMN_CREATED, TABLE_COLUMN_CREATED);
		projections.put(TABLE_COLUMN_EMAIL, TABLE_COLUMN_EMAIL);
		projections.put(TABLE_COLUMN_EXTERNALID, TABLE_COLUMN_EXTERNALID);
		projections.put(TABLE_COLUMN_FIRSTNAME, TABLE_COLUMN_FIRSTNAME);
		projections.put(TABLE_COLUMN_LASTNAME, TABLE_COLUMN_LASTNAME);
		projections.put(TABLE_COLUMN_ENCRYPTEDPASS, TABLE_COLUMN_ENCRYPTEDPASS);
	}
	
	@Override
	public boolean onCreate() {
		setupUriMatcherRule();
		setupTypeHashMap();
		setupProjectionHashMap();
		return true;
	}
	@Override
	public String getType(Uri uri) {
		// An unmatched URI leaves this null, and getType returns it instead of throwing.
		String returnType = null;
		int matchRule = matcher.match(uri);
		switch(matchRule)
		{
		case USER:
			returnType = type.get(Integer.toString(USER));
			break;
		case USER_ID:
			returnType = type.get(Integer.toString(USER_ID));
			break;
		}
		return returnType;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri insertedUri = null;

		//Can't insert against id
		if (matcher.match(uri) != USER) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) 
		{
			// The copy keeps the caller's ContentValues unchanged when rowCreated is added below.
			values = new ContentValues(initialValues);
		} 
		else 
		{
			values = new ContentValues();
		}

		// Stamps rowCreated with the current epoch milliseconds unless the caller gave one; query
		// sorts on this column by default.
		if (values.containsKey(TABLE_COLUMN_CREATED) == false) {
			Long now = Long.valueOf(System.currentTimeMillis());
			values.put(TABLE_COLUMN_CREATED, now);
		}



		long rowID = DBHelper.getDB(getContext()).insert(TABLENAME, null, values);
		// If record is added successfully
		if (rowID > 0) {
			insertedUri = ContentUris.withAppendedId(Uri.parse(URIBASE), rowID);
			// Cursors registered on the table URI also receive this, because cursor notification
			// covers descendant URIs.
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
		case USER:
			// delete all the records of the table
			count = DB.delete(TABLENAME, selection, selectionArgs);
			break;
		case USER_ID:
			// Segment 1 is the id: /user/42 gives "rowId = 42". Any selection is
			// parenthesised and ANDed, and its selectionArgs bind only to its own placeholders.
			String noteID = uri.getPathSegments().get(1);
			where = TABLE_COLUMN_ROWID + " = " + noteID
			+ (!Utility.isStringNullOrEmpty(selection) ?     //Ternary operator
					" AND ( " + selection + ")" : "");
			count = DB.delete(TABLENAME, where, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies even when count is 0.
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
		case USER:
			qbuilder.setTables(TABLENAME);
			qbuilder.setProjectionMap(projections);
			break;
		case USER_ID:
			qbuilder.setTables(TABLENAME);
			qbuilder.setProjectionMap(projections);
			String noteID = uri.getPathSegments().get(1);
			// The builder ANDs this clause with the caller's selection, so /user/5 with selection
			// "email = ?" yields at most row 5.
			qbuilder.appendWhere(TABLE_COLUMN_ROWID + " = " + noteID);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (Utility.isStringNullOrEmpty(sortOrder)) {
			// With no sort order given, rows come back ascending by rowCreated, oldest first.
			orderBy = TABLE_COLUMN_CREATED;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase DB = DBHelper.getDB(getContext());
		c = qbuilder.query(DB, projection, selection, selectionArgs,null, null, orderBy);
		// The cursor listens on the requested URI for the notifyChange calls made by writes.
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
		case USER:
			// The selection passes straight through, so a null selection updates every row.
			count = DB.update(TABLENAME, values, selection, selectionArgs);
			break;
		case USER_ID:
			// Updates match rowId with the same inline rule as delete.
			String noteID = uri.getPathSegments().get(1);
			where = TABLE_COLUMN_ROWID + " = " + noteID;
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
