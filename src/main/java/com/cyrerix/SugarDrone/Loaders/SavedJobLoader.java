/*
 * Keeps a local store of saved and applied jobs and exchanges saved-job data with a remote web
 * service. The local store is reached through a content provider under one authority. Every local
 * read funnels through the generic select, which turns each cursor row into a ListedSavedJobModel,
 * and writes go through getContentValues into insertLocal or updateLocal. A static set of applied
 * job DIDs is shared by the lookups and the write paths: both write methods add applied DIDs to
 * it, and delete clears it. recordAppliedJob builds a record for a job being applied to. The
 * remote methods post comma-joined DID lists or fetch the list as XML, and judge the outcome by a
 * Status or Errors element.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.ApplyingJobModel;
import com.cyrerix.SugarDrone.Models.CoverLetterModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SavedJobLoader {

    /**
     * Static cache of the DIDs of applied rows, shared by every caller in the process; it starts
     * null and is filled on first use by getAppliedJobsHash.
     */
    private static HashSet<String> appliedJobsHash = null;

    /**
     * Returns the cached set itself, not a copy, so additions and clear() by callers change the
     * cache. An empty set counts as not loaded, so every call reloads it from the DB until at
     * least one applied row exists.
     */
    public static HashSet<String> getAppliedJobsHash(Context context) {

        // reload the hash from the DB if it's null or empty
        if (appliedJobsHash == null || appliedJobsHash.isEmpty()) {

            // if the hash is null create a new one
            if (appliedJobsHash == null) {
                appliedJobsHash = new HashSet<String>();
            }

            // Only rows that selectApplied returns feed the cache, so soft-deleted applied rows
            // (isDelete = 1) are not counted as applied.
            List<ListedSavedJobModel> appliedJobsList = selectApplied(context);
            for (ListedSavedJobModel model : appliedJobsList) {
                appliedJobsHash.add(model.getDid());
            }
        }

        // return the hash
        return appliedJobsHash;
    }

    /**
     * Applied, non-deleted rows, newest applied date first; the APPLIED path segment selects the
     * applied subset at the provider.
     */
    public static List<ListedSavedJobModel> selectApplied(Context context) {
        List<ListedSavedJobModel> model;
        Uri uri;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        uri = Uri.parse("content://" + Authority + "/savedJob/APPLIED/");
        String where, sortOrder;
        where = "isDelete = 0 ";
        sortOrder = "appliedDate desc";
        model = select(context, uri, null, where, null, sortOrder);

        return model;
    }

    /**
     * Saved, non-deleted rows through the SAVED path segment, newest created date first.
     */
    public static List<ListedSavedJobModel> selectSaved(Context context) {
        List<ListedSavedJobModel> model;
        Uri uri;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        uri = Uri.parse("content://" + Authority + "/savedJob/SAVED/");
        String where, sortOrder;
        where = "isDelete = 0 ";
        sortOrder = "createdDate desc";
        model = select(context, uri, null, where, null, sortOrder);

        return model;
    }

    /**
     * Looks up one row by DID through the did path segment; no where clause, so soft-deleted rows
     * are returned too.
     */
    public static ListedSavedJobModel select(Context context, String did) {
        ListedSavedJobModel returnModel = null;
        Uri uri;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        uri = Uri.parse("content://" + Authority + "/savedJob/did/"+did);

        List<ListedSavedJobModel> model = select(context,uri,null,null,null,null );
        // An empty result gives null; if the provider returned several rows for the DID, only the
        // first is kept.
        if (model.size() > 0) {
            returnModel = model.get(0);
        }
        return returnModel;
    }

    public static ListedSavedJobModel selectMostRecent(Context context) {
        Uri uri;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        uri = Uri.parse("content://" + Authority + "/savedJob/SAVED/");

        String where, sortOrder;
        // Soft-deleted rows are left out, as in selectSaved.
        where = "isDelete = 0 ";
        // The limit rides inside the sort string, so when the provider places it after ORDER BY
        // the query yields at most one row, the newest saved job.
        sortOrder = "createdDate desc limit 1";

        List<ListedSavedJobModel> result = select(context, uri, null, where, null, sortOrder);

        // select never returns null, but the null check keeps this method from failing if it did;
        // an empty list gives null.
        return (result != null && result.size() > 0) ?  result.get(0) : null;
    }

    /**
     * Rows tied to one notification id, newest first, deleted ones included since no where clause
     * is passed.
     */
    public static List<ListedSavedJobModel> selectNotificationID(Context context, int notificationID) {
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        Uri uri = Uri.parse("content://" + Authority + "/savedJob/notificationID/" + notificationID);
        String sortOrder = "createdDate desc";

        return select(context, uri, null, null, null, sortOrder);
    }

    public static List<ListedSavedJobModel> selectNotificationsNotSent(Context context) {
        List<ListedSavedJobModel> model;
        Uri uri;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        uri = Uri.parse("content://" + Authority + "/savedJob/NOTIFICATIONS_NOT_SENT/");
        String sortOrder;
        // Ascending notification id, so callers see pending notifications in the order their ids
        // were handed out.
        sortOrder = "notificationID asc";
        model = select(context, uri, null, null, null, sortOrder);

        return model;
    }

    /**
     * Upsert by trial: an insert that yields no URI, such as one that collides with an existing
     * row, falls back to an update keyed on the DID. Returns true if either step succeeds.
     */
    public static boolean insertUpdateLocal(Context context, ListedSavedJobModel modeltoInsert) {
        boolean isSuccess = false;
        isSuccess = insertLocal(context, modeltoInsert);
        if (isSuccess == false) { isSuccess = updateLocal(context, modeltoInsert);}

        return isSuccess;
    }

    /**
     * Soft delete: the row stays in the store with isDelete set, so selectSaved and selectApplied
     * skip it, while isLocal marks it as a local change. deleteLocalUnSaved later removes exactly
     * these rows. The passed model is changed in place.
     */
    public static boolean markDeleteLocal(Context context, ListedSavedJobModel modelToInsert) {
        boolean isSuccess = false;
        modelToInsert.setIsDelete(true);
        modelToInsert.setIsLocal(true);
        isSuccess = insertUpdateLocal(context, modelToInsert);

        return isSuccess;
    }

    /**
     * Short form for a job with no application details: no cover letter, resume or description
     * override, and notification id 0.
     */
    public static void recordAppliedJob(Context context, JobModel jobModel) {

        recordAppliedJob(context, jobModel, null, null, null, 0);
    }

    /**
     * jobModel must be a ListedJobModel, an ApplyingJobModel or a ListedSavedJobModel; the else
     * branch casts anything else to ListedSavedJobModel, which throws ClassCastException for
     * another subtype.
     */
    public static void recordAppliedJob(Context context, JobModel jobModel, RequestApplicationModel appModel,
            String jobDescription, String applyResumeID, int notificationID) {
        // check if we have a ListedJobModel and if so save a new ListedSavedJobModel

        if (jobModel instanceof ListedJobModel || jobModel instanceof ApplyingJobModel) {

            // Created and applied dates are both set to now, and isLocal marks the new record as a
            // local change.
            ListedSavedJobModel savedModel = new ListedSavedJobModel();

            savedModel.setDid(jobModel.getDid());
            savedModel.setTitle(jobModel.getTitle());
            savedModel.setCreated(new Date());
            savedModel.setApplied(new Date());
            savedModel.setIsApplied(true);
            savedModel.setIsDelete(false);
            savedModel.setIsLocal(true);
            savedModel.setNotificationID(notificationID);

            // load cover letter and resume data
            if (appModel != null) {
                String resumeExternalID = appModel.getExternalResumeId();
                CoverLetterModel coverLetter = appModel.getCoverLetter();

                if (coverLetter != null) {
                    savedModel.setCoverLetterText(coverLetter.getText());
                    savedModel.setCoverLetterTitle(coverLetter.getTitle());
                }

                // The resume from the application model is loaded first; a resume found through
                // applyResumeID below overwrites these title and text values.
                if (Utility.isStringNullOrEmpty(resumeExternalID) == false) {
                    ListedResumeModel resumeModel = ListedResumeLoader.select(context, resumeExternalID);
                    if (resumeModel != null) {
                        savedModel.setResumeTitle(resumeModel.getTitle());
                        savedModel.setResumeText(resumeModel.getText());
                    }
                }
            }

            // load values from the ListedJobModel
            if (jobModel instanceof ListedJobModel) {
                // Only ListedJobModel carries company, location and teaser here; an
                // ApplyingJobModel leaves those fields unset.
                ListedJobModel tempJobModel = (ListedJobModel)jobModel;
                savedModel.setCompany(tempJobModel.getCompanyName());
                savedModel.setLocation(tempJobModel.getLocation());
                if (Utility.isStringNullOrEmpty(tempJobModel.getTeaser()) == false) {
                    savedModel.setDescription(tempJobModel.getTeaser());
                }

            }

            // load the full description
            if (jobDescription != null) {
                // A full description overrides the teaser; for example, teaser "Short" and
                // jobDescription "Long text" store "Long text". An empty but non-null string still
                // overrides.
                savedModel.setDescription(jobDescription);
            }

            // When no resume id is passed, an ApplyingJobModel supplies its own resume DID as the
            // fallback.
            if (Utility.isStringNullOrEmpty(applyResumeID) && jobModel instanceof ApplyingJobModel){
                applyResumeID = ((ApplyingJobModel)jobModel).getResumeDid();
            }

            // load resume data sent for applying the job
            if (Utility.isStringNullOrEmpty(applyResumeID) == false) {
                ListedResumeModel resumeModel = ListedResumeLoader.select(context, applyResumeID);
                if (resumeModel != null) {
                    savedModel.setResumeTitle(resumeModel.getTitle());
                    savedModel.setResumeText(resumeModel.getText());
                }
            }


            // Insert first, update on failure, so recording a job twice updates the existing row
            // for the DID. The applied DID is added to the cache inside that call.
            insertUpdateLocal(context, savedModel);

        } else {
            // if the passed a SavedJob just mark it as applied
            ((ListedSavedJobModel)jobModel).setIsApplied(true);
            ((ListedSavedJobModel)jobModel).setApplied(new Date());
            ((ListedSavedJobModel)jobModel).setIsLocal(true);
            // An existing saved job is only updated, never inserted, so this has no effect if its
            // DID has no local row.
            updateLocal(context, (ListedSavedJobModel)jobModel);
        }


    }

    /**
     * Inserts one row at the base path; success means the provider returned a row URI, and newid
     * is only a 1 or -1 flag derived from that.
     */
    public static boolean insertLocal(Context context, ListedSavedJobModel modeltoInsert) {
        long newid = -1;
        if (modeltoInsert.getIsApplied()) {
            // The applied DID goes into the cache before the insert runs, so it stays there even
            // when the insert fails and insertUpdateLocal falls back to an update.
            HashSet<String> tempHash = getAppliedJobsHash(context);
            tempHash.add(modeltoInsert.getDid());
        }
        ContentValues newContent = getContentValues(modeltoInsert);
        ContentResolver resolver = context.getContentResolver();
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        Uri uri = Uri.parse("content://" + Authority + "/savedJob/");
        Uri result = resolver.insert(uri, newContent);
        newid = result != null ? 1 : -1;
        boolean isSuccess = (newid != -1);

        return isSuccess;
    }

    /**
     * Writes every column from getContentValues over the row matched by the DID path, so fields
     * left null on the model are written as null.
     */
    public static boolean updateLocal(Context context, ListedSavedJobModel modeltoUpdate) {
        boolean isSuccess = false;
        int updateRecords = 0;
        // check to see if the record is an applied one and if so add to our hash
        if (modeltoUpdate.getIsApplied()) {
            HashSet<String> tempHash = getAppliedJobsHash(context);
            tempHash.add(modeltoUpdate.getDid());
        }
        ContentValues newContent = getContentValues(modeltoUpdate);


        ContentResolver resolver = context.getContentResolver();
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";

        Uri uri = Uri.parse("content://" + Authority + "/savedJob/did/"+modeltoUpdate.getDid());

        updateRecords = resolver.update(uri, newContent, null, null);

        // Success means at least one row changed; zero means no row had that DID.
        isSuccess = (updateRecords > 0);

        return isSuccess;
    }

    /**
     * Removes local rows that are not soft-deleted from the SAVED subset; the selection args "1"
     * and "0" fill the two placeholders in order.
     */
    public static void deleteLocalSaved(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String where;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        Uri uri = Uri.parse("content://" + Authority + "/savedJob/SAVED/");
        where = "isLocal = ? AND isDelete = ? ";
        resolver.delete(uri, where, new String[]{"1", "0"});
    }

    /**
     * Removes local rows that are soft-deleted, the ones markDeleteLocal produced; both selection
     * args are "1".
     */
    public static void deleteLocalUnSaved(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String where;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        Uri uri = Uri.parse("content://" + Authority + "/savedJob/SAVED/");
        where = "isLocal = ? AND isDelete = ?";
        resolver.delete(uri, where, new String[]{"1", "1"});
    }

    /**
     * Clearing the set leaves the cache empty, and since an empty cache counts as not loaded, the
     * next getAppliedJobsHash reloads it from whatever rows remain.
     */
    public static void delete(Context context) {
        // empty the applied hash
        getAppliedJobsHash(context).clear();

        // delete everything local
        ContentResolver resolver = context.getContentResolver();
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        Uri uri = Uri.parse("content://" + Authority + "/savedJob/");
        // A null selection passed to the base path asks the provider to remove every row, local
        // and remote alike.
        resolver.delete(uri, null, null);
    }

    /**
     * Every row through the base path, with no filter or order, so deleted and non-deleted rows
     * are both returned.
     */
    public static List<ListedSavedJobModel> select(Context context) {
        List<ListedSavedJobModel> model;
        Uri uri;
        final String Authority = "com.cyrerix.SugarDrone.SavedJob";
        uri = Uri.parse("content://" + Authority + "/savedJob/");

        model = select(context, uri, null, null, null, null);

        return model;
    }

    /**
     * Shared reader behind every local select: it runs the query and maps each row's columns by
     * name onto a new model. An empty cursor gives an empty list, never null.
     */
    public static List<ListedSavedJobModel> select(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        List<ListedSavedJobModel> model = new ArrayList<ListedSavedJobModel>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs,
                sortOrder);
        if (cursor.moveToFirst()) {

            do {
                ListedSavedJobModel tempModel = new ListedSavedJobModel();
                tempModel.setDid(cursor.getString(cursor
                        .getColumnIndex("did")));
                tempModel.setTitle(cursor.getString(cursor
                        .getColumnIndex("title")));
                tempModel.setCreated(DateConvert.FromSqlString(cursor
                        .getString(cursor.getColumnIndex("createdDate"))));
                tempModel.setApplied(DateConvert.FromSqlString(cursor
                        .getString(cursor.getColumnIndex("appliedDate"))));
                tempModel.setDescription(cursor.getString(cursor
                        .getColumnIndex("description")));
                tempModel.setCoverLetterText(cursor.getString(cursor
                        .getColumnIndex("coverLetterText")));
                tempModel.setCoverLetterTitle(cursor.getString(cursor
                        .getColumnIndex("coverLetterTitle")));
                tempModel.setResumeText(cursor.getString(cursor
                        .getColumnIndex("resumeText")));
                tempModel.setResumeTitle(cursor.getString(cursor
                        .getColumnIndex("resumeTitle")));
                tempModel.setLocation(cursor.getString(cursor
                        .getColumnIndex("location")));
                tempModel.setCompany(cursor.getString(cursor
                        .getColumnIndex("company")));
                tempModel.setSurveyAnswer(cursor.getInt(cursor
                        .getColumnIndex("surveyAnswer")));
                tempModel.setNotificationID(cursor.getInt(cursor
                        .getColumnIndex("notificationID")));
                // Flag columns are read as integers; only 1 counts as true, and any other value, 0
                // included, maps to false.
                tempModel.setIsDelete(cursor.getInt(cursor
                        .getColumnIndex("isDelete")) == 1 ? true:false);
                tempModel.setIsLocal(cursor.getInt(cursor
                        .getColumnIndex("isLocal")) == 1 ? true:false);
                tempModel.setIsApplied(cursor.getInt(cursor
                        .getColumnIndex("isApplied")) == 1 ? true:false);

                model.add(tempModel);
            } while (cursor.moveToNext());
        }
        // The cursor is closed once all rows are copied into models, so callers never hold it.
        cursor.close();

        return model;
    }

    /**
     * Posts the DIDs of the given models to the remote delete endpoint and returns true only when
     * the response Status is exactly "Success", matched case-sensitively.
     */
    public static boolean deleteRemote(String externalUserID, boolean paramIsTest,
            List<ListedSavedJobModel> delteModelList) {

        String urlToCall;
        boolean isSuccess = false;
        String cbDomain = "";
        cbDomain = Utility.getAPIDomainForDeviceLocale();
        urlToCall = cbDomain + "/v1/savedjob/delete";
        // SiteID and HostSite travel in the query string, while the key, user id, DID list and
        // test flag go in the post body.
        urlToCall = API.appendQueryString(urlToCall, "SiteID", SocratesApp.getSiteId());
        urlToCall = API.appendQueryString(urlToCall, "HostSite", Utility.getDeviceHostSite());

        String jobDids = "";
        int i = 0;
        // Builds a comma-separated DID list; for example, three models with DIDs A, B and C give
        // "A,B,C". A comma goes before each counted DID but the first.
        for (ListedSavedJobModel model : delteModelList) {
            if (Utility.isStringNullOrEmpty(model.getDid()) == false) {
                if (i > 0) { jobDids += "," ;};
                jobDids += model.getDid();
                i += 1;
            }
        }

        // When no model has a DID, no request is sent and the method returns false.
        if (Utility.isStringNullOrEmpty(jobDids) == false) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("DeveloperKey",
                    SocratesApp.getAppResources().getString(R.string.cb_api_key));
            map.put("ExternalUserID", externalUserID);
            map.put("JobDID", jobDids);
            map.put("Test", String.valueOf(paramIsTest));
            String postPayload = API.buildPayload(map);
                byte[] returnData = API.getBytesForURLPost(urlToCall, postPayload);
                XMLNode root = new XMLNode(returnData);
                XMLNode status = root
                        .nodeForXpath("./ResponseDeleteSavedJob/Status");
                // A missing Status node, an empty value or any other text, for example "Failure",
                // all count as failure.
                if (status == null
                        || Utility.isStringNullOrEmpty(status
                        .getElementStringValue()) || !status.getElementStringValue()
                        .equals("Success")) {
                    // Error occured
                    isSuccess = false;
                } else {
                    isSuccess = true;
                }
        }
        return isSuccess;
    }

    /**
     * Same request shape as deleteRemote, but against the create endpoint, with notes and an apply
     * flag added to the body and no query-string parameters.
     */
    public static boolean insertRemote(String externalUserID, boolean paramIsTest,
            List<ListedSavedJobModel> insertModelList, String addNote, boolean isApply) {

        boolean isSuccess = false;
        String urlToCall;
        String cbDomain = "";
        cbDomain = Utility.getAPIDomainForDeviceLocale();
        urlToCall = cbDomain + "/v1/savedjob/create";


        String jobDids = "";
        int i = 0;
        // Applied models are skipped; for example, models A (applied), B and C give "B,C", and if
        // all are applied no request is sent.
        for (ListedSavedJobModel model : insertModelList) {
            if (Utility.isStringNullOrEmpty(model.getDid()) == false && !model.getIsApplied()) {
                if (i > 0) { jobDids += "," ;};
                jobDids += model.getDid();
                i += 1;
            }
        }
        if (Utility.isStringNullOrEmpty(jobDids) == false) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("DeveloperKey",
                    SocratesApp.getAppResources().getString(R.string.cb_api_key));
            map.put("ExternalUserID", externalUserID);
            map.put("JobDID", jobDids);
            map.put("Test", String.valueOf(paramIsTest));
            map.put("Notes", addNote);
            // The LinkedHashMap keeps insertion order, so the payload fields follow the order of
            // these put calls.
            map.put("IsApply", String.valueOf(isApply));

            String postPayload = API.buildPayload(map);
            byte[] returnData = API.getBytesForHTTPPost(urlToCall, postPayload);
            XMLNode root = new XMLNode(returnData);
            XMLNode status = root
                    .nodeForXpath("./ResponseCreateSavedJob/Status");
            if (status == null
                    || Utility.isStringNullOrEmpty(status
                    .getElementStringValue()) || !status.getElementStringValue()
                    .equals("Success")) {
                // Error occured
                isSuccess = false;
            } else {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Fetches the user's saved jobs from the remote list endpoint with every parameter in the
     * query string. Returns null when the response has a non-empty Errors node or no SavedJob
     * entries, and a non-empty list otherwise.
     */
    public static List<ListedSavedJobModel> loadRemoteList(String externalUserId) {
        List<ListedSavedJobModel> model = null;

        String urlToCall;
        String cbDomain = "";
        cbDomain = Utility.getAPIDomainForDeviceLocale();
        urlToCall = cbDomain + "/v1/savedjob/list";
        urlToCall = API.appendQueryString(urlToCall, "SiteID", SocratesApp.getSiteId());
        urlToCall = API.appendQueryString(urlToCall, "DeveloperKey",
                SocratesApp.getAppResources().getString(R.string.cb_api_key));
        urlToCall = API.appendQueryString(urlToCall, "ExternalUserID", externalUserId);
        urlToCall = API.appendQueryString(urlToCall, "HostSite", Utility.getDeviceHostSite());

        byte[] responseData = API.getBytesForURLRequest(urlToCall);

        XMLNode xTop = new XMLNode(responseData);
        XMLNode errNode = xTop.nodeForXpath("./ResponseListSavedJobs/Errors");

        // only parse the saved jobs when the response carries no errors
        if (errNode != null && !Utility.isStringNullOrEmpty(errNode.getElementStringValue())) {
        } else {
            List<XMLNode> childNodes = xTop
                    .nodesForXpath("./ResponseListSavedJobs/SavedJobs/SavedJob");
            if (childNodes.size() > 0) {
                // The list is created only once at least one SavedJob node exists, which is why an
                // empty response yields null rather than an empty list.
                model = new ArrayList<ListedSavedJobModel>();
                for (XMLNode node : childNodes) {
                    ListedSavedJobModel newModel = new ListedSavedJobModel();
                    XMLNode idNode = node.nodeForXpath("./JobDID");
                    if (idNode != null) { // first get the did which we will
                        // need to get more data
                        newModel.setDid(idNode.getElementStringValue());
                    }

                    // now the title
                    idNode = node.nodeForXpath("./JobTitle");
                    if (idNode != null) {
                        newModel.setTitle(idNode.getElementStringValue());
                    }

                    // now created date
                    idNode = node.nodeForXpath("./CreatedDate");
                    if (idNode != null) {
                        newModel.setCreated(idNode.getElementDateValue());
                    }

                    // now appplied date
                    idNode = node.nodeForXpath("AppliedDate");
                    if (idNode != null) {
                        newModel.setApplied(idNode.getElementDateValue());
                    }

                    //set our non parsed but stored values
                    newModel.setIsLocal(false);
                    // Remote rows are stored as neither local nor deleted. The applied flag that
                    // follows comes from the applied date, since the response has no separate
                    // flag. Date.getYear counts years from 1900, so a value of 70 or below means
                    // the epoch year or earlier and marks the row not applied, while 71 and above
                    // marks it applied.
                    newModel.setIsDelete(false);
                    // check to see if it's applied by testing the date
                    if (newModel.getApplied().getYear() <= 70 ) {
                        newModel.setIsApplied(false);
                    } else {
                        // applied date is at least 1971 so call it applied
                        newModel.setIsApplied(true);
                    }

                    // all done add it to our collection
                    model.add(newModel);
                }
            }
        }

        return model;
    }

    /**
     * Builds the column map shared by insertLocal and updateLocal; the column names match those
     * select reads back, and dates go through DateConvert.ToSqlString so select can parse them
     * with FromSqlString.
     */
    public static ContentValues getContentValues(ListedSavedJobModel modeltoInsert) {

        ContentValues newContent = new ContentValues();
        newContent.put("did",
                        modeltoInsert.getDid());
        newContent.put("title",
                        modeltoInsert.getTitle());
        newContent.put("createdDate",
                        DateConvert.ToSqlString(modeltoInsert
                                .getCreated()));
        newContent.put("appliedDate",
                        DateConvert.ToSqlString(modeltoInsert
                                .getApplied()));
        // The three flags are stored as Booleans, which SQLite keeps as 1 or 0, the values select
        // compares against 1.
        newContent.put("isLocal",
                modeltoInsert.getIsLocal());
        newContent.put("isDelete",
                modeltoInsert.getIsDelete());
        newContent.put("isApplied",
                modeltoInsert.getIsApplied());
        newContent.put("description",
                modeltoInsert.getDescription());
        newContent.put("coverLetterText",
                modeltoInsert.getCoverLetterText());
        newContent.put("coverLetterTitle",
                modeltoInsert.getCoverLetterTitle());
        newContent.put("resumeText",
                modeltoInsert.getResumeText());
        newContent.put("resumeTitle",
                modeltoInsert.getResumeTitle());
        newContent.put("location",
                modeltoInsert.getLocation());
        newContent.put("company",
                modeltoInsert.getCompany());
        newContent.put("surveyAnswer",
                modeltoInsert.getSurveyAnswer());
        newContent.put("notificationID",
                modeltoInsert.getNotificationID());
        return newContent;
    }




}
