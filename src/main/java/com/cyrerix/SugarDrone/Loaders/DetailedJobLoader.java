/*
 * Fetches one job posting by its DID from the search API and maps the returned XML into a
 * DetailedJobModel. load builds a query-string URL from the app's API key, site ID, the DID, the
 * default search host site and a custom-values flag. It then downloads the response bytes and
 * wraps them in an XMLNode. When no ./ResponseJob/Job element exists the result is null. Otherwise
 * each known child element that is present and non-empty is copied into the model, some after
 * conversion: category codes become names through the search criteria map, employment-type codes
 * become descriptions through paired string arrays, and description and requirements are
 * HTML-unescaped and stripped of links.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.res.Resources;

import com.cyrerix.SugarDrone.Models.DetailedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Has no fields and only the static load method; load waits for the downloaded bytes before it
 * parses and returns.
 */
public class DetailedJobLoader
{
    /**
     * The DID is put into the query as given, with no empty check here. A response without a Job
     * element yields null. Any model field whose element is missing or empty keeps whatever
     * default DetailedJobModel gives it.
     */
    public static DetailedJobModel load(String did)
    {
        // Stays null unless the Job element is found, so every caller has to handle a null result.
        DetailedJobModel detailedJobModel = null;

        // build the URL
        String requestUrl = Utility.getAPIDomainForSearch(SocratesApp.getContext()) + "/v2/job";
        // The parameters are appended one at a time, each call returning the URL string extended
        // with that name and value.
        requestUrl = API.appendQueryString(requestUrl, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
        requestUrl = API.appendQueryString(requestUrl, "SiteID", SocratesApp.getSiteId());
        requestUrl = API.appendQueryString(requestUrl, "DID", did);
        requestUrl = API.appendQueryString(requestUrl, "HostSite", AppPreferences.getDefaultHostSiteForSearch(SocratesApp.getContext()));
        // Asks the service to include custom values in the job response; no element read below is
        // tied to this flag.
        requestUrl = API.appendQueryString(requestUrl, "ShowCustomValues", "true");

        // build request
        byte[] response = API.getBytesForURLRequest(requestUrl);
        XMLNode document = new XMLNode(response);

        // parse the xml
        XMLNode jobNode = document.nodeForXpath("./ResponseJob/Job");

        // Only a present Job element creates the model, so a response without one, or an unparsed
        // one, ends in a null return.
        if (jobNode != null) {
            detailedJobModel = new DetailedJobModel();

            // apply URL
            XMLNode applyUrlNode = jobNode.nodeForXpath("./ApplyURL");
            // Every field block follows this rule: the node must exist and its text must be
            // non-empty. An empty element therefore leaves the model's default in place rather
            // than storing an empty string.
            if (applyUrlNode != null && !Utility.isStringNullOrEmpty(applyUrlNode.getElementStringValue())) {
                detailedJobModel.setApplyUrl(applyUrlNode.getElementStringValue());
            }

            //categories
            XMLNode categoryCodeNode = jobNode.nodeForXpath("./CategoriesCodes");
            // Category codes arrive as one comma-separated string and are turned into display
            // names below.
            if(categoryCodeNode != null && !Utility.isStringNullOrEmpty(categoryCodeNode.getElementStringValue())){
                // create array of category codes; trim whitespace just in case
                String[] categoryCodes = categoryCodeNode.getElementStringValue().split(" *, *");
                // Names are index-aligned with codes, so position i holds the name for
                // categoryCodes[i].
                String[] categoryNames = new String[categoryCodes.length];
                // create hashmap with categories
                HashMap<String, String> categoryMap = SearchCriteriaLoader.getJobCategoriesKeyValueMap(SocratesApp.getContext());
                // loop thru, find category names
                int i = 0;
                for(String category : categoryCodes){
                    // HashMap.get returns null for a code absent from the map, so an unknown code
                    // leaves a null entry at its position instead of shifting later names.
                    categoryNames[i++] = categoryMap.get(category);
                }
                // throw all categories into DetailedJobModel
                detailedJobModel.setCategories(categoryNames);
            }

            // city
            XMLNode cityNode = jobNode.nodeForXpath("./LocationCity");
            if (cityNode != null && !Utility.isStringNullOrEmpty(cityNode.getElementStringValue())) {
                detailedJobModel.setCity(cityNode.getElementStringValue());
            }

            // company image URL
            XMLNode companyImageUrlNode = jobNode.nodeForXpath("./CompanyImageURL");
            if (companyImageUrlNode != null && !Utility.isStringNullOrEmpty(companyImageUrlNode.getElementStringValue())) {
                detailedJobModel.setCompanyImageUrl(companyImageUrlNode.getElementStringValue());
            }

            // company
            XMLNode companyNode = jobNode.nodeForXpath("./Company");
            if (companyNode != null && !Utility.isStringNullOrEmpty(companyNode.getElementStringValue())) {
                detailedJobModel.setCompanyName(companyNode.getElementStringValue());
            }

            // contact info fax
            XMLNode contactFaxNode = jobNode.nodeForXpath("./ContactInfoFax");
            if (contactFaxNode != null && !Utility.isStringNullOrEmpty(contactFaxNode.getElementStringValue())) {
                detailedJobModel.setContactFax(contactFaxNode.getElementStringValue());
            }

            // contact info name
            XMLNode contactNameNode = jobNode.nodeForXpath("./ContactInfoName");
            if (contactNameNode != null && !Utility.isStringNullOrEmpty(contactNameNode.getElementStringValue())) {
                detailedJobModel.setContactName(contactNameNode.getElementStringValue());
            }

            // contact info phone
            XMLNode contactPhoneNode = jobNode.nodeForXpath("./ContactInfoPhone");
            if (contactPhoneNode != null && !Utility.isStringNullOrEmpty(contactPhoneNode.getElementStringValue())) {
                detailedJobModel.setContactPhone(contactPhoneNode.getElementStringValue());
            }

            // country
            XMLNode locationCountryNode = jobNode.nodeForXpath("./LocationCountry");
            if (locationCountryNode != null && !Utility.isStringNullOrEmpty(locationCountryNode.getElementStringValue())) {
                detailedJobModel.setCountry(locationCountryNode.getElementStringValue());
            }

            // degree required
            XMLNode degreeNode = jobNode.nodeForXpath("./DegreeRequired");
            if (degreeNode != null && !Utility.isStringNullOrEmpty(degreeNode.getElementStringValue())) {
                detailedJobModel.setDegreeRequired(degreeNode.getElementStringValue());
            }

            // description
            XMLNode descriptionNode = jobNode.nodeForXpath("./JobDescription");
            if (descriptionNode != null && !Utility.isStringNullOrEmpty(descriptionNode.getElementStringValue())) {
                // Entities are decoded before stripLinks runs, so it receives plain markup,
                // including any tags that arrived entity-escaped. Swapping the two calls would
                // hand it the still-escaped text.
                String desc = Utility.stripLinks(StringEscapeUtils.unescapeHtml4(descriptionNode.getElementStringValue()));
                detailedJobModel.setDescription(desc);
            }

            // job DID
            XMLNode didNode = jobNode.nodeForXpath("./DID");
            if (didNode != null && !Utility.isStringNullOrEmpty(didNode.getElementStringValue())) {
                detailedJobModel.setDid(didNode.getElementStringValue());
            }

            // job display DID
            XMLNode jobDIDNode = jobNode.nodeForXpath("./DisplayJobID");
            if (jobDIDNode != null && !Utility.isStringNullOrEmpty(jobDIDNode.getElementStringValue())) {
                detailedJobModel.setDisplayJobId(jobDIDNode.getElementStringValue());
            }

            // division
            XMLNode divisionNode = jobNode.nodeForXpath("./Division");
            if (divisionNode != null && !Utility.isStringNullOrEmpty(divisionNode.getElementStringValue())) {
                detailedJobModel.setDivision(divisionNode.getElementStringValue());
            }

            // employment type
            XMLNode employmentTypeCodeNode = jobNode.nodeForXpath("./EmploymentTypeCode");
            if (employmentTypeCodeNode != null && !Utility.isStringNullOrEmpty(employmentTypeCodeNode.getElementStringValue())) {
                // The raw code is never stored; only the matched description from the resource
                // arrays is.
                String employmentCode = employmentTypeCodeNode.getElementStringValue();
                // Starts empty, so a code with no matching key still calls setEmploymentType, but
                // with an empty string.
                String employmentDesc = "";
                Resources appResources = SocratesApp.getAppResources();
                // The key array and the description array are parallel: the key at index i maps to
                // the description at index i. The description array must be at least as long as
                // the key array.
                String[] employmentTypeKeyList = appResources.getStringArray(R.array.sr_employment_type_key_list);
                String[] employmentTypeList = appResources.getStringArray(R.array.sr_employment_type_list);

                for (int i = 0; i < employmentTypeKeyList.length; i++) {
                    // The code is lowercased and compared exactly, so keys must be lowercase to
                    // match at all. For example, a code "FT" becomes "ft"; if the key list holds
                    // "ft" at index 2, the description is employmentTypeList[2], and the loop
                    // stops at that first match.
                    if (employmentCode.toLowerCase().equals(employmentTypeKeyList[i])) {
                        employmentDesc = employmentTypeList[i];
                        break;
                    }
                }

                detailedJobModel.setEmploymentType(employmentDesc);
            }

            // experience required
            XMLNode experienceNode = jobNode.nodeForXpath("./ExperienceRequired");
            if (experienceNode != null && !Utility.isStringNullOrEmpty(experienceNode.getElementStringValue())) {
                detailedJobModel.setExperienceRequired(experienceNode.getElementStringValue());
            }

            // external application
            XMLNode isExternalNode = jobNode.nodeForXpath("./ExternalApplication");
            if (isExternalNode != null && !Utility.isStringNullOrEmpty(isExternalNode.getElementStringValue())) {
                // The boolean is read only after the non-empty check, so an empty element leaves
                // the flag at the model's default. The same holds for the three flags below.
                detailedJobModel.setIsExternalApply(isExternalNode.getElementBooleanValue());
            }

            // is screener
            XMLNode isScreenerNode = jobNode.nodeForXpath("./HasQuestionnaire");
            if (isScreenerNode != null && !Utility.isStringNullOrEmpty(isScreenerNode.getElementStringValue())) {
                detailedJobModel.setIsScreener(isScreenerNode.getElementBooleanValue());
            }

            // manages others
            XMLNode isManagerNode = jobNode.nodeForXpath("./ManagesOthers");
            if (isManagerNode != null && !Utility.isStringNullOrEmpty(isManagerNode.getElementStringValue())) {
                detailedJobModel.setIsManagesOthers(isManagerNode.getElementBooleanValue());
            }

            // is relocation covered
            XMLNode isRelocationNode = jobNode.nodeForXpath("./RelocationCovered");
            if (isRelocationNode != null && !Utility.isStringNullOrEmpty(isRelocationNode.getElementStringValue())) {
                detailedJobModel.setIsRelocationCovered(isRelocationNode.getElementBooleanValue());
            }

            // latitude
            XMLNode latitudeNode = jobNode.nodeForXpath("./LocationLatitude");
            if (latitudeNode != null && !Utility.isStringNullOrEmpty(latitudeNode.getElementStringValue())) {
                // The coordinate is read as a double once the text is non-empty; the same applies
                // to longitude below.
                detailedJobModel.setLatitude(latitudeNode.getElementDoubleValue());
            }

            // longitude
            XMLNode longitudeNode = jobNode.nodeForXpath("./LocationLongitude");
            if (longitudeNode != null && !Utility.isStringNullOrEmpty(longitudeNode.getElementStringValue())) {
                detailedJobModel.setLongitude(longitudeNode.getElementDoubleValue());
            }

            // metro city
            XMLNode metroCityNode = jobNode.nodeForXpath("./LocationMetroCity");
            if (metroCityNode != null && !Utility.isStringNullOrEmpty(metroCityNode.getElementStringValue())) {
                detailedJobModel.setMetro(metroCityNode.getElementStringValue());
            }

            // begin date
            XMLNode postedNode = jobNode.nodeForXpath("./BeginDate");
            if (postedNode != null && !Utility.isStringNullOrEmpty(postedNode.getElementStringValue())) {
                // The begin date is converted by XMLNode into a date value before it is stored as
                // the posting date.
                detailedJobModel.setPosted(postedNode.getElementDateValue());
            }

            // requirements
            XMLNode requirementsNode = jobNode.nodeForXpath("./JobRequirements");
            if (requirementsNode != null && !Utility.isStringNullOrEmpty(requirementsNode.getElementStringValue())) {
                // Uses the same unescape-then-strip order as the description, for the same reason.
                String requirements = Utility.stripLinks(StringEscapeUtils.unescapeHtml4(requirementsNode.getElementStringValue()));
                detailedJobModel.setRequirements(requirements);
            }

            // state
            XMLNode stateNode = jobNode.nodeForXpath("./LocationState");
            if (stateNode != null && !Utility.isStringNullOrEmpty(stateNode.getElementStringValue())) {
                detailedJobModel.setState(stateNode.getElementStringValue());
            }

            // street 1
            XMLNode street1Node = jobNode.nodeForXpath("./LocationStreet1");
            if (street1Node != null && !Utility.isStringNullOrEmpty(street1Node.getElementStringValue())) {
                detailedJobModel.setStreet1(street1Node.getElementStringValue());
            }

            // street 2
            XMLNode street2Node = jobNode.nodeForXpath("./LocationStreet2");
            if (street2Node != null && !Utility.isStringNullOrEmpty(street2Node.getElementStringValue())) {
                detailedJobModel.setStreet2(street2Node.getElementStringValue());
            }

            // title
            XMLNode titleNode = jobNode.nodeForXpath("./JobTitle");
            if (titleNode != null && !Utility.isStringNullOrEmpty(titleNode.getElementStringValue())) {
                detailedJobModel.setTitle(titleNode.getElementStringValue());
            }

            // travel required
            XMLNode travelNode = jobNode.nodeForXpath("./TravelRequired");
            if (travelNode != null && !Utility.isStringNullOrEmpty(travelNode.getElementStringValue())) {
                detailedJobModel.setTravelRequired(travelNode.getElementStringValue());
            }

            // jobtracking URL
            XMLNode jobTrackingURLNode = jobNode.nodeForXpath("./JobTrackingURL");
            if (jobTrackingURLNode != null && !Utility.isStringNullOrEmpty(jobTrackingURLNode.getElementStringValue())) {
                detailedJobModel.setJobTrackingURL(jobTrackingURLNode.getElementStringValue());
            }
        }


        // Null when the Job element was absent; otherwise a model holding only the fields that
        // came back non-empty.
        return detailedJobModel;
    }
}
