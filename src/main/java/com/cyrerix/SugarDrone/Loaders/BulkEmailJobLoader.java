/*
 * Emails the ids of a list of saved jobs to one address through a single GET request to a
 * share-link page.
 */
package com.cyrerix.SugarDrone.Loaders;

import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BulkEmailJobLoader {

    public static Boolean emailSavedJobs(String toAddress, List<ListedSavedJobModel> listedSavedJobs){

        boolean success = false;

        // A null or empty list returns false without making any request.
        if(listedSavedJobs == null || listedSavedJobs.isEmpty()) return false;

        int count = 0;
        // Ids are joined with commas in list order, so jobs with ids A1 and B2 send DIDs=A1,B2.
        String[] dids = new String[listedSavedJobs.size()];
        for(ListedSavedJobModel model : listedSavedJobs){
            dids[count] = model.getDid();
            count++;
        }

        String path = Utility.getAPIDomainForDeviceLocale() + "/marketingweb/android/ShareJobLink.aspx";
        path = API.appendQueryString(path, "SiteID", SocratesApp.getSiteId());
        path = API.appendQueryString(path, "Recipient", toAddress);
        path = API.appendQueryString(path, "EmailType", "AllFavorites");
        path = API.appendQueryString(path, "DIDs", StringUtils.join(dids, ","));
        path = API.appendQueryString(path, "HostSite", Utility.getDeviceHostSite());
        // Locale is the language and host site joined by an underscore; for example, en and US
        // give en_US.
        path = API.appendQueryString(path, "Locale", Utility.getDeviceLanguage() + "_" + Utility.getDeviceHostSite());

        byte[] bytes = API.getBytesForURLRequest(path);
        // Success means only that a non-null body came back; the body itself is not read.
        if(bytes != null)
            success = true;
        return Boolean.valueOf(success);
    }

}
