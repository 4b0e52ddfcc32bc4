/*
 * Manages the app's local SQLite database. It builds the full schema on a fresh install and
 * migrates older schemas to the current version. getDB lazily creates one shared helper and
 * returns its writable database, and SQLiteOpenHelper calls onCreate or onUpgrade the first time
 * that database is opened. onCreate runs the table builders directly. onUpgrade picks a single
 * case by the stored version and runs every step that version lacks: creating tables, adding
 * columns while tolerating ones that already exist, deleting data, and rewriting each user's
 * externalId through Crypto.encrypt.
 */
package com.cyrerix.SugarDrone.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.SocratesApp;

import java.util.ArrayList;

/**
 * DBHelper extends SQLiteOpenHelper. It opens up the database connection and updates the schema
 */

public class DBHelper extends SQLiteOpenHelper {

    // Constants
    private static final String DB_NAME = "socrates_db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs. onUpgrade
     * then needs a case for the previous value, and the new step must be appended to every earlier
     * case, because the cases do not fall through.
     */
    private static final int DB_VERSION = 12;

    // Singleton
    private static DBHelper helper = null;

    /**
     * A null cursor factory makes SQLite use its default cursors.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database has no schema yet, so each table must be built here
        // with its current columns rather than through the add-column helpers that onUpgrade uses.
        SocratesApp.logFlurry("DB Helper - Creating");

        SocratesApp.log("Starting creation of database tables");

        // email and externalId are UNIQUE, so a second row with the same non-null value in either
        // column fails to insert.
        db.execSQL("CREATE TABLE user (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, email VARCHAR UNIQUE, externalId VARCHAR UNIQUE, firstName VARCHAR, lastName VARCHAR, passwordEncrypted VARCHAR);");
        createViewedJob(db);
        createResume(db);
        createJobCategory(db);
        createCoverLetter(db);
        createSearchCriteria(db);
        createSavedJob(db);
        createApplyingJob(db);
        createPushNotificationTracking(db);
        createSavedApplicationQuestionsTable(db);

        SocratesApp.log("Finished creation of database tables");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SocratesApp.logFlurry("DB Helper - Upgrading");

        SocratesApp.log("In upgrade database method");

        // Each case holds the complete migration from that version to the current one and ends
        // with break, so exactly one case runs. For example, oldVersion 8 clears jobCategory, adds
        // the sentToActionStats column, creates savedApplicationQuestions and adds requestXML.
        // Version 12 or higher reaches default and changes nothing.
        switch (oldVersion) {
            case 1:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);

                createJobCategory(db);
                createCoverLetter(db);
                createApplyingJob(db);
                // A version 1 schema is partly rebuilt. appliedJob is dropped and users are
                // deleted. searchCriteria and savedJob are replaced with their current
                // definitions, so their old rows are lost.
                db.execSQL("DROP TABLE IF EXISTS appliedJob");
                // Clear out user
                db.execSQL("DELETE FROM user");
				// Drop the searchCriteria table and recreate it with the current schema
                db.execSQL("DROP TABLE IF EXISTS searchCriteria");
                createSearchCriteria(db);
                db.execSQL("DROP TABLE IF EXISTS savedJob");
                createSavedJob(db);
                createPushNotificationTracking(db);
                // resume and viewedJob are kept rather than recreated, so their missing columns
                // are added in place.
                createResumeTextColumn(db);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                break;

            case 2:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                // applyingJob is created with requestXML already in it, so this case, unlike cases
                // 3 through 11, does not call createApplyingJobRequestXMLColumn.
                createApplyingJob(db);
                createIsExcludeMobileApplyColumn(db);
                // Only cases 2 through 5 rewrite stored externalId values. A database already at
                // version 6 or later keeps its values unchanged.
                encryptExternalID(db);
                createPushNotificationTracking(db);
                createSavedJobColumnsForApplySurvey(db);
                createResumeTextColumn(db);
                createCountryColumn(db);
                deleteFromJobCategoryTable(db);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                break;

            // Versions 3 and 4 share one migration. Here applyingJob already exists, so requestXML
            // is added to it through ALTER TABLE.
            case 3:
            case 4:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                createIsExcludeMobileApplyColumn(db);
                encryptExternalID(db);
                createPushNotificationTracking(db);
                createSavedJobColumnsForApplySurvey(db);
                createResumeTextColumn(db);
                createCountryColumn(db);
                deleteFromJobCategoryTable(db);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                createApplyingJobRequestXMLColumn(db);
                break;

            case 5:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                encryptExternalID(db);
                createPushNotificationTracking(db);
                createSavedJobColumnsForApplySurvey(db);
                createResumeTextColumn(db);
                createCountryColumn(db);
                deleteFromJobCategoryTable(db);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                createApplyingJobRequestXMLColumn(db);
                break;

            case 6:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                createPushNotificationTracking(db);
                createSavedJobColumnsForApplySurvey(db);
                createResumeTextColumn(db);
                createCountryColumn(db);
                deleteFromJobCategoryTable(db);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                createApplyingJobRequestXMLColumn(db);
                break;

            case 7:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                createCountryColumn(db);
                deleteFromJobCategoryTable(db);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                createApplyingJobRequestXMLColumn(db);
                break;

            case 8:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                deleteFromJobCategoryTable(db);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                createApplyingJobRequestXMLColumn(db);
                break;

            case 9:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                createViewedJobSentToActionStatsColumn(db);
                createSavedApplicationQuestionsTable(db);
                createApplyingJobRequestXMLColumn(db);
                break;

            case 10:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                createSavedApplicationQuestionsTable(db);
                createApplyingJobRequestXMLColumn(db);
                break;

            case 11:
                SocratesApp.logFlurry("DB Helper - Upgrading " + oldVersion + " to " + newVersion);
                createApplyingJobRequestXMLColumn(db);
                break;


            default:
                break;
        }
    }

    /**
     * The class lock ensures concurrent first calls build only one helper. The helper is built
     * from the context passed on the first call, and later contexts are not used. The first
     * getWritableDatabase call opens the file and triggers onCreate or onUpgrade.
     */
    public synchronized static SQLiteDatabase getDB(Context context) {
        if (helper == null) {
            helper = new DBHelper(context);
        }

        return helper.getWritableDatabase();
    }

