/*
 * Downloads the application report for one job and turns the XML into a JobReportModel with the
 * job DID, the total application count, and a list of typed buckets holding key/count items.
 * Unlike the detailed job loader, a model is always returned. Missing scalar elements simply leave
 * their fields unset. The bucket and item lists are attached before they are filled, so they are
 * empty rather than null when the response has none.
 */
package com.cyrerix.SugarDrone.Loaders;

import com.cyrerix.SugarDrone.Models.JobReportBucketItemModel;
import com.cyrerix.SugarDrone.Models.JobReportBucketModel;
import com.cyrerix.SugarDrone.Models.JobReportModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.ArrayList;
import java.util.List;

public class JobReportLoader {
    /**
     * Loads the job report for the specified job
     *
     * @param jobDID job DID
     * @return job report model
     */
    public static JobReportModel loadJobReport(String jobDID)
    {
        // Build the jobreport req
        String requestUrl = Utility.getAPIDomainForDeviceLocale() + "/v1/jobreport";
        requestUrl = API.appendQueryString(requestUrl, "DeveloperKey",SocratesApp.getAppResources().getString(R.string.cb_api_key));
        requestUrl = API.appendQueryString(requestUrl, "SiteID", SocratesApp.getSiteId());
        requestUrl = API.appendQueryString(requestUrl, "JobDID", jobDID);
        requestUrl = API.appendQueryString(requestUrl, "HostSite", Utility.getDeviceHostSite());

        // do the req/download
        byte[] response = API.getBytesForURLRequest(requestUrl);
        // The whole response is parsed once, and every lookup below uses XPath relative to this
        // root.
        XMLNode document = new XMLNode(response);

        // create the model
        JobReportModel myRpt = new JobReportModel();

        // jobDID
        XMLNode jobDidNode = document.nodeForXpath("./ResponseJobReport/JobDID");
        // DID and total are set only when their elements exist; otherwise they keep the model's
        // defaults.
        if(jobDidNode != null)
        {
            myRpt.setJobDid(jobDidNode.getElementStringValue());
        }

        // totalApps
        XMLNode totalAppsNode = document.nodeForXpath("./ResponseJobReport/TotalApps");
        if(totalAppsNode != null)
        {
            myRpt.setTotalApps(totalAppsNode.getElementIntegerValue());
        }

        // buckets
        List<XMLNode> bucketNodes = document.nodesForXpath("./ResponseJobReport/Buckets/Bucket");
        List<JobReportBucketModel> myBuckets = new ArrayList<JobReportBucketModel>();
        // The list is attached first and filled in place below, so the model's bucket list is
        // never null, even if no Bucket elements come back.
        myRpt.setBuckets(myBuckets);

        // A null result from nodesForXpath skips bucket parsing and leaves the empty list.
        if(bucketNodes != null)
        {
            for(XMLNode bucketNode: bucketNodes)
            {
                JobReportBucketModel myBucket = new JobReportBucketModel();
                myBuckets.add(myBucket);

                // bucket type
                String bType = bucketNode.getAttributeStringValue("Type");
                myBucket.setType(bType);

                // bucket items
                List<XMLNode> itemNodes = bucketNode.nodesForXpath("./Item");
                List<JobReportBucketItemModel> myItems = new ArrayList<JobReportBucketItemModel>();
                // As with buckets, the empty item list is attached before the loop fills it.
                myBucket.setItems(myItems);

                if(itemNodes != null)
                {
                    for(XMLNode itemNode: itemNodes)
                    {
                        JobReportBucketItemModel myItem = new JobReportBucketItemModel();

                        XMLNode keyNode = itemNode.nodeForXpath("./Key");
                        XMLNode countNode = itemNode.nodeForXpath("./Count");

                        if(keyNode != null) {
                            myItem.setKey(keyNode.getElementStringValue());
                        }
                        if(countNode != null) {
                            myItem.setCount(countNode.getElementIntegerValue());
                        }

                        // Each item is added even when both Key and Count are missing, so the item
                        // list has one entry per Item element in source order.
                        myItems.add(myItem);
                    }
                }
            }
        }

        return myRpt;
    }
}
