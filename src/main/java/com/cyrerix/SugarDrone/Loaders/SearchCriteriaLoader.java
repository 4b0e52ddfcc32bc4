/*
 * Stores recent job searches and the job category list through two content provider URIs, and
 * fetches categories from the remote categories endpoint. Search history is kept short: insert
 * writes a row stamped with the current time, rereads the newest five by rowCreated, and deletes
 * every row not among them, and insertNoDuplicate first drops an equal entry so a repeated search
 * comes back as the newest. Category reads go to the database first and fall back to a bundled raw
 * XML resource. loadJobCategoriesFromServiceToDatabase fills the table from the service, which
 * also falls back to that resource, only when the table is empty. A static map caches category
 * names to codes after its first build.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.JobCategoryModel;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchCriteriaLoader {
    /**
     * Both the size of the history query and the trimming in insert use this count, so changing it
     * changes how many searches survive.
     */
    private static final int limit = 5;

    /**
     * Removes a stored search equal to the given one and then inserts the given one, so a repeated
     * search gets a fresh rowCreated and sorts first rather than appearing twice.
     */
    public static void insertNoDuplicate (final Context context, SearchCriteriaModel searchCriteriaModel) {
        List<SearchCriteriaModel> searchCriteriaModels = selectSearchHistory(context);
        // contains and indexOf rely on SearchCriteriaModel.equals, and only the newest rows
        // returned by selectSearchHistory are checked for a match.
        if (searchCriteriaModels.contains(searchCriteriaModel)) {
            int index = searchCriteriaModels.indexOf(searchCriteriaModel);
            if (index >= 0) {
                SearchCriteriaModel tempCriteriaModel = searchCriteriaModels.get(index);
                // The row id comes from the stored copy, because the incoming model has not been
                // inserted yet.
                int rowId = tempCriteriaModel.getRowId();
                // delete
                delete(context, rowId);
            }
        }

        // Runs whether or not a duplicate was found, and insert sets the model's new row id.
        insert(context, searchCriteriaModel);
    }

    /**
     * delete search query by id from the database.
     *
     * @param context       the context
     * @param searchRowId   the row id
     */
    public static void delete (final Context context, int searchRowId) {
        final ContentResolver contentResolver = context.getContentResolver();
        // The row id is appended as the last path segment, so the provider matches a single row
        // rather than the whole table.
        Uri uri =  Uri.parse("content://com.cyrerix.SugarDrone.SearchCriteria/searchCriteria/" + searchRowId);
        contentResolver.delete(uri, null, null);
    }

    /**
     * Insert search query to the database.
     *
     * @param context           the context
     * @param searchCriteriaModel   the search query model
     */

    public static void insert(final Context context, SearchCriteriaModel searchCriteriaModel) {
        ContentValues values = new ContentValues();
        Date currentDate = new Date();
        // rowCreated is the sort key for selectSearchHistory, so this timestamp decides which rows
        // count as recent and survive trimming.
        values.put("rowCreated", DateConvert.ToSqlString(currentDate));
        values.put("keywords", searchCriteriaModel.getKeyword());
        values.put("location", searchCriteriaModel.getLocation());
        values.put("isExcludeNationwide", searchCriteriaModel.getIsExcludeNationwide());
        values.put("company", searchCriteriaModel.getCompany());
        values.put("radius", searchCriteriaModel.getRadius());
        values.put("withinDays", searchCriteriaModel.getDays());
        values.put("employmentTypeKey", searchCriteriaModel.getEmploymentType());
        values.put("jobCategory", searchCriteriaModel.getJobCategories());
        values.put("isExcludeNonMobileApply", searchCriteriaModel.getIsExcludeNonMobileApply());
        values.put("country", searchCriteriaModel.getCountry());

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri =  Uri.parse("content://com.cyrerix.SugarDrone.SearchCriteria/searchCriteria/");
        // ContentUris.parseId reads the numeric last segment of the returned URI, which is
        // narrowed to int to match the model's row id.
        searchCriteriaModel.setRowId((int) ContentUris.parseId(contentResolver.insert(uri, values)));

        // Rereads the history after the insert, so the new row is normally among the newest and
        // its id lands in the keep list.
        List<SearchCriteriaModel> searchCriteriaModels = selectSearchHistory(context);
        // selectSearchHistory asks for at most limit rows, so this check holds for any result the
        // query limits as requested.
        if (searchCriteriaModels.size() <= SearchCriteriaLoader.limit) {
            int i = 0;
            List<String> array = new ArrayList<String>();
            for (SearchCriteriaModel sc : searchCriteriaModels) {
                array.add(sc.getRowId() + "");
                if (i > SearchCriteriaLoader.limit) {
                    break;
                }
                i++;
            }
            // Builds a filter that keeps only the listed ids; with ids 12, 11 and 9 it becomes
            // "rowId NOT IN (12,11,9)" and every older row is deleted.
            String template = "rowId NOT IN (%s)";
            template = String.format(template, StringUtils.join(array, ","));
            // delete old data
            uri =  Uri.parse("content://com.cyrerix.SugarDrone.SearchCriteria/searchCriteria");
            // This delete goes to the table URI with no id segment, so the where clause alone
            // chooses the rows.
            context.getContentResolver().delete(uri, template, null);

        }
    }

    // load search criteria
    /**
     * Select the most recent search criteria from the database
     *
     * @param context   context
     * @return List search criteria
     */
    public static List<SearchCriteriaModel> selectSearchHistory (Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri =  Uri.parse("content://com.cyrerix.SugarDrone.SearchCriteria/searchCriteria/");
        // The LIMIT clause rides inside the sort order string, giving the newest limit rows first.
        Cursor cursor = contentResolver.query(uri, null, null, null, "rowCreated DESC LIMIT " + SearchCriteriaLoader.limit);
        List<SearchCriteriaModel> searchCriteriaModels = new ArrayList<SearchCriteriaModel>();
        // moveToFirst is false for an empty table, in which case an empty list is returned.
        if(cursor.moveToFirst()){
            do{
                SearchCriteriaModel searchCriteriaModel = new SearchCriteriaModel();
                searchCriteriaModel.setRowId(cursor.getInt(cursor.getColumnIndex("rowId")));
                searchCriteriaModel.setKeyword(cursor.getString(cursor.getColumnIndex("keywords")));
                searchCriteriaModel.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                int tmpNationwide = cursor.getInt(cursor.getColumnIndex("isExcludeNationwide"));
                // Flags are stored as integers, and any nonzero value reads back as true.
                searchCriteriaModel.setIsExcludeNationwide(tmpNationwide == 0 ? false : true);
                int tmpMobileApply = cursor.getInt(cursor.getColumnIndex("isExcludeNonMobileApply"));
                searchCriteriaModel.setIsExcludeNonMobileApply(tmpMobileApply == 0 ? false : true);
                searchCriteriaModel.setCompany(cursor.getString(cursor.getColumnIndex("company")));
                searchCriteriaModel.setRadius(cursor.getString(cursor.getColumnIndex("radius")));
                searchCriteriaModel.setDays(cursor.getString(cursor.getColumnIndex("withinDays")));
                searchCriteriaModel.setEmploymentType(cursor.getString(cursor.getColumnIndex("employmentTypeKey")));
                searchCriteriaModel.setJobCategories(cursor.getString(cursor.getColumnIndex("jobCategory")));
                searchCriteriaModel.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                searchCriteriaModels.add(searchCriteriaModel);
            }while(cursor.moveToNext());

        }

        // The cursor is closed only after every row has been copied into models.
        cursor.close();
        return  searchCriteriaModels;
    }


    /**
     * delete all search criteria from the database
     *
     * @param context the context
     */
    public static void delete(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri =  Uri.parse("content://com.cyrerix.SugarDrone.SearchCriteria/searchCriteria/");
        contentResolver.delete(uri, null, null);
    }

    /**
     * delete all job categories from the database
     *
     * @param context the context
     */
    public static void deleteJobCategories(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri =  Uri.parse("content://com.cyrerix.SugarDrone.JobCategory/jobCategory/");
        contentResolver.delete(uri, null, null);
    }


    /// begin for job category
    /// <summary>
    /// Gets the job categories value.
    /// </summary>
    public static List<String> getJobCategoriesValue(Context context)
    {
        // Names come from the database, or from the bundled file when the table is empty, and keep
        // that source's order.
        List<JobCategoryModel> jobCategories = SearchCriteriaLoader.getJobCategoriesFallbackFromFile(context);
        List<String> jobList =  new ArrayList<String>();
        for (JobCategoryModel job : jobCategories) {
            jobList.add(job.getValue());
        }
        return jobList;
    }

    /**
     * Process-wide cache of category name to code, filled on the first call of
     * getJobCategoriesValueKeyMap.
     */
    private static HashMap<String, String> jobCategoriesValueKeyMap = null;

    /**
     * Once built, the cached map is returned as is, even if the category table is filled or
     * changed later; if two categories share a name, the later code wins.
     */
    public static HashMap<String, String> getJobCategoriesValueKeyMap(Context context)
    {
        if (jobCategoriesValueKeyMap != null) {
            return jobCategoriesValueKeyMap;
        }

        jobCategoriesValueKeyMap = new HashMap<String, String>();
        List<JobCategoryModel> jobCategoryModels = SearchCriteriaLoader.getJobCategoriesFallbackFromFile(context);
        for (JobCategoryModel jobCategoryModel : jobCategoryModels) {
            jobCategoriesValueKeyMap.put(jobCategoryModel.getValue(), jobCategoryModel.getCode());
        }
        return jobCategoriesValueKeyMap;
    }

    /**
     * Maps a display name back to its code, and returns the input itself when no category has that
     * name, e.g. an unknown "Sales" comes back as "Sales".
     */
    public static String getJobCategoryKeyForValue(Context context, String value) {
        HashMap<String, String> jobValueKeyMap = SearchCriteriaLoader.getJobCategoriesValueKeyMap(context);
        String key = jobValueKeyMap.get(value);
        if (key == null)
            key = value;
        return key;
    }

    /**
     * Unlike the name-to-code map, this code-to-name map is rebuilt on every call and not cached.
     */
    public static HashMap<String, String> getJobCategoriesKeyValueMap(Context context)
    {
        HashMap<String, String> jobValueKeyMap = new HashMap<String, String>();
        List<JobCategoryModel> jobCategoryModels = SearchCriteriaLoader.getJobCategoriesFallbackFromFile(context);
        for (JobCategoryModel jobCategoryModel : jobCategoryModels) {
            jobValueKeyMap.put(jobCategoryModel.getCode(), jobCategoryModel.getValue());
        }
        return jobValueKeyMap;
    }

    /**
     * Fetches categories for the app's country code from the categories endpoint, keeping one
     * display name per category chosen by device language.
     */
    public static List<JobCategoryModel> loadJobCategoryFromService()
    {
        List<JobCategoryModel> jobCategoryModels = new ArrayList<JobCategoryModel>();

        // load from the web service if possible.
        String url = Utility.getAPIDomainForDeviceLocale() + "/v1/categories";
        // The developer key, site id and country code all travel as query string parameters of a
        // request made through API.getBytesForURLRequest.
        url = API.appendQueryString(url, "DeveloperKey",
                SocratesApp.getAppResources().getString(R.string.cb_api_key));
        url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
        url = API.appendQueryString(url, "CountryCode",
                SocratesApp.getAppResources().getString(R.string.country_code));

        byte[] responseData = API.getBytesForURLRequest(url);

        XMLNode root = new XMLNode(responseData);
        List<XMLNode> categoryNodes = root.nodesForXpath("./ResponseCategories/Categories/Category");

        // When the response has no Category nodes, the bundled categories resource is parsed
        // instead, so an empty result here still yields the local list.
        if (categoryNodes.size() == 0)
        {
            InputStream is = SocratesApp.getAppResources().openRawResource(R.raw.categories);
            root = new XMLNode(is);
            // The stream is closed right after construction, so XMLNode must have read all it
            // needs in its constructor.
            try { is.close(); } catch (IOException e) { }
            categoryNodes = root.nodesForXpath("./ResponseCategories/Categories/Category");
        }


        for (XMLNode categoryNode : categoryNodes)
        {
            String code = categoryNode.nodeForXpath("./Code").getElementStringValue();
            // Stays empty when a category has no Name nodes.
            String value = "";
            List<XMLNode> categoryNameNodes = categoryNode.nodesForXpath("./Name");
            for (XMLNode categoryNameNode : categoryNameNodes)
            {
                value = categoryNameNode.getElementStringValue();
                // Name nodes are scanned in order and each one overwrites value, so when no
                // language matches, the last name is kept.
                String language = categoryNameNode.getAttributeStringValue("language").toLowerCase();

                // Matching is a lowercase substring test: with device language "en", an attribute
                // "en-US" becomes "en-us", contains "en" and is chosen.
                if (language.contains(Locale.getDefault().getLanguage().toLowerCase()))
                {
                    break;
                }
            }
            JobCategoryModel jobCategoryModel = new JobCategoryModel();
            jobCategoryModel.setValue(value);
            jobCategoryModel.setCode(code);
            jobCategoryModels.add(jobCategoryModel);
        }

        return jobCategoryModels;
    }

    /**
     * Reads stored categories sorted by name, including their row ids.
     */
    private static List<JobCategoryModel> loadJobCategoryFromDatabase(Context context) {
        List<JobCategoryModel> jobCategoryModels = new ArrayList<JobCategoryModel>();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri =  Uri.parse("content://com.cyrerix.SugarDrone.JobCategory/jobCategory/");
        String orderBy = "value";
        Cursor cursor = contentResolver.query(uri, null, null, null, orderBy);
        // A null cursor gives an empty list, which callers treat the same as an empty table.
        if(cursor == null) {
            return jobCategoryModels;
        }
        if(cursor.moveToFirst()){
            do{
                JobCategoryModel jobCategoryModel = new JobCategoryModel();
                jobCategoryModel.setCode(cursor.getString(cursor.getColumnIndex("code")));
                jobCategoryModel.setValue(cursor.getString(cursor.getColumnIndex("value")));
                jobCategoryModel.setRowID(cursor.getInt(cursor.getColumnIndex("rowId")));
                jobCategoryModels.add(jobCategoryModel);
            }while(cursor.moveToNext());

        }
        cursor.close();
        return jobCategoryModels;
    }

    /**
     * Calls the service only when the category table is empty, so once filled the table is reused
     * until something clears it.
     */
    public static void loadJobCategoriesFromServiceToDatabase(Context context)
    {
        List<JobCategoryModel> jobCategoryModels = loadJobCategoryFromDatabase(context);
        if(jobCategoryModels == null || jobCategoryModels.isEmpty()) {
            jobCategoryModels = loadJobCategoryFromService();
            // store to database
            if(jobCategoryModels != null && jobCategoryModels.size() > 0) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri =  Uri.parse("content://com.cyrerix.SugarDrone.JobCategory/jobCategory/");
                // Clears the table before the batch, so the rows written are exactly those just
                // loaded.
                contentResolver.delete(uri, null, null);
                ContentValues[] values = new ContentValues[jobCategoryModels.size()];
                for(int i = 0; i < jobCategoryModels.size() ; i++) {
                    JobCategoryModel model = jobCategoryModels.get(i);
                    ContentValues value = new ContentValues();
                    value.put("code", model.getCode());
                    value.put("value", model.getValue());
                    values[i] = value;
                }
                // Only code and value are written; row ids are left to the provider.
                contentResolver.bulkInsert(uri, values);
            }
        }
    }

    /**
     * Database first, then the bundled file, so callers always get the stored list when one
     * exists.
     */
    public static List<JobCategoryModel> getJobCategoriesFallbackFromFile(Context context)
    {
        // load from database, fall back to the local file
        List<JobCategoryModel> jobCategoryModels = loadJobCategoryFromDatabase(context);
        if (jobCategoryModels == null || jobCategoryModels.isEmpty()) {
            jobCategoryModels = loadJobCategoryFromLocalFile();
        }

        return jobCategoryModels;
    }

    /**
     * Parses the bundled categories resource and takes the first Name node of each category,
     * without the language choice the service path makes.
     */
    private static List<JobCategoryModel> loadJobCategoryFromLocalFile()
    {
        List<JobCategoryModel> jobCategoryModels = new ArrayList<JobCategoryModel>();
        InputStream is = SocratesApp.getAppResources().openRawResource(R.raw.categories);

        XMLNode root = new XMLNode(is);
        // Closing here relies on the XMLNode constructor having consumed the stream.
        try { is.close(); } catch (IOException e) { }

        List<XMLNode> categoryNodes = root.nodesForXpath("./ResponseCategories/Categories/Category");

        for (XMLNode categoryNode : categoryNodes)
        {
            String code = categoryNode.nodeForXpath("./Code").getElementStringValue();
            String value = categoryNode.nodeForXpath("./Name").getElementStringValue();
            JobCategoryModel jobCategoryModel = new JobCategoryModel();
            jobCategoryModel.setCode(code);
            jobCategoryModel.setValue(value);
            jobCategoryModels.add(jobCategoryModel);
        }

        return jobCategoryModels;
    }
}
