/*
 * Exposes the resume table through a content provider. onCreate fills a URI matcher, a MIME type
 * map and a column projection map, and every other method depends on them. insert, query, update
 * and delete use the matcher to tell the whole table (code RESUME) from one row addressed by its
 * numeric id (code RESUME_ID). Each write notifies the content resolver so that cursors returned
 * by query, which register on their URI, can reload. Each database call goes through
 * DBHelper.getDB with the provider's context.
 */
package com.cyrerix.SugarDrone.ContentProvider;

import android.content.ContentProvider;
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

public class ResumeContentProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.cyrerix.SugarDrone.Resume";
	public static final String URIBASE = "content://" + AUTHORITY + "/" + ResumeContentProvider.TABLENAME + "/";
	public static final String TABLENAME = "resume";

	public static final String TABLE_COLUMN_ROWID = "rowId";
	public static final String TABLE_COLUMN_CREATED = "rowCreated";
	public static final String TABLE_COLUMN_EXTERNALID = "externalId";
	public static final String TABLE_COLUMN_TITLE = "title";
	public static final String TABLE_COLUMN_TEXT = "text";

	/**
	 * These are the codes the matcher returns; an unmatched URI gives NO_MATCH, which getType
	 * answers with null and the other methods reject with IllegalArgumentException.
	 */
	private static final int RESUME = 1;
	private static final int RESUME_ID = 2;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Keyed by the match code as a string, so getType looks up "1" or "2".
	 */
	private final HashMap<String, String> type = new HashMap<String, String>();
    /**
     * Each column maps to itself, so SQLiteQueryBuilder rejects requested columns outside this
     * map, and a null projection selects the mapped columns.
     */
    private final HashMap<String, String> projections = new HashMap<String, String>();

    private void setupUriMatcherRule()
    {
		// "#" matches only a numeric segment, so resume/12 gives RESUME_ID while resume/abc
		// matches nothing.
		matcher.addURI(AUTHORITY, ResumeContentProvider.TABLENAME, RESUME);
		matcher.addURI(AUTHORITY, ResumeContentProvider.TABLENAME	+ "/#", RESUME_ID);
    }

    private void setupTypeHashMap()
	{
		type.put(String.valueOf(RESUME), "vnd.android.cursor.dir/" + ResumeContentProvider.TABLENAME);
		type.put(String.valueOf(RESUME_ID), "vnd.android.cursor.item/" + ResumeContentProvider.TABLENAME);
    }

	private void setupProjectionHashMap()
	{
        projections.put(ResumeContentProvider.TABLE_COLUMN_ROWID, ResumeContentProvider.TABLE_COLUMN_ROWID);
        projections.put(ResumeContentProvider.TABLE_COLUMN_CREATED, ResumeContentProvider.TABLE_COLUMN_CREATED);
        projections.put(ResumeContentProvider.TABLE_COLUMN_EXTERNALID, ResumeContentProvider.TABLE_COLUMN_EXTERNALID);
        projections.put(ResumeContentProvider.TABLE_COLUMN_TITLE, ResumeContentProvider.TABLE_COLUMN_TITLE);
        projections.put(ResumeContentProvider.TABLE_COLUMN_TEXT, ResumeContentProvider.TABLE_COLUMN_TEXT);
    }

    @Override
    public boolean onCreate()
    {
    	setupUriMatcherRule();
    	setupTypeHashMap();
    	setupProjectionHashMap();
        return true;
    }

	@Override
	public String getType(Uri uri)
	{
		String returnType = null;
		// A URI that matches no rule falls through the switch and null is returned.
		int match = matcher.match(uri);
		switch(match)
		{
			case RESUME:
				returnType = type.get(String.valueOf(RESUME));
				break;
			case RESUME_ID:
				returnType = type.get(String.valueOf(RESUME_ID));
				break;
		}
		return returnType;
	}

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        ContentValues values;
        long rowId;

        // Rows can be added only through the table URI; an id URI throws.
        if(matcher.match(uri) != RESUME)
        	throw new IllegalArgumentException("Unknown URI " + uri);

        // The copy lets the defaults below be added without changing the caller's object; null
        // input becomes an empty set that still gets the created time and title defaults.
        if(initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        // The creation time is the current epoch milliseconds, set only when the caller supplied
        // none.
        if(values.containsKey(ResumeContentProvider.TABLE_COLUMN_CREATED) == false)
            values.put(ResumeContentProvider.TABLE_COLUMN_CREATED, System.currentTimeMillis());

        if(values.containsKey(ResumeContentProvider.TABLE_COLUMN_TITLE) == false)
            values.put(ResumeContentProvider.TABLE_COLUMN_TITLE, "Unknown Resume Title");

        SQLiteDatabase db = DBHelper.getDB(getContext());
        rowId = db.insert(ResumeContentProvider.TABLENAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so any non-positive id ends in the
        // SQLException below.
        if(rowId > 0)
        {
            Uri savedResumeUri = ContentUris.withAppendedId(Uri.parse(ResumeContentProvider.URIBASE), rowId);
            getContext().getContentResolver().notifyChange(savedResumeUri, null);
            return savedResumeUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
    	SQLiteDatabase db = DBHelper.getDB(getContext());

        String rowId = null;
        int count = 0;
        switch(matcher.match(uri))
        {
            case RESUME:
				count = db.delete(ResumeContentProvider.TABLENAME, where, whereArgs);
				break;
            case RESUME_ID:
				// For resume/12 the path segments are [resume, 12], so index 1 holds the id.
				rowId = uri.getPathSegments().get(1);
				// The id clause is ANDed with the caller's filter, e.g. rowId = 12 AND ( title =
				// ?), and whereArgs fill only the placeholders in the caller's part.
				count = db.delete(ResumeContentProvider.TABLENAME,
						  ResumeContentProvider.TABLE_COLUMN_ROWID + " = " + rowId + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : ""), whereArgs);
            	break;
            default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }

		// The change is announced even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    	SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
        switch(matcher.match(uri))
        {
            case RESUME:
			{
            	qbuilder.setTables(ResumeContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
           		break;
			}
            case RESUME_ID:
            {
            	qbuilder.setTables(ResumeContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
                String rowId = uri.getPathSegments().get(1);
                // The query builder ANDs this clause with the caller's selection, so the selection
                // can only narrow the single row.
                qbuilder.appendWhere(ResumeContentProvider.TABLE_COLUMN_ROWID + " = " + rowId);
                break;
            }
            default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Without a caller order, rows come back sorted by title.
        if(Utility.isStringNullOrEmpty(sortOrder))
            sortOrder = ResumeContentProvider.TABLE_COLUMN_TITLE;

        SQLiteDatabase db = DBHelper.getDB(getContext());
        Cursor c = qbuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Cursor notification also covers descendant URIs, so a cursor on the table URI hears
        // changes notified for row URIs beneath it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
    	SQLiteDatabase db = DBHelper.getDB(getContext());

        String rowId = null;
        int count = 0;
        switch(matcher.match(uri))
        {
            case RESUME:
            	count = db.update(ResumeContentProvider.TABLENAME, values, where, whereArgs);
	            break;
            case RESUME_ID:
            	rowId = uri.getPathSegments().get(1);
            	where = ResumeContentProvider.TABLE_COLUMN_ROWID + " = " + rowId + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : "");
            	count = db.update(ResumeContentProvider.TABLENAME, values, where, whereArgs);
            	break;
        	default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
    }
}
