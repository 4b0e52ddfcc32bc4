/*
 * Exposes the savedApplicationQuestions table, with its question and answer columns, through a
 * content provider that recognises only the table URI itself. onCreate must fill the matcher, type
 * map and projection map before the other methods run. insert, query, update and delete each
 * reject any other URI with IllegalArgumentException. The writes notify the content resolver so
 * that cursors from query, which are registered on the same URI, can reload.
 */
package com.cyrerix.SugarDrone.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.cyrerix.SugarDrone.Utils.DBHelper;

import java.util.HashMap;

public class SavedApplicationQuestionsProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.cyrerix.SugarDrone.SavedApplicationQuestions";
    /**
     * insert appends the new row id to this base to build the URI it returns.
     */
    public static final String URIBASE = "content://" + AUTHORITY + "/" + SavedApplicationQuestionsProvider.TABLENAME + "/";
	public static final String TABLENAME = "savedApplicationQuestions";

	public static final String TABLE_COLUMN_QUESTION = "question";
	public static final String TABLE_COLUMN_ANSWER = "answer";

	/**
	 * This is the only match code; no rule takes a trailing id segment.
	 */
	private static final int QUESTION = 1;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final HashMap<String, String> type = new HashMap<String, String>();
    /**
     * Only question and answer are mapped, so the query builder rejects other requested columns,
     * and a null projection selects just these two.
     */
    private final HashMap<String, String> projections = new HashMap<String, String>();

    private void setupUriMatcherRule()
    {
		// A URI with an extra path segment, such as savedApplicationQuestions/5, matches nothing
		// here.
		matcher.addURI(AUTHORITY, SavedApplicationQuestionsProvider.TABLENAME, QUESTION);
    }

    private void setupTypeHashMap()
	{
		type.put(String.valueOf(QUESTION), "vnd.android.cursor.dir/" + SavedApplicationQuestionsProvider.TABLENAME);
    }

	private void setupProjectionHashMap()
	{
        projections.put(SavedApplicationQuestionsProvider.TABLE_COLUMN_QUESTION, SavedApplicationQuestionsProvider.TABLE_COLUMN_QUESTION);
        projections.put(SavedApplicationQuestionsProvider.TABLE_COLUMN_ANSWER, SavedApplicationQuestionsProvider.TABLE_COLUMN_ANSWER);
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
		// An unmatched URI leaves returnType null.
		int match = matcher.match(uri);
		switch(match)
		{
			case QUESTION:
				returnType = type.get(String.valueOf(QUESTION));
				break;
		}
		return returnType;
	}

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        ContentValues values;
        long rowId;

        if(matcher.match(uri) != QUESTION)
        	throw new IllegalArgumentException("Unknown URI " + uri);

        // The values are copied and stored as given; unlike the resume provider, no defaults are
        // added.
        if(initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        SQLiteDatabase db = DBHelper.getDB(getContext());
        rowId = db.insert(SavedApplicationQuestionsProvider.TABLENAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and any non-positive id makes insert return
        // null instead of throwing.
        if(rowId > 0)
        {
            Uri savedApplicationQuestionUri = ContentUris.withAppendedId(Uri.parse(SavedApplicationQuestionsProvider.URIBASE), rowId);
            getContext().getContentResolver().notifyChange(savedApplicationQuestionUri, null);
            return savedApplicationQuestionUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
    	SQLiteDatabase db = DBHelper.getDB(getContext());
        switch(matcher.match(uri))
        {
            case QUESTION:
            {
				// The caller's where is passed through unchanged, so a null where deletes every
				// row.
				int count = db.delete(SavedApplicationQuestionsProvider.TABLENAME, where, whereArgs);
				// The change is announced even when no row was deleted.
				getContext().getContentResolver().notifyChange(uri, null);
				return count;
            }
            default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    	SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
        switch(matcher.match(uri))
        {
            case QUESTION:
			{
            	qbuilder.setTables(SavedApplicationQuestionsProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
                SQLiteDatabase db = DBHelper.getDB(getContext());
                // The caller's sortOrder is not passed on; a null order adds no ORDER BY clause.
                Cursor c = qbuilder.query(db, projection, selection, selectionArgs, null, null, null);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
			}
            default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
    	SQLiteDatabase db = DBHelper.getDB(getContext());
        switch(matcher.match(uri))
        {
            case QUESTION:
            {
            	// As with delete, a null where updates every row.
            	int count = db.update(SavedApplicationQuestionsProvider.TABLENAME, values, where, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				return count;
            }
        	default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
