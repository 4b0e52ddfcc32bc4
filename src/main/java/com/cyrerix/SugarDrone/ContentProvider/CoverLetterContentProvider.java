/*
 * Serves the coverLetter SQLite table through a content provider, with one URI for the whole table
 * and one for a single row identified by its numeric rowId. onCreate fills the matcher, the MIME
 * type map and the projection map, and every later call relies on them. insert adds defaults for
 * the creation time and the name before writing. delete and update limit their WHERE clause to one
 * row when the URI carries an id. Every successful write calls notifyChange, which reaches the
 * cursors that query registered on their URIs.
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

public class CoverLetterContentProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.cyrerix.SugarDrone.CoverLetter";
    public static final String TABLENAME = "coverLetter";
    public static final String TABLE_COLUMN_ROWID = "rowId";
    public static final String TABLE_COLUMN_CREATED = "created";
    public static final String TABLE_COLUMN_DID = "did";
    public static final String TABLE_COLUMN_NAME = "name";
    public static final String TABLE_COLUMN_TEXT = "text";
    public static final String URIBASE = "content://" + AUTHORITY + "/" + TABLENAME + "/";

    /**
     * The matcher returns these codes, and their string forms "1" and "2" key the type map.
     */
    private static final int COVERLETTER = 1;
    private static final int COVERLETTER_ID = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final HashMap<String, String> type = new HashMap<String, String>();
    /**
     * Only the five columns listed here can be requested from query; when no projection is given,
     * SQLiteQueryBuilder returns all of them.
     */
    private final HashMap<String, String> projections = new HashMap<String, String>();

    private void setupUriMatcherRule()
    {
        matcher.addURI(AUTHORITY, TABLENAME, COVERLETTER);
        // The "#" wildcard accepts digits only, so the id segment read later can only be numeric.
        matcher.addURI(AUTHORITY, TABLENAME + "/#", COVERLETTER_ID);
    }

    private void setupTypeHashMap()
    {
        type.put(COVERLETTER + "", "vnd.android.cursor.dir/" + TABLENAME);
        type.put(COVERLETTER_ID + "", "vnd.android.cursor.item/" + TABLENAME);
    }

    private void setupProjectionHashMap()
    {
        projections.put(TABLE_COLUMN_ROWID, TABLE_COLUMN_ROWID);
        projections.put(TABLE_COLUMN_CREATED, TABLE_COLUMN_CREATED);
        projections.put(TABLE_COLUMN_DID, TABLE_COLUMN_DID);
        projections.put(TABLE_COLUMN_NAME, TABLE_COLUMN_NAME);
        projections.put(TABLE_COLUMN_TEXT, TABLE_COLUMN_TEXT);
    }

    @Override
    public boolean onCreate()
    {
        // These maps must be filled before any other method runs; the return value of true tells
        // the framework that the provider started.
        this.setupUriMatcherRule();
        this.setupTypeHashMap();
        this.setupProjectionHashMap();

        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // An unmatched URI leaves this null, so unknown URIs get a null type instead of an
        // exception.
        String returnType = null;

        int result = this.matcher.match(uri);
        switch (result)
        {
            case COVERLETTER:
            {
                returnType = this.type.get(COVERLETTER + "");
                break;
            }
            case COVERLETTER_ID:
            {
                returnType = this.type.get(COVERLETTER_ID + "");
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
        // Inserting through a single-row URI is refused, just like inserting through an unknown
        // URI.
        if(this.matcher.match(uri) != COVERLETTER)
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if(initialValues != null)
        {
            // The copy keeps the defaults below out of the caller's object, and a null argument
            // starts from an empty set.
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        // The creation time defaults to the current time in milliseconds, only when the caller
        // gave none.
        if(!values.containsKey(TABLE_COLUMN_CREATED))
        {
            values.put(TABLE_COLUMN_CREATED, System.currentTimeMillis());
        }

        // A nameless insert gets a fixed placeholder name, so every row has a value for the
        // default sort column used by query.
        if(!values.containsKey(TABLE_COLUMN_NAME))
        {
            values.put(TABLE_COLUMN_NAME, "Unknown Cover Letter");
        }

        long row = DBHelper.getDB(this.getContext()).insert(TABLENAME, null, values);

        // SQLiteDatabase.insert signals failure with -1, and any id at or below zero is turned
        // into an SQLException.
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
        String w = null;
        int count = 0;

        switch(this.matcher.match(uri))
        {
            case COVERLETTER:
            {
                // A null selection removes every cover letter.
                count = db.delete(TABLENAME, selection, selectionArgs);
                break;
            }
            case COVERLETTER_ID:
            {
                String id = uri.getPathSegments().get(1);
                // For a URI ending in /coverLetter/4 with selection "name = ?", the clause becomes
                // "rowId = 4 AND ( name = ?)"; the parentheses keep an OR in the selection from
                // escaping the row limit.
                w = TABLE_COLUMN_ROWID + " = " + id + (!Utility.isStringNullOrEmpty(selection) ? (" AND ( " + selection + ")") : "");
                count = db.delete(TABLENAME, w, selectionArgs);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // The notification fires whether or not any row matched.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
        switch(this.matcher.match(uri))
        {
            case COVERLETTER:
            {
                qbuilder.setTables(TABLENAME);
                qbuilder.setProjectionMap(this.projections);
                break;
            }
            case COVERLETTER_ID:
            {
                qbuilder.setTables(TABLENAME);
                qbuilder.setProjectionMap(this.projections);

                String idwhere = uri.getPathSegments().get(1);
                // The row condition is ANDed with the caller's selection by SQLiteQueryBuilder, so
                // the result holds at most this row.
                qbuilder.appendWhere(TABLE_COLUMN_ROWID + " = " + idwhere);
                break;
            }
            default:
            {
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        String orderBy;
        // When no sort order is given, cover letters come back ordered by name.
        if(Utility.isStringNullOrEmpty(sortOrder))
        {
            orderBy = TABLE_COLUMN_NAME;
        }
        else
        {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        Cursor c = qbuilder.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);

        // Registering the query URI lets the notifyChange calls from the write methods invalidate
        // this cursor.
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        int count = 0;

        switch(this.matcher.match(uri))
        {
            case COVERLETTER:
            {
                // A null selection updates every cover letter.
                count = db.update(TABLENAME, values, selection, selectionArgs);
                break;
            }
            case COVERLETTER_ID:
            {
                String id = uri.getPathSegments().get(1);
                // The update is restricted to the id in the path, and a non-empty selection is
                // appended inside parentheses so that it can only narrow the match.
                String where = TABLE_COLUMN_ROWID + " = " + id;

                if(!Utility.isStringNullOrEmpty(selection))
                {
                    where += " AND ( " + selection + ")";
                }

                count = db.update(TABLENAME, values, where, selectionArgs);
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
