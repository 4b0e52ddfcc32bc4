/*
 * Provides the jobCategory SQLite table, with its rowId, code and value columns, through a content
 * provider that answers a table URI and a numeric single-row URI. onCreate fills the URI matcher,
 * the MIME type map and the projection map, and the other methods read these. insert writes the
 * caller's values without adding defaults. delete and update add a rowId condition when the URI
 * names a row, and all three write methods call notifyChange so that cursors from query can
 * refresh. Queries with no sort order come back ordered by value.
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

public class JobCategoryContentProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.cyrerix.SugarDrone.JobCategory";
    public static final String TABLENAME = "jobCategory";
    public static final String TABLE_COLUMN_ROWID = "rowId";
    public static final String TABLE_COLUMN_CODE = "code";
    public static final String TABLE_COLUMN_VALUE = "value";
    public static final String URIBASE = "content://" + AUTHORITY + "/" + TABLENAME + "/";

    /**
     * These are the match codes from the matcher; their string forms also key the type map.
     */
    private static final int JOBCATEGORY = 1;
    private static final int JOBCATEGORY_ID = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final HashMap<String, String> type = new HashMap<String, String>();
    /**
     * Only rowId, code and value are allowed in a query projection; any other requested column
     * makes SQLiteQueryBuilder throw, and a null projection returns all three.
     */
    private final HashMap<String, String> projections = new HashMap<String, String>();

    private void setupUriMatcherRule()
    {
        matcher.addURI(AUTHORITY, TABLENAME, JOBCATEGORY);
        // "#" accepts only a numeric segment, so the row id later read from the path is always
        // digits.
        matcher.addURI(AUTHORITY, TABLENAME + "/#", JOBCATEGORY_ID);
    }

    private void setupTypeHashMap()
    {
        type.put(JOBCATEGORY + "", "vnd.android.cursor.dir/" + TABLENAME);
        type.put(JOBCATEGORY_ID + "", "vnd.android.cursor.item/" + TABLENAME);
    }

    private void setupProjectionHashMap()
    {
        projections.put(TABLE_COLUMN_ROWID, TABLE_COLUMN_ROWID);
        projections.put(TABLE_COLUMN_CODE, TABLE_COLUMN_CODE);
        projections.put(TABLE_COLUMN_VALUE, TABLE_COLUMN_VALUE);
    }

    @Override
    public boolean onCreate()
    {
        // Every other method depends on these three maps, so they have to be filled when the
        // provider is created.
        this.setupUriMatcherRule();
        this.setupTypeHashMap();
        this.setupProjectionHashMap();

        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // The type stays null when the matcher finds no rule, so getType does not throw for
        // unknown URIs.
        String returnType = null;

        int result = this.matcher.match(uri);
        switch (result)
        {
            case JOBCATEGORY:
            {
                returnType = this.type.get(JOBCATEGORY + "");
                break;
            }
            case JOBCATEGORY_ID:
            {
                returnType = this.type.get(JOBCATEGORY_ID + "");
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
        // Inserts are only accepted on the table URI.
        if(this.matcher.match(uri) != JOBCATEGORY)
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if(initialValues != null)
        {
            // The caller's values are copied, or an empty set is used for null; no defaults are
            // added here, so the columns written are exactly those the caller supplied.
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        // The insert returns -1 on failure, otherwise the new row id.
        long row = DBHelper.getDB(this.getContext()).insert(TABLENAME, null, values);

        // A non-positive row id is reported as an SQLException instead of a URI.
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
            case JOBCATEGORY:
            {
                // Without a selection, every category row is deleted.
                count = db.delete(TABLENAME, selection, selectionArgs);
                break;
            }
            case JOBCATEGORY_ID:
            {
                String id = uri.getPathSegments().get(1);
                // The selection is parenthesised after the id test so it can only narrow the
                // delete: "code = ? OR value = ?" becomes "rowId = 12 AND ( code = ? OR value =
                // ?)".
                w = TABLE_COLUMN_ROWID + " = " + id + (!Utility.isStringNullOrEmpty(selection) ? (" AND ( " + selection + ")") : "");
                count = db.delete(TABLENAME, w, selectionArgs);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Observers are notified even when the count is zero.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();
        switch(this.matcher.match(uri))
        {
            case JOBCATEGORY:
            {
                qbuilder.setTables(TABLENAME);
                qbuilder.setProjectionMap(this.projections);
                break;
            }
            case JOBCATEGORY_ID:
            {
                qbuilder.setTables(TABLENAME);
                qbuilder.setProjectionMap(this.projections);

                String idwhere = uri.getPathSegments().get(1);
                // SQLiteQueryBuilder ANDs this row test with the caller's selection.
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
        // A null or empty sort order falls back to ordering by value.
        if(Utility.isStringNullOrEmpty(sortOrder))
        {
            orderBy = TABLE_COLUMN_VALUE;
        }
        else
        {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        Cursor c = qbuilder.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);

        // Binding the cursor to the query URI lets later writes through this provider mark it as
        // stale.
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = DBHelper.getDB(this.getContext());
        int count = 0;

        switch(this.matcher.match(uri))
        {
            case JOBCATEGORY:
            {
                // A null selection applies the values to every category.
                count = db.update(TABLENAME, values, selection, selectionArgs);
                break;
            }
            case JOBCATEGORY_ID:
            {
                String id = uri.getPathSegments().get(1);
                // The same row-limiting rule as in delete applies here: the id first, then the
                // caller's selection in parentheses.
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
