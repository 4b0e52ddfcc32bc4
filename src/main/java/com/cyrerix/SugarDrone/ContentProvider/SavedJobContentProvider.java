/*
 * Stores saved job postings in the savedJob table and exposes them through a content provider. Its
 * URIs address the whole table, one row by row id, rows by did, rows by notification id, and
 * filtered sets with isApplied 0, isApplied 1 or a positive notificationID. onCreate fills the
 * matcher, type map and projection map, which every other method depends on. For each URI except
 * the table URI, the path becomes a WHERE clause: delete and update put it in front of the
 * caller's where, and query passes it to appendWhere, so the caller's filter can only narrow the
 * rows. insert fills isApplied from appliedDate when it is absent, and writes notify the content
 * resolver for cursors returned by query.
 */
package com.cyrerix.SugarDrone.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.cyrerix.SugarDrone.Utils.DBHelper;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.Date;
import java.util.HashMap;

public class SavedJobContentProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.cyrerix.SugarDrone.SavedJob";
	public static final String URIBASE = "content://" + AUTHORITY + "/" + SavedJobContentProvider.TABLENAME + "/";
	public static final String TABLENAME = "savedJob";

	public static final String TABLE_COLUMN_ROWID = "rowId";
	public static final String TABLE_COLUMN_CREATED = "createdDate";
	public static final String TABLE_COLUMN_APPLIED = "appliedDate";
	public static final String TABLE_COLUMN_TITLE = "title";
	public static final String TABLE_COLUMN_DID = "did";
	public static final String TABLE_COLUMN_ISLOCAL = "isLocal";
	/**
	 * insert stores 1 or 0 here, and the SAVED and APPLIED URIs select rows with isApplied = 0 and
	 * isApplied = 1.
	 */
	public static final String TABLE_COLUMN_ISAPPLIED = "isApplied";
	public static final String TABLE_COLUMN_ISDELETE = "isDelete";
	public static final String TABLE_COLUMN_RESUME_TITLE = "resumeTitle";
	public static final String TABLE_COLUMN_RESUME_TEXT = "resumeText";
	public static final String TABLE_COLUMN_COVER_LETTER_TITLE = "coverLetterTitle";
	public static final String TABLE_COLUMN_COVER_LETTER_TEXT = "coverLetterText";
    public static final String TABLE_COLUMN_DESCRIPTION = "description";
    public static final String TABLE_COLUMN_LOCATION = "location";
    public static final String TABLE_COLUMN_COMPANY = "company";
	public static final String TABLE_COLUMN_SURVEY_ANSWER = "surveyAnswer";
	/**
	 * This column is compared as a number: the notificationID URI matches it exactly, and the
	 * NOTIFICATIONS_NOT_SENT URI selects values above zero.
	 */
	public static final String TABLE_COLUMN_NOTIFICATION_ID = "notificationID";

	/**
	 * The did and notificationID codes read their key from path segment index 2, after the table
	 * name and the literal segment.
	 */
	private static final int SAVED_JOB = 1;
	private static final int SAVED_JOB_ID = 2;
	private static final int SAVED_JOB_DID = 3;
	private static final int SAVED_JOB_SAVED = 4;
	private static final int SAVED_JOB_APPLIED = 5;
	private static final int SAVED_JOB_NOTIFICATION_ID = 6;
	/**
	 * Only getType and query handle this code; delete and update send it to their default branch,
	 * which throws IllegalArgumentException.
	 */
	private static final int SAVED_JOB_NOTIFICATIONS_NOT_SENT = 7;


	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final HashMap<String, String> type = new HashMap<String, String>();
    /**
     * It maps all 17 column constants above to themselves, so the query builder rejects other
     * requested names, and a null projection selects exactly these.
     */
    private final HashMap<String, String> projections = new HashMap<String, String>();

    private void setupUriMatcherRule()
    {
		matcher.addURI(AUTHORITY, SavedJobContentProvider.TABLENAME, SAVED_JOB);
		matcher.addURI(AUTHORITY, SavedJobContentProvider.TABLENAME	+ "/#", SAVED_JOB_ID);
		// "*" takes any single segment, so savedJob/did/abc-123 gives SAVED_JOB_DID with segments
		// [savedJob, did, abc-123], while the notificationID rule's "#" accepts digits only.
		matcher.addURI(AUTHORITY, SavedJobContentProvider.TABLENAME + "/did/*", SAVED_JOB_DID);
		matcher.addURI(AUTHORITY, SavedJobContentProvider.TABLENAME + "/notificationID/#", SAVED_JOB_NOTIFICATION_ID);
		// The literal segments SAVED, APPLIED and NOTIFICATIONS_NOT_SENT are not numeric, so they
		// never collide with the savedJob/# row rule.
		matcher.addURI(AUTHORITY, SavedJobContentProvider.TABLENAME + "/SAVED/", SAVED_JOB_SAVED);
		matcher.addURI(AUTHORITY, SavedJobContentProvider.TABLENAME + "/APPLIED/", SAVED_JOB_APPLIED);
		matcher.addURI(AUTHORITY, SavedJobContentProvider.TABLENAME + "/NOTIFICATIONS_NOT_SENT/", SAVED_JOB_NOTIFICATIONS_NOT_SENT);
    }

    private void setupTypeHashMap()
	{
		type.put(String.valueOf(SAVED_JOB), "vnd.android.cursor.dir/" + SavedJobContentProvider.TABLENAME);
		type.put(String.valueOf(SAVED_JOB_ID), "vnd.android.cursor.item/" + SavedJobContentProvider.TABLENAME);
		// A did URI is typed as a single item, while a notificationID URI is typed as a directory.
		type.put(String.valueOf(SAVED_JOB_DID), "vnd.android.cursor.item/" + SavedJobContentProvider.TABLENAME);
		type.put(String.valueOf(SAVED_JOB_SAVED), "vnd.android.cursor.dir/" + SavedJobContentProvider.TABLENAME);
		type.put(String.valueOf(SAVED_JOB_APPLIED), "vnd.android.cursor.dir/" + SavedJobContentProvider.TABLENAME);
		type.put(String.valueOf(SAVED_JOB_NOTIFICATION_ID), "vnd.android.cursor.dir/" + SavedJobContentProvider.TABLENAME);
		type.put(String.valueOf(SAVED_JOB_NOTIFICATIONS_NOT_SENT), "vnd.android.cursor.dir/" + SavedJobContentProvider.TABLENAME);
    }

	private void setupProjectionHashMap()
	{
        projections.put(SavedJobContentProvider.TABLE_COLUMN_ROWID, SavedJobContentProvider.TABLE_COLUMN_ROWID);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_CREATED, SavedJobContentProvider.TABLE_COLUMN_CREATED);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_APPLIED, SavedJobContentProvider.TABLE_COLUMN_APPLIED);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_TITLE, SavedJobContentProvider.TABLE_COLUMN_TITLE);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_DID, SavedJobContentProvider.TABLE_COLUMN_DID);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_ISLOCAL, SavedJobContentProvider.TABLE_COLUMN_ISLOCAL);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED, SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_ISDELETE, SavedJobContentProvider.TABLE_COLUMN_ISDELETE);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_RESUME_TITLE, SavedJobContentProvider.TABLE_COLUMN_RESUME_TITLE);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_RESUME_TEXT, SavedJobContentProvider.TABLE_COLUMN_RESUME_TEXT);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_COVER_LETTER_TITLE, SavedJobContentProvider.TABLE_COLUMN_COVER_LETTER_TITLE);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_COVER_LETTER_TEXT, SavedJobContentProvider.TABLE_COLUMN_COVER_LETTER_TEXT);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_DESCRIPTION, SavedJobContentProvider.TABLE_COLUMN_DESCRIPTION);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_LOCATION, SavedJobContentProvider.TABLE_COLUMN_LOCATION);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_COMPANY, SavedJobContentProvider.TABLE_COLUMN_COMPANY);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_SURVEY_ANSWER, SavedJobContentProvider.TABLE_COLUMN_SURVEY_ANSWER);
        projections.put(SavedJobContentProvider.TABLE_COLUMN_NOTIFICATION_ID, SavedJobContentProvider.TABLE_COLUMN_NOTIFICATION_ID);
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
		int match = matcher.match(uri);
		// An unmatched URI leaves returnType null.
		switch(match)
		{
			case SAVED_JOB:
				returnType = type.get(String.valueOf(SAVED_JOB));
				break;
			case SAVED_JOB_ID:
				returnType = type.get(String.valueOf(SAVED_JOB_ID));
				break;
			case SAVED_JOB_DID:
				returnType = type.get(String.valueOf(SAVED_JOB_DID));
				break;
			case SAVED_JOB_SAVED:
				returnType = type.get(String.valueOf(SAVED_JOB_SAVED));
				break;
			case SAVED_JOB_APPLIED:
				returnType = type.get(String.valueOf(SAVED_JOB_APPLIED));
				break;
			case SAVED_JOB_NOTIFICATION_ID:
				returnType = type.get(String.valueOf(SAVED_JOB_NOTIFICATION_ID));
				break;
			case SAVED_JOB_NOTIFICATIONS_NOT_SENT:
				returnType = type.get(String.valueOf(SAVED_JOB_NOTIFICATIONS_NOT_SENT));
				break;
		}
		return returnType;
	}

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        ContentValues values;
        long rowId;

        // Only the table URI accepts inserts; every filtered or id URI throws.
        if(matcher.match(uri) != SAVED_JOB)
        	throw new IllegalArgumentException("Unknown URI " + uri);

        if(initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        // When isApplied is absent it is derived from appliedDate. Date.getYear counts from 1900,
        // so a 2012 date gives 112 and isApplied 1, while a 1970 date, or no readable date, gives
        // isApplied 0.
        if(values.containsKey(SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED) == false)
        {
        	// An applied date after 1970 marks the job as applied to
        	Date appliedDate = DateConvert.FromSqlString(values.getAsString(SavedJobContentProvider.TABLE_COLUMN_APPLIED));
        	boolean applied = (appliedDate != null && appliedDate.getYear() > 70);
            // If the caller supplies isApplied, it is kept as given even if it disagrees with
            // appliedDate.
            values.put(SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED, (applied == true ? 1 : 0));
        }

        SQLiteDatabase db = DBHelper.getDB(getContext());
        // rowId starts at 0 and is reset in the catch, so any exception from the insert ends in
        // the null return below rather than reaching the caller; the -1 that insert returns on
        // failure does the same.
        rowId = 0;
        try
        {
        	rowId = db.insert(SavedJobContentProvider.TABLENAME, null, values);
        }
        catch(Exception e)
        {
        	rowId = 0;
        }
        if(rowId > 0)
        {
            Uri savedJobUri = ContentUris.withAppendedId(Uri.parse(SavedJobContentProvider.URIBASE), rowId);
            // Observers are notified on the new row's URI, which also reaches cursors on the table
            // URI.
            getContext().getContentResolver().notifyChange(savedJobUri, null);
            return savedJobUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
    	SQLiteDatabase db = DBHelper.getDB(getContext());

        int count = 0;
    	String did = "";
        switch(matcher.match(uri))
        {
            case SAVED_JOB:
				count = db.delete(SavedJobContentProvider.TABLENAME, where, whereArgs);
				break;
            case SAVED_JOB_ID:
			{
				// For savedJob/9 the segments are [savedJob, 9], so index 1 holds the id.
				String rowId = uri.getPathSegments().get(1);
				count = db.delete(SavedJobContentProvider.TABLENAME,
						  SavedJobContentProvider.TABLE_COLUMN_ROWID + " = " + rowId + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : ""), whereArgs);
				break;
			}
            case SAVED_JOB_DID:
			{
            	// sqlEscapeString quotes the value and doubles inner quotes, so O'Neil becomes
            	// 'O''Neil' and compares as a string literal.
            	did = uri.getPathSegments().get(2);
				count = db.delete(SavedJobContentProvider.TABLENAME,
						  SavedJobContentProvider.TABLE_COLUMN_DID + " = " + DatabaseUtils.sqlEscapeString(did) + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : ""), whereArgs);
				break;
			}
            case SAVED_JOB_SAVED:
			{
            	// With a caller filter, the clause becomes isApplied = 0 AND ( company = ?), and
            	// whereArgs fill only the caller's placeholders.
            	count = db.delete(SavedJobContentProvider.TABLENAME, SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED + " = 0" + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : ""), whereArgs);
				break;
			}
            case SAVED_JOB_APPLIED:
			{
            	count = db.delete(SavedJobContentProvider.TABLENAME, SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED + " = 1" + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : ""), whereArgs);
				break;
			}
            case SAVED_JOB_NOTIFICATION_ID:
			{
				// The "#" rule lets only digits reach this segment, and the value is written into
				// the clause unquoted.
				String notificationID = uri.getPathSegments().get(2);
				count = db.delete(SavedJobContentProvider.TABLENAME,
						  SavedJobContentProvider.TABLE_COLUMN_NOTIFICATION_ID + " = " + notificationID + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : ""), whereArgs);
				break;
			}
            default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }

		// The change is announced on the requested URI even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    	SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
        switch(matcher.match(uri))
        {
            case SAVED_JOB:
			{
            	qbuilder.setTables(SavedJobContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
           		break;
			}
            case SAVED_JOB_ID:
            {
            	qbuilder.setTables(SavedJobContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
                String rowId = uri.getPathSegments().get(1);
                // The query builder ANDs this clause with the caller's selection.
                qbuilder.appendWhere(SavedJobContentProvider.TABLE_COLUMN_ROWID + " = " + rowId);
                break;
            }
            case SAVED_JOB_DID:
            {
            	qbuilder.setTables(SavedJobContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
                String did = uri.getPathSegments().get(2);
                // The did is quoted in the same way as in delete.
                qbuilder.appendWhere(SavedJobContentProvider.TABLE_COLUMN_DID + " = " + DatabaseUtils.sqlEscapeString(did));
                break;
            }
            case SAVED_JOB_SAVED:
            {
            	qbuilder.setTables(SavedJobContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
                qbuilder.appendWhere(SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED + " = 0");
				break;
            }
            case SAVED_JOB_APPLIED:
            {
            	qbuilder.setTables(SavedJobContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
                qbuilder.appendWhere(SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED + " = 1");
				break;
            }
            case SAVED_JOB_NOTIFICATION_ID:
            {
            	qbuilder.setTables(SavedJobContentProvider.TABLENAME);
                qbuilder.setProjectionMap(projections);
                String notificationID = uri.getPathSegments().get(2);
                qbuilder.appendWhere(SavedJobContentProvider.TABLE_COLUMN_NOTIFICATION_ID + " = " + notificationID);
				break;
            }
			case SAVED_JOB_NOTIFICATIONS_NOT_SENT:
			{
				qbuilder.setTables(SavedJobContentProvider.TABLENAME);
				qbuilder.setProjectionMap(projections);
				// Rows whose notificationID is NULL, zero or negative fail this test, since NULL >
				// 0 is not true in SQL.
				qbuilder.appendWhere(SavedJobContentProvider.TABLE_COLUMN_NOTIFICATION_ID + " > 0" );
				break;
			}
            default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Every URI code shares the title sort unless the caller gives an order.
        if(Utility.isStringNullOrEmpty(sortOrder))
            sortOrder = SavedJobContentProvider.TABLE_COLUMN_TITLE;

        SQLiteDatabase db = DBHelper.getDB(getContext());
        Cursor c = qbuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor listens on the requested URI and its descendants, so notifications from
        // insert, delete and update can refresh it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
    	SQLiteDatabase db = DBHelper.getDB(getContext());

        int count = 0;
        switch(matcher.match(uri))
        {
            case SAVED_JOB:
            	// The table URI uses the caller's where as is, so a null where updates every row.
            	count = db.update(SavedJobContentProvider.TABLENAME, values, where, whereArgs);
	            break;
            case SAVED_JOB_ID:
            {
            	String rowId = uri.getPathSegments().get(1);
            	where = SavedJobContentProvider.TABLE_COLUMN_ROWID + " = " + rowId + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : "");
            	count = db.update(SavedJobContentProvider.TABLENAME, values, where, whereArgs);
            	break;
            }
            case SAVED_JOB_DID:
            {
            	String did = uri.getPathSegments().get(2);
            	where = SavedJobContentProvider.TABLE_COLUMN_DID + " = " + DatabaseUtils.sqlEscapeString(did) + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : "");
            	count = db.update(SavedJobContentProvider.TABLENAME, values, where, whereArgs);
            	break;
            }
            case SAVED_JOB_SAVED:
            {
            	where = SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED + " = 0" + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : "");
            	count = db.update(SavedJobContentProvider.TABLENAME, values, where, whereArgs);
            	break;
            }
            case SAVED_JOB_APPLIED:
            {
            	where = SavedJobContentProvider.TABLE_COLUMN_ISAPPLIED + " = 1" + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : "");
            	count = db.update(SavedJobContentProvider.TABLENAME, values, where, whereArgs);
            	break;
            }
            case SAVED_JOB_NOTIFICATION_ID:
            {
            	String notificationID = uri.getPathSegments().get(2);
            	where = SavedJobContentProvider.TABLE_COLUMN_NOTIFICATION_ID + " = " + notificationID + (!Utility.isStringNullOrEmpty(where) ? " AND ( " + where + ")" : "");
            	count = db.update(SavedJobContentProvider.TABLENAME, values, where, whereArgs);
            	break;
            }
        	// NOTIFICATIONS_NOT_SENT and unmatched URIs reach this branch and throw.
        	default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }

		// Observers are told of the change even when no row was updated.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
    }
}
