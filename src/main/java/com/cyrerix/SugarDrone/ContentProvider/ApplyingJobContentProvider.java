/*
 * Exposes the applyingJob SQLite table through a content provider that accepts two URI shapes: the
 * whole table, and one row addressed by its numeric rowId. onCreate must run first, because it
 * fills the URI matcher, the MIME type map and the projection map that every other method reads.
 * Each operation turns the matched URI into a table-wide or row-limited statement and runs it on
 * the database from DBHelper.getDB. Inserts, deletes and updates then call notifyChange, so that
 * cursors returned by query, which watch their query URI, can reload.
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

public class ApplyingJobContentProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.cyrerix.SugarDrone.ApplyingJob";
    public static final String TABLENAME = "applyingJob";
    public static final String TABLE_COLUMN_ROWID = "rowId";
    public static final String TABLE_COLUMN_CREATED = "rowCreated";
    public static final String TABLE_COLUMN_RESUMEDID = "resumeDid";
    public static final String TABLE_COLUMN_JOBDID = "jobDid";
    public static final String TABLE_COLUMN_TRYCOUNT = "tryCount";
    public static final String TABLE_COLUMN_REQUESTXML = "requestXML";
    public static final String URIBASE = "content://" + AUTHORITY + "/" + TABLENAME + "/";

    /**
     * These are the match codes returned by the matcher; turned into strings, they also serve as
     * the type map keys "1" and "2".
     */
    private static final int APPLYINGJOB = 1;
    private static final int APPLYINGJOB_ID = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final HashMap<String, String> type = new HashMap<String, String>();
    /**
     * Each column a caller may request maps to itself. SQLiteQueryBuilder rejects a requested
     * column that is not in the map, and uses every value in the map when no projection is passed.
     */
    private final HashMap<String, String> projections = new HashMap<String, String>();

    private void setupUriMatcherRule()
    {
        matcher.addURI(AUTHORITY, TABLENAME, APPLYINGJOB);
        // The "#" wildcard only matches a numeric segment, so the id that delete, query and update
        // read for this code is always digits.
        matcher.addURI(AUTHORITY, TABLENAME + "/#", APPLYINGJOB_ID);
    }

    private void setupTypeHashMap()
    {
        type.put(APPLYINGJOB + "", "vnd.android.cursor.dir/" + TABLENAME);
        type.put(APPLYINGJOB_ID + "", "vnd.android.cursor.item/" + TABLENAME);
    }

    private void setupProjectionHashMap()
    {
        projections.put(TABLE_COLUMN_ROWID, TABLE_COLUMN_ROWID);
        projections.put(TABLE_COLUMN_CREATED, TABLE_COLUMN_CREATED);
        projections.put(TABLE_COLUMN_RESUMEDID, TABLE_COLUMN_RESUMEDID);
        projections.put(TABLE_COLUMN_JOBDID, TABLE_COLUMN_JOBDID);
        projections.put(TABLE_COLUMN_TRYCOUNT, TABLE_COLUMN_TRYCOUNT);
        projections.put(TABLE_COLUMN_REQUESTXML, TABLE_COLUMN_REQUESTXML);
    }

    @Override
    public boolean onCreate()
    {
        // The three setup calls fill the maps that getType, query and the matcher-based checks
        // depend on; returning true reports that the provider loaded.
        this.setupUriMatcherRule();
        this.setupTypeHashMap();
        this.setupProjectionHashMap();

        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // The type stays null for an unmatched URI, so getType answers null where the other
        // methods throw.
        String returnType = null;

        int result = this.matcher.match(uri);
        switch (result)
        {
            case APPLYINGJOB:
            {
                returnType = this.type.get(APPLYINGJOB + "");
                break;
            }
            case APPLYINGJOB_ID:
            {
                returnType = this.type.get(APPLYINGJOB_ID + "");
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
        // Only the table URI accepts inserts; a single-row URI or any other URI throws.
        if(this.matcher.match(uri) != APPLYINGJOB)
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Copying leaves the caller's ContentValues untouched when the timestamp is added, and a
        // null argument becomes an empty set.
        ContentValues values;
        if(initialValues != null)
        {
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        // The creation time is filled in, as milliseconds since the epoch, only when the caller
        // gave none, so a value the caller supplies wins.
        if(!values.containsKey(TABLE_COLUMN_CREATED))
        {
            values.put(TABLE_COLUMN_CREATED, System.currentTimeMillis());
        }

        // SQLiteDatabase.insert returns -1 on failure and the new row id on success.
        long row = DBHelper.getDB(this.getContext()).insert(TABLENAME, null, values);

        // A non-positive id is reported as an SQLException rather than as a null return.
        if(row > 0)
        {
            Uri insertUri = ContentUris.withAppendedId(Uri.parse(URIBASE), row);
            // The notification goes to the new row's URI; cursors on the table URI still hear it,
            // because cursor notification URIs also observe descendant URIs.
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
            case APPLYINGJOB:
            {
                // With a null selection, SQLite deletes every row in the table.
                count = db.delete(TABLENAME, selection, selectionArgs);
                break;
            }
            case APPLYINGJOB_ID:
            {
                String id = uri.getPathSegments().get(1);
                // The caller's selection is wrapped in parentheses so that an OR inside it cannot
                // widen the match past this row: a selection of "a=1 OR b=2" yields "rowId = 5 AND
                // ( a=1 OR b=2)".
                w = TABLE_COLUMN_ROWID + " = " + id + (!Utility.isStringNullOrEmpty(selection) ? (" AND ( " + selection + ")") : "");
                count = db.delete(TABLENAME, w, selectionArgs);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // The notification is sent even when no row was removed, and the returned count may be
        // zero.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
        switch(this.matcher.match(uri))
        {
            case APPLYINGJOB:
            {
                qbuilder.setTables(TABLENAME);
                qbuilder.setProjectionMap(this.projections);
                break;
            }
            case APPLYINGJOB_ID:
            {
                qbuilder.setTables(TABLENAME);
                qbuilder.setProjectionMap(this.projections);

                String idwhere = uri.getPathSegments().get(1);
                // SQLiteQueryBuilder joins this fixed row condition to the caller's selection with
                // AND, so the selection can only narrow the single-row result.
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
        // Without a sort order, rows come back by rowCreated ascending, oldest first.
        if(Utility.isStringNullOrEmpty(sortOrder))
        {
            orderBy = TABLE_COLUMN_CREATED;
        }
        else
        {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        Cursor c = qbuilder.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);

        // Binding the cursor to the query URI lets the notifyChange calls in insert, delete and
        // update reach it.
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        int count = 0;

        switch(this.matcher.match(uri))
        {
            case APPLYINGJOB:
            {
                // A null selection updates every row in the table.
                count = db.update(TABLENAME, values, selection, selectionArgs);
                break;
            }
            case APPLYINGJOB_ID:
            {
                String id = uri.getPathSegments().get(1);
                // The id from the numeric path segment limits the update to one row; any caller
                // selection is then ANDed in parentheses, as in delete.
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
