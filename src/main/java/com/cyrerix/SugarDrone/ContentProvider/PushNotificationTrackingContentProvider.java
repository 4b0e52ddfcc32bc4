/*
 * Exposes the pushNotificationTracking SQLite table, with its lastScheduledDate and type columns,
 * through a content provider that knows only one URI, the whole table. The provider has no per-row
 * URI, so rows are chosen purely by the caller's selection. onCreate fills the URI matcher, the
 * MIME type map and the projection map that the other methods rely on. insert, delete and update
 * each call notifyChange on the URI they wrote, which reaches the cursors query has bound to its
 * URI. Queries with no sort order come back ordered by lastScheduledDate.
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

public class PushNotificationTrackingContentProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.cyrerix.SugarDrone.PushNotificationTracking";
    public static final String TABLENAME = "pushNotificationTracking";
    public static final String TABLE_COLUMN_LAST_SCHEDULED_DATE = "lastScheduledDate";
    public static final String TABLE_COLUMN_TYPE = "type";
    /**
     * insert appends the new row id to this base to build the URI it returns and notifies.
     */
    public static final String URIBASE = "content://" + AUTHORITY + "/" + TABLENAME + "/";

    /**
     * This is the only match code; its string form "1" is also the single key in the type map.
     */
    private static final int NOTIFICATION = 1;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final HashMap<String, String> type = new HashMap<String, String>();
    /**
     * Only lastScheduledDate and type can be requested; a null projection returns these two
     * columns, and SQLiteQueryBuilder rejects any other requested column.
     */
    private final HashMap<String, String> projections = new HashMap<String, String>();

    private void setupUriMatcherRule()
    {
        // This is the only rule, so any URI with a path segment after the table name is unmatched
        // and rejected by insert, delete, query and update.
        this.matcher.addURI(AUTHORITY, TABLENAME, NOTIFICATION);
    }

    private void setupTypeHashMap()
    {
        this.type.put(NOTIFICATION + "", "vnd.android.cursor.dir/" + TABLENAME);
    }

    private void setupProjectionHashMap()
    {
        this.projections.put(TABLE_COLUMN_LAST_SCHEDULED_DATE, TABLE_COLUMN_LAST_SCHEDULED_DATE);
        this.projections.put(TABLE_COLUMN_TYPE, TABLE_COLUMN_TYPE);

    }

    @Override
    public boolean onCreate()
    {
        // The maps filled here are read by every other method, so they must be set up before the
        // provider serves any call.
        this.setupUriMatcherRule();
        this.setupTypeHashMap();
        this.setupProjectionHashMap();

        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // Stays null for any URI other than the table URI, so getType returns null rather than
        // throwing.
        String returnType = null;

        int result = this.matcher.match(uri);
        switch (result)
        {
            case NOTIFICATION:
            {
                returnType = this.type.get(NOTIFICATION + "");
                break;
            }
            default:
            {
                break;
            }
        }

        return returnType;
    }

    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Every URI except the table URI is rejected before anything is written.
        if(this.matcher.match(uri) != NOTIFICATION)
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if(initialValues != null)
        {
            // The caller's values are copied, or an empty set is used for null, and no defaults
            // are added.
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        // SQLiteDatabase.insert gives -1 on failure and the new row id on success.
        long row = DBHelper.getDB(this.getContext()).insert(TABLENAME, null, values);

        // A row id at or below zero becomes an SQLException.
        if(row > 0)
        {
            Uri insertUri = ContentUris.withAppendedId(Uri.parse(URIBASE), row);
            this.getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        else
        {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        int count;

        switch(this.matcher.match(uri))
        {
            case NOTIFICATION:
            {
                // A null selection clears the whole table, since there is no row-id form of the
                // URI to limit it.
                count = db.delete(TABLENAME, selection, selectionArgs);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // The table URI is notified even when nothing was deleted.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
        switch(this.matcher.match(uri))
        {
            case NOTIFICATION:
            {
                // No row restriction is added; the caller's selection alone filters the rows.
                qbuilder.setTables(TABLENAME);
                qbuilder.setProjectionMap(this.projections);
                break;
            }
            default:
            {
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        String orderBy;
        // Without a sort order, rows come back by lastScheduledDate ascending.
        if(Utility.isStringNullOrEmpty(sortOrder))
        {
            orderBy = TABLE_COLUMN_LAST_SCHEDULED_DATE;
        }
        else
        {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        Cursor c = qbuilder.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);

        // Binding the cursor to the table URI lets the notifyChange calls in the write methods
        // reach it.
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        int count;

        switch(this.matcher.match(uri))
        {
            case NOTIFICATION:
            {
                // With a null selection, the values are written to every row in the table.
                count = db.update(TABLENAME, values, selection, selectionArgs);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
