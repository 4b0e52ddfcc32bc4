/*
 * Talks to the job-application web API and keeps a local queue of pending applications.
 * getBlankApplication fetches a job's question set as XML and maps it into a BlankApplicationModel
 * with QuestionModel and AnswerModel children, localizing well-known question texts.
 * sendApplication posts an application's XML and reduces the response's Status element to a
 * three-value ApplicationStatus. The remaining methods insert, update, delete and read rows of the
 * applying-job content provider, so applications can be stored with their request XML and try
 * count and read back grouped by resume.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.AnswerModel;
import com.cyrerix.SugarDrone.Models.ApplicationExpectedResponseFormat;
import com.cyrerix.SugarDrone.Models.ApplicationQuestionType;
import com.cyrerix.SugarDrone.Models.ApplyingJobModel;
import com.cyrerix.SugarDrone.Models.BlankApplicationModel;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationLoader {

    /**
     * Returns a model even on failure. When the API says the job takes no online applications, or
     * when elements are missing, the matching fields are left unset; only elements that are
     * present are copied into the model.
     */
    public static BlankApplicationModel getBlankApplication(String jobDID){

        // build path
        String path = Utility.getAPIDomainForSearch(SocratesApp.getContext()) + "/v1/application/blank";
        // add params
        path = API.appendQueryString(path, "JobDID", jobDID);
        // The request carries the job id, the developer key from resources, the site id and the
        // device host site as query parameters.
        path = API.appendQueryString(path, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
        path = API.appendQueryString(path, "SiteID", SocratesApp.getSiteId());
        path = API.appendQueryString(path, "HostSite", Utility.getDeviceHostSite());

        // make request
        byte[] bytes = API.getBytesForURLRequest(path);
        XMLNode xml = new XMLNode(bytes);

        BlankApplicationModel model = new BlankApplicationModel();

        // The Error node found here is compared, after trimming, against one exact message. Any
        // other error falls through, and parsing continues on whatever BlankApplication data
        // exists.
        XMLNode node = xml.nodeForXpath("./ResponseBlankApplication/Errors/Error");
        if(node != null && node.getElementStringValue().trim().equals("Job does not accept online applications.")) {
            // common error, bow out early
            return model;
        }

        node = xml.nodeForXpath("./ResponseBlankApplication/BlankApplication/ApplicationSubmitServiceURL");
        if(node != null)
            model.setApplicationSubmitURL(node.getElementStringValue());

        node = xml.nodeForXpath("./ResponseBlankApplication/BlankApplication/JobDID");
        if(node != null)
            model.setJobDID(node.getElementStringValue());

        node = xml.nodeForXpath("./ResponseBlankApplication/BlankApplication/JobTitle");
        if(node != null)
            model.setJobTitle(node.getElementStringValue());

        node = xml.nodeForXpath("./ResponseBlankApplication/BlankApplication/TotalQuestions");
        if(node != null)
            model.setQuestionTotal(node.getElementIntegerValue());

        List<XMLNode> nodeList = xml.nodesForXpath("./ResponseBlankApplication/BlankApplication/Questions/Question");

        if(nodeList != null){
            // A mismatch between the reported total and the parsed Question elements is only
            // logged. The parsed list is still used, and the stored total keeps the reported
            // value.
            if(nodeList.size() != model.getQuestionTotal()){
                SocratesApp.log("reported question total and actual parsed question total are not equal");
            }

            List<QuestionModel> questions = new ArrayList<QuestionModel>();
            for(XMLNode questionNode : nodeList){
                QuestionModel qModel = new QuestionModel();
                node = questionNode.nodeForXpath("./QuestionID");
                if(node != null)
                    qModel.setQuestionID(node.getElementStringValue());
                node = questionNode.nodeForXpath("./QuestionType");
                if(node != null){
                    try {
                        // valueOf needs the exact enum constant name, case included, so a
                        // differently cased type also lands in the catch. When the QuestionType
                        // element is absent, no type is set here.
                        qModel.setQuestionType(
                                ApplicationQuestionType.valueOf(ApplicationQuestionType.class, node.getElementStringValue()));
                    } catch (IllegalArgumentException e) {
                        // a type this app does not know is asked as a job-specific question, as QuestionModel's parcel does
                        qModel.setQuestionType(ApplicationQuestionType.JobSpecific);
                    }
                }
                node = questionNode.nodeForXpath("./IsRequired");
                if(node != null)
                    qModel.setIsRequired(node.getElementBooleanValue());
                node = questionNode.nodeForXpath("./QuestionText");
                if(node != null){
                    // Known English labels are swapped for the app's localized strings before
                    // storing.
                    String questionText = getLocalizedQuestionText(node.getElementStringValue());
                    qModel.setQuestionText(questionText);
                }
                node = questionNode.nodeForXpath("./ExpectedResponseFormat");
                if(node != null)
                    qModel.setExpectResponseFormat(ApplicationExpectedResponseFormat.getEnumFromStringValue(node.getElementStringValue()));
                // A format that is missing from the response, or one for which
                // getEnumFromStringValue returns null, gets a default: AnswerID for job-specific
                // questions and Text32 for all others.
                if(qModel.getExpectResponseFormat() == null){
                    if(qModel.getQuestionType() == ApplicationQuestionType.JobSpecific){
                        qModel.setExpectResponseFormat(ApplicationExpectedResponseFormat.AnswerID);
                    }else{
                        qModel.setExpectResponseFormat(ApplicationExpectedResponseFormat.Text32);
                    }
                }

                List<XMLNode> answersNodes = questionNode.nodesForXpath("./Answers/Answer");
                // Answers are set only when at least one Answer element exists; otherwise
                // setAnswers is never called for this question.
                if(answersNodes != null && answersNodes.size() > 0){
                    List<AnswerModel> answers = new ArrayList<AnswerModel>();
                    for(XMLNode answerNode : answersNodes){
                        AnswerModel aModel = new AnswerModel();
                        node = answerNode.nodeForXpath("./QuestionID");
                        if(node != null)
                            aModel.setQuestionID(node.getElementStringValue());
                        node = answerNode.nodeForXpath("./AnswerID");
                        if(node != null)
                            aModel.setAnswerID(node.getElementStringValue());
                        node = answerNode.nodeForXpath("./AnswerText");
                        if(node != null)
                            aModel.setAnswerText(node.getElementStringValue());
                        answers.add(aModel);
                    }
                    qModel.setAnswers(answers);
                }
                questions.add(qModel);
            }
            model.setQuestions(questions);
        }
        return model;
    }

    /**
     * Serializes the request with toXML and passes it to the string overload, which makes the
     * network call.
     */
    public static ApplicationStatus sendApplication(RequestApplicationModel requestModel){
        String xmlBody = requestModel.toXML();
        return sendApplication(xmlBody);
    }

    /**
     * Starts at Error and changes only when the response has a non-empty Status element, so a
     * response without a usable Status reports Error. For example, a Status of "Incomplete" maps
     * to Incomplete.
     */
    public static ApplicationStatus sendApplication(String xmlBody){
        ApplicationStatus status = ApplicationStatus.Error;

        // build path
        String path = Utility.getAPIDomainForSearch(SocratesApp.getContext()) + "/cbapi/application";

        // headers
        HashMap<String, String> headers = Utility.getDefaultHeadersForCBAPI();

        // make request
        byte[] bytes = API.getBytesForURLPost(path, xmlBody, headers);
        XMLNode xml = new XMLNode(bytes);

        // parse status
        XMLNode node = xml.nodeForXpath("./Response/Status");
        if(node != null){
            String statusString = node.getElementStringValue();
            if(!Utility.isStringNullOrEmpty(statusString)){
                status = ApplicationLoader.getApplicationStatusFromStatusString(statusString);
            }
        }
        return status;
    }

    /**
     * Deletes the provider rows that match the given SQL-style where clause, passing no selection
     * arguments.
     */
    public static void deleteApplyingJobs(Context context, String whereCluase){
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ApplyingJob/applyingJob/");
        cr.delete(uri, whereCluase, null);
    }

    /**
     * Stores the job id, resume id, try count and request XML. rowId and rowCreated are not set
     * here, so any value they get comes from the provider.
     */
    public static void insertApplyingJob(Context context, ApplyingJobModel model){
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ApplyingJob/applyingJob/");
        ContentValues values = new ContentValues();
        values.put("jobDid", model.getDid());
        values.put("resumeDid", model.getResumeDid());
        values.put("tryCount", model.getTryCount());
        values.put("requestXML", model.getRequestXML());
        cr.insert(uri, values);
    }

    /**
     * Rewrites rowCreated to the current time and stores the model's try count for the row whose
     * rowId matches; the ids and request XML are left as they are.
     */
    public static void updateApplyingJob(Context context, ApplyingJobModel model){
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ApplyingJob/applyingJob/");
        ContentValues values = new ContentValues();
        values.put("rowCreated", (new Date()).getTime());
        values.put("tryCount", model.getTryCount());
        cr.update(uri, values, "rowId = " + model.getRowId(), null);
    }

    /**
     * Reads every provider row ordered by resumeDid and groups the models in a map keyed by resume
     * id, each list in cursor order. For example, rows (job A, resume R1), (job B, resume R1) and
     * (job C, resume R2) give R1 -> [A, B] and R2 -> [C]. An empty table gives an empty map.
     */
    public static Map<String, List<ApplyingJobModel>> selectApplyingJobsGroupByResume(Context context){
        Map<String, List<ApplyingJobModel>> modelMap = new HashMap<String, List<ApplyingJobModel>>();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ApplyingJob/applyingJob/");
        Cursor cursor = cr.query(uri, null, null, null, "resumeDid");
        if (cursor.moveToFirst()) {
            do {
                ApplyingJobModel model = new ApplyingJobModel();
                model.setDid(cursor.getString(cursor.getColumnIndex("jobDid")));
                model.setResumeDid(cursor.getString(cursor.getColumnIndex("resumeDid")));
                model.setRequestXML(cursor.getString(cursor.getColumnIndex("requestXML")));
                model.setRowId(cursor.getInt(cursor.getColumnIndex("rowId")));
                // rowCreated is read as epoch milliseconds, matching the value that
                // updateApplyingJob writes.
                model.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("rowCreated"))));
                model.setTryCount(cursor.getInt(cursor.getColumnIndex("tryCount")));
                List<ApplyingJobModel> modelList = null;
                if(modelMap.containsKey(model.getResumeDid())){
                    modelList = modelMap.get(model.getResumeDid());
                }
                if(modelList == null)
                    modelList = new ArrayList<ApplyingJobModel>();
                modelList.add(model);
                modelMap.put(model.getResumeDid(), modelList);
            } while (cursor.moveToNext());
        }
        // The cursor is closed after the loop, including when it had no rows.
        cursor.close();
        return modelMap;
    }

    /**
     * Matching ignores case through toLowerCase but is otherwise exact. "Success (Test)" becomes
     * "success (test)" and maps to Complete, while surrounding spaces or any other text map to
     * Error.
     */
    private static ApplicationStatus getApplicationStatusFromStatusString(String statusString){
        if(Utility.isStringNullOrEmpty(statusString))
            return ApplicationStatus.Error;
        statusString = statusString.toLowerCase();
        if(statusString.equals("success") ||
                statusString.equals("success (test)") ||
                statusString.equals("complete") ||
                statusString.equals("complete (test)"))
            return ApplicationStatus.Complete;
        if(statusString.equals("incomplete") || statusString.equals("incomplete (test)"))
            return ApplicationStatus.Incomplete;
        return ApplicationStatus.Error;
    }

    /**
     * Compares the whole text, ignoring case, against ten fixed English labels and returns the
     * matching localized resource string; for example, "Your Email" becomes the applicant_email
     * string. Any other text, and null or empty input, is returned unchanged.
     */
    private static String getLocalizedQuestionText(String questionText){
        if(!Utility.isStringNullOrEmpty(questionText)){
            if(questionText.toLowerCase().equals("your name")){
                questionText = SocratesApp.getAppResources().getString(R.string.applicant_name);
            }else if(questionText.toLowerCase().equals("your email")){
                questionText = SocratesApp.getAppResources().getString(R.string.applicant_email);
            }else if(questionText.toLowerCase().equals("your address")){
                questionText = SocratesApp.getAppResources().getString(R.string.applicant_address);
            }else if(questionText.toLowerCase().equals("your phone number")){
                questionText = SocratesApp.getAppResources().getString(R.string.applicant_phone);
            }else if(questionText.toLowerCase().equals("city")){
                questionText = SocratesApp.getAppResources().getString(R.string.su_city);
            }else if(questionText.toLowerCase().equals("state")){
                questionText = SocratesApp.getAppResources().getString(R.string.su_state);
            }else if(questionText.toLowerCase().equals("postal code")){
                questionText = SocratesApp.getAppResources().getString(R.string.su_zip);
            }else if(questionText.toLowerCase().equals("country")){
                questionText = SocratesApp.getAppResources().getString(R.string.sr_country);
            }else if(questionText.toLowerCase().equals("your resume")){
                questionText = SocratesApp.getAppResources().getString(R.string.application_resume_title);
            }else if(questionText.toLowerCase().equals("your cover letter")){
                questionText = SocratesApp.getAppResources().getString(R.string.application_cover_letter_title);
            }
        }
        return questionText;
    }

    /**
     * Outcome of a submission: Complete for success or complete statuses, Incomplete for
     * incomplete ones, and Error for everything else, including a missing status.
     */
    public static enum ApplicationStatus{
        Complete,
        Incomplete,
        Error
    }

}