    /**
     * This is the current applyingJob schema: tryCount starts at 0 and requestXML may be null.
     */
    private void createApplyingJob(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE applyingJob (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, resumeDid VARCHAR NOT NULL, tryCount INTEGER DEFAULT 0, jobDid VARCHAR NOT NULL, requestXML VARCHAR NULL );");
    }

    /**
     * ALTER TABLE ADD COLUMN throws SQLException if the column already exists, so the exception is
     * caught and logged. That lets this step run on tables built either with or without the
     * column. The other add-column helpers follow the same pattern.
     */
    private void createApplyingJobRequestXMLColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE applyingJob ADD COLUMN requestXML VARCHAR NULL");
        } catch (SQLException e) {
            SocratesApp.log("RequestXML column already exists.");
        }
    }

    /**
     * This is the current savedJob schema, including the nine columns that
     * createSavedJobColumnsForApplySurvey adds to older tables. did is UNIQUE, and isApplied,
     * isDelete and isLocal default to 0, 0 and 1.
     */
    private void createSavedJob(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE savedJob (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, createdDate DATETIME, appliedDate DATETIME, did VARCHAR UNIQUE, title VARCHAR, isApplied INTEGER DEFAULT 0, isDelete INTEGER DEFAULT 0, isLocal INTEGER DEFAULT 1, resumeTitle VARCHAR, resumeText VARCHAR, coverLetterTitle VARCHAR, coverLetterText VARCHAR, description VARCHAR, company VARCHAR, location VARCHAR, surveyAnswer VARCHAR, notificationID INTEGER );");
    }

    private void createCoverLetter(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE coverLetter(rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, did VARCHAR UNIQUE, name VARCHAR, text VARCHAR, created INTEGER NOT NULL );");
    }

    /**
     * sentToActionStats defaults to 0 here. When the column is added by the ALTER below, SQLite
     * gives rows that already existed the same default.
     */
    private void createViewedJob(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE viewedJob (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, did VARCHAR UNIQUE, sentToActionStats INTEGER DEFAULT 0 );");
    }

    private void createViewedJobSentToActionStatsColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE viewedJob ADD COLUMN sentToActionStats INTEGER DEFAULT 0");
        } catch (SQLException e) {
            SocratesApp.log("SentToActionStats column already exists.");
        }
    }

    private void createResume(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resume (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, externalId VARCHAR UNIQUE, title VARCHAR, text VARCHAR );");
    }

    private void createResumeTextColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE resume ADD COLUMN text VARCHAR");
        } catch (SQLException e) {
            SocratesApp.log("Text column already exists.");
        }
    }

    private void createJobCategory(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE jobCategory(rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, code VARCHAR UNIQUE, value VARCHAR);");
    }

    private void createSearchCriteria(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE searchCriteria (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, rowCreated INTEGER NOT NULL, keywords VARCHAR, location VARCHAR, isExcludeNationwide INTEGER, company VARCHAR, radius VARCHAR, withinDays VARCHAR, employmentTypeKey VARCHAR, jobCategory VARCHAR, isExcludeNonMobileApply INTEGER, country VARCHAR );");
    }

    private void createIsExcludeMobileApplyColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE searchCriteria ADD COLUMN isExcludeNonMobileApply INTEGER");
        } catch (SQLException e) {
            SocratesApp.log("IsExcludeMobileApply column already exists.");
        }
    }

    private void createCountryColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE searchCriteria ADD COLUMN country VARCHAR");
        } catch (SQLException e) {
            SocratesApp.log("Country column already exists.");
        }
    }

    /**
     * All nine ALTER statements share one try block, so the first one that throws skips the rest.
     * For example, if resumeTitle already exists, none of the eight columns after it are
     * attempted.
     */
    private void createSavedJobColumnsForApplySurvey(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE savedJob ADD COLUMN resumeTitle VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN resumeText VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN coverLetterTitle VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN coverLetterText VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN description VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN company VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN location VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN surveyAnswer VARCHAR");
            db.execSQL("ALTER TABLE savedJob ADD COLUMN notificationID INTEGER");

        } catch (SQLException e) {
            SocratesApp.log("columns already exist.");
        }
    }

    /**
     * The table has no key or unique constraint, so several rows with the same type can coexist.
     */
    private void createPushNotificationTracking(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pushNotificationTracking(type INT NOT NULL, lastScheduledDate DATETIME NOT NULL );");
    }

    /**
     * Both columns are NOT NULL, so inserting a question or answer that is null fails.
     */
    private void createSavedApplicationQuestionsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE savedApplicationQuestions(question VARCHAR NOT NULL, answer VARCHAR NOT NULL );");
    }

    /**
     * Removes every jobCategory row but keeps the table itself.
     */
    private void deleteFromJobCategoryTable(SQLiteDatabase db) {
        db.execSQL("DELETE FROM jobCategory");
    }

    /**
     * Reads every user's rowId and externalId, then stores each externalId again as the result of
     * Crypto.encrypt. All reads finish and the cursor closes before any update runs, so the table
     * is never modified under an open cursor.
     */
    private void encryptExternalID(SQLiteDatabase db) {
        Cursor cursor = db.query("user", new String[]{"rowId", "externalId"}, null, null, null, null, null);

        // Buffers the rows so the cursor can be closed before any update runs.
        ArrayList<UserModel> users = new ArrayList<UserModel>();

        // Get the external id from the cursor and put it in a model
        if (cursor.moveToFirst()) {
            // Walks exactly getCount rows starting at the first. On an empty table moveToFirst
            // returns false and the list stays empty, so no update runs.
            for (int i = 0; i < cursor.getCount(); i++) {
                String row_id = cursor.getString(0);
                String externalId = cursor.getString(1);

                UserModel model = new UserModel();
                model.setExternalId(externalId);
                model.setFirstName(row_id); // the first name field holds the row id here

                users.add(model);

                cursor.moveToNext();
            }
        }
        cursor.close();

        // Replace the external id in each model with the encrypted version
        for (UserModel model : users) {
            ContentValues val = new ContentValues();
            // A null externalId is passed to Crypto.encrypt unchanged; what gets stored then
            // depends on that method.
            val.put("externalId", Crypto.encrypt(model.getExternalId()));
            // The row is matched by the rowId carried in firstName. rowId is the primary key, so
            // each update changes at most one row.
            db.update("user", val, "rowId = ?", new String[]{model.getFirstName()});
        }
    }
}
