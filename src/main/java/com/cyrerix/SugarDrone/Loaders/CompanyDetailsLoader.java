package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.CompanyDetailsModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers that fetch and parse a company profile and manage the viewed-jobs content
 * provider that marks jobs in listings.
 */
public class CompanyDetailsLoader {
    /**
     * Loads the company details for the specified company
     *
     * @param companyDid company ID we want details for
     * @return company details
     */
    public static CompanyDetailsModel load(String companyDid) {
        // Stays null when no ID is given, so callers must handle null as well as a partly filled
        // model.
        CompanyDetailsModel companyDetails = null;

        // A null or empty ID skips the network request entirely.
        if (!Utility.isStringNullOrEmpty(companyDid)) {
            // build the URL
            String requestUrl = Utility.getAPIDomainForDeviceLocale() + "/api/EmployerProfile/GetCompanydetails.aspx";
            // Every parameter is added through appendQueryString, so new parameters should go
            // through it too.
            requestUrl = API.appendQueryString(requestUrl, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
            requestUrl = API.appendQueryString(requestUrl, "SiteID", SocratesApp.getSiteId());
            requestUrl = API.appendQueryString(requestUrl, "CompanyDID", companyDid);
            requestUrl = API.appendQueryString(requestUrl, "HostSite", AppPreferences.getDefaultHostSiteForSearch(SocratesApp.getContext()));


            // build request
            byte[] response = API.getBytesForURLRequest(requestUrl);
            XMLNode document = new XMLNode(response);

            // parse the XML
            companyDetails = parseXml(document);
        }

        // A non-empty ID always yields a model, because parseXml always returns one, even when the
        // response has no profile node.
        return companyDetails;
    }

    /**
     * Gets the company details model from the XML
     *
     * @param document the response document
     * @return company details
     */
    private static CompanyDetailsModel parseXml(XMLNode document) {
        // initialize the model
        CompanyDetailsModel companyDetails = new CompanyDetailsModel();

        // get the company nodes
        XMLNode companyProfileDetailNode = document.nodeForXpath("./Results/CompanyProfileDetail");

        // When the profile node is missing, the model is returned with every field at its default.
        if (companyProfileDetailNode != null) {
            // company name
            XMLNode companyNameNode = companyProfileDetailNode.nodeForXpath("./CompanyName");
            // Unlike DetailedJobLoader, present but empty elements are still copied here, so a
            // field can be set to an empty string.
            if (companyNameNode != null)
                companyDetails.setCompanyName(companyNameNode.getElementStringValue());

            // company DID
            XMLNode companyDidNode = companyProfileDetailNode.nodeForXpath("./DID");
            if (companyDidNode != null)
                companyDetails.setCompanyDid(companyDidNode.getElementStringValue());

            // company history body
            XMLNode companyHistoryBodyNode = companyProfileDetailNode.nodeForXpath("./HistoryBody");
            if (companyHistoryBodyNode != null)
                companyDetails.setHistoryBody(companyHistoryBodyNode.getElementStringValue());

            // company vision label
            XMLNode companyVisionLabelNode = companyProfileDetailNode.nodeForXpath("./VisionLabel");
            if (companyVisionLabelNode != null)
                companyDetails.setVisionLabel(companyVisionLabelNode.getElementStringValue());

            // company vision body
            XMLNode companyVisionBodyNode = companyProfileDetailNode.nodeForXpath("./VisionBody");
            if (companyVisionBodyNode != null)
                companyDetails.setVisionBody(companyVisionBodyNode.getElementStringValue());

            // company products label
            XMLNode companyProductsLabelNode = companyProfileDetailNode.nodeForXpath("./ProductsLabel");
            if (companyProductsLabelNode != null)
                companyDetails.setProductsLabel(companyProductsLabelNode.getElementStringValue());

            // company product body
            XMLNode companyProductsBodyNode = companyProfileDetailNode.nodeForXpath("./ProductsBody");
            if (companyProductsBodyNode != null)
                companyDetails.setProductsBody(companyProductsBodyNode.getElementStringValue());

            // company culture label
            XMLNode companyCultureLabelNode = companyProfileDetailNode.nodeForXpath("./CultureLabel");
            if (companyCultureLabelNode != null)
                companyDetails.setCultureLabel(companyCultureLabelNode.getElementStringValue());

            // company culture body
            XMLNode companyCultureBodyNode = companyProfileDetailNode.nodeForXpath("./CultureBody");
            if (companyCultureBodyNode != null)
                companyDetails.setCultureBody(companyCultureBodyNode.getElementStringValue());

            // company people label
            XMLNode companyPeopleLabelNode = companyProfileDetailNode.nodeForXpath("./PeopleLabel");
            if (companyPeopleLabelNode != null)
                companyDetails.setPeopleLabel(companyPeopleLabelNode.getElementStringValue());

            // company people body
            XMLNode companyPeopleBodyNode = companyProfileDetailNode.nodeForXpath("./PeopleBody");
            if (companyPeopleBodyNode != null)
                companyDetails.setPeopleBody(companyPeopleBodyNode.getElementStringValue());

            // company contact body
            XMLNode companyContactBodyNode = companyProfileDetailNode.nodeForXpath("./ContactBody");
            if (companyContactBodyNode != null)
                companyDetails.setContactBody(companyContactBodyNode.getElementStringValue());

            // brightcove video url
            XMLNode brightcoveVideoNode = companyProfileDetailNode.nodeForXpath("./BrightcoveVideo");
            // The setter is named setBrightCoveVideo, with a different capital than the element
            // name.
            if (brightcoveVideoNode != null)
                companyDetails.setBrightCoveVideo(brightcoveVideoNode.getElementStringValue());
        }

        return companyDetails;
    }

    /**
     * Plain holder pairing job results with location suggestions; both lists are stored as given
     * and start as null.
     */
    public static class JobSearchResult {
        private List<ListedJobModel> jobResults;
        private List<String> locationSuggestions;

        public void setJobResults(List<ListedJobModel> jobResults) {
            this.jobResults = jobResults;
        }

        public List<ListedJobModel> getJobResults() {
            return this.jobResults;
        }

        public void setLocationSuggestions(List<String> locationSuggestions) {
            this.locationSuggestions = locationSuggestions;
        }

        public List<String> getLocationSuggestions() {
            return this.locationSuggestions;
        }
    }

    /**
     * Look up all the viewed jobs from our ViewedJob content provider
     *
     * @param context the context
     * @return list of the viewed job DIDs
     */
    private static List<String> selectViewedJobDids(Context context) {
        // initialize the result
        List<String> result = new ArrayList<String>();

        // get the cursor
        ContentResolver cr = context.getContentResolver();
        // This URI must match the one used by insertViewed and deleteViewed, or reads and writes
        // reach different data.
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");
        // A null projection returns all columns, so the DID column is found by name below.
        Cursor cursor = cr.query(uri, null, null, null, null);

        // loop over the cursor adding the DID to the result
        if (cursor.moveToFirst()) {
            // The do/while runs only after moveToFirst succeeds, so an empty table gives an empty
            // list.
            do {
                // Duplicate DIDs are kept as they are; only membership matters to
                // setListedJobMarkers.
                result.add(cursor.getString(cursor.getColumnIndex("did")));
            } while (cursor.moveToNext());
        }

        // close the cursor
        cursor.close();

        return result;
    }

    /**
     * Sets the viewed, saved and applied markers on the listed job models
     *
     * @param context the context
     * @param listedJobModels jobs to mark
     */
    public static void setListedJobMarkers(Context context, List<ListedJobModel> listedJobModels) {
        // get the applied jobs DIDs
        List<ListedSavedJobModel> savedJobModelList = SavedJobLoader.selectApplied(context);
        // The applied, saved and viewed DIDs are gathered once before the loop, so each store is
        // queried once per call rather than once per job.
        List<String> appliedJobDids = new ArrayList<String>();

        for (ListedSavedJobModel j : savedJobModelList) {
            appliedJobDids.add(j.getDid());
        }

        // get the saved jobs DIDs
        List<ListedSavedJobModel> savedJobs = SavedJobLoader.selectSaved(context);
        List<String> savedJobDids = new ArrayList<String>();

        for (ListedSavedJobModel j : savedJobs) {
            savedJobDids.add(j.getDid());
        }

        // get the viewed Job DIDs
        List<String> viewedJobDids = selectViewedJobDids(context);

        // set the indicators on the job array
        for (ListedJobModel j : listedJobModels) {
            // Each flag is overwritten on every call, so a job no longer applied, saved or viewed
            // is switched back to false. List.contains is a linear scan, so the cost grows with
            // jobs times stored DIDs.
            j.setIsApplied(appliedJobDids.contains(j.getDid()));
            j.setIsSaved(savedJobDids.contains(j.getDid()));
            j.setIsViewed(viewedJobDids.contains(j.getDid()));
        }
    }

    /**
     * Insert the given DID into the viewed job content provider
     *
     * @param context the context
     * @param did job DID
     */
    public static void insertViewed(Context context, String did) {
        // set the values
        ContentValues values = new ContentValues();
        // The creation time is stored as text in the format produced by DateConvert.ToSqlString.
        values.put("rowCreated", DateConvert.ToSqlString(new Date()));
        // The DID is inserted as given; nothing here checks for null or for an existing row.
        values.put("did", did);

        // insert the record
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");
        cr.insert(uri, values);
    }

    /**
     * Deletes all the viewed jobs from our ViewedJob content provider
     *
     * @param context the context
     */
    public static void deleteViewed(Context context) {
        // delete all rows
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");
        // A null selection and null arguments match every row, so all viewed-job history is
        // removed.
        cr.delete(uri, null, null);
    }
}
