package com.cyrerix.SugarDrone.Loaders;

import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.Utility;

public class EmailJobLoader
{
    /**
     * Email a job post
     *
     * @param fromEmail   The email address of the person sending the email
     * @param toName      The name of the person receiving the email
     * @param toEmail     The email address of the person to send the email
     * @param jobModel    The JobModel describing the job to be sent
     * @return  boolean, success or failure
     */
    public static Boolean emailJob(String fromEmail, String toName, String toEmail, JobModel jobModel)
    {
        // build the URL
        String requestUrl = Utility.getAPIDomainForDeviceLocale() + "/marketingweb/android/sharejoblink.aspx";

        // The recipient, sender and name are passed as query parameters, so they travel in the
        // URL.
        requestUrl = API.appendQueryString(requestUrl, "SiteID", SocratesApp.getSiteId());
        requestUrl = API.appendQueryString(requestUrl, "ipath", "ANEML");
        requestUrl = API.appendQueryString(requestUrl, "DIDs", jobModel.getDid());
        requestUrl = API.appendQueryString(requestUrl, "Recipient", toEmail);
        requestUrl = API.appendQueryString(requestUrl, "EmailType", "JobToFriend");
        requestUrl = API.appendQueryString(requestUrl, "Sender", fromEmail);
        requestUrl = API.appendQueryString(requestUrl, "RecipientName", toName);
        requestUrl = API.appendQueryString(requestUrl, "HostSite", Utility.getDeviceHostSite());
        // Language and host site are joined with an underscore, so "en" and "US" give "en_US".
        requestUrl = API.appendQueryString(requestUrl, "Locale", Utility.getDeviceLanguage() + "_" + Utility.getDeviceHostSite());


        // build request
        byte[] response = API.getBytesForURLRequest(requestUrl);
        // Success means only that some response came back; its content is never inspected.
        Boolean success = response != null;
        return success;
    }
}
