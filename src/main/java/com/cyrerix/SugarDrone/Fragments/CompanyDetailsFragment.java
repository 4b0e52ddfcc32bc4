/*
 * Shows the company details for a job, reading the job and any already-loaded company model from
 * the arguments on first creation or from saved state after recreation. onActivityCreated then
 * picks one of three paths: show the details, show the failure view, or show the loading view and
 * start a background load keyed by the job's company DID. The load task holds the fragment only
 * through a WeakReference. When it finishes, it stores the model, fills the views and swaps
 * loading for content, or it marks the fragment failed. onPause cancels a running load, onResume
 * starts a cancelled one again, and onDestroy cancels and drops it. Each section appears only when
 * its body is non-empty, and bodies are rendered as HTML in WebViews.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Loaders.CompanyDetailsLoader;
import com.cyrerix.SugarDrone.Models.CompanyDetailsModel;
import com.cyrerix.SugarDrone.Models.JobModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;

public class CompanyDetailsFragment extends CBFragment {

    /**
     * Null until a load succeeds or saved state supplies it; displayDetailed reads it without a
     * null check, so it must be set before that call.
     */
    private CompanyDetailsModel companyDetailsModel;
    private ListedJobModel listedJobModel;
    /**
     * Set to true only by setFailed; while true, onActivityCreated shows the failure view instead
     * of starting another load.
     */
    private boolean isFailed = false;
    /**
     * The current load task, kept after it finishes; onPause, onResume and onDestroy all look at
     * its state to decide whether to cancel or restart it.
     */
    private LoadCompanyDetailsAsync loadCompanyDetailsAsync;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // AsyncTask does not call onPostExecute after a cancel, so a task cancelled here never
        // touches the destroyed fragment.
        if (loadCompanyDetailsAsync != null) {
            loadCompanyDetailsAsync.cancel(true);
            loadCompanyDetailsAsync = null;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param listedJobModel the job whose company details are shown.
     * @return A new instance of fragment CompanyDetailsFragment.
     */
    public static CompanyDetailsFragment newInstance(JobModel listedJobModel) {
        // newInstance writes only the job under "listedJobModel", the key onCreateView reads, so a
        // fresh fragment always has a null company model and starts a load.
        CompanyDetailsFragment fragment = new CompanyDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable("listedJobModel", listedJobModel);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; all inputs
     * travel in the arguments Bundle.
     */
    public CompanyDetailsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.company_details_fragment, container, false);

        // A null saved state means first creation, so inputs come from the arguments; otherwise
        // they come from the keys written by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle args = this.getArguments();
            if (args != null) {
                listedJobModel = args.getParcelable("listedJobModel");
                // Stays null unless a caller put a model under this key, which newInstance does
                // not.
                companyDetailsModel = args.getParcelable("companyDetailsModel");
            }
            if (listedJobModel != null) {
                SocratesApp.log("Job DID: " + listedJobModel.getDid());
            }
            if (companyDetailsModel != null) {
                SocratesApp.log("Company DID: " + companyDetailsModel.getCompanyDid());
            }
        } else {
            listedJobModel = savedInstanceState.getParcelable("listedJobModel");
            companyDetailsModel = savedInstanceState.getParcelable("companyDetailsModel");
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // For example, after a rotation with a loaded model, the details are shown again from
        // saved state and no network load starts.
        if (companyDetailsModel != null) {
            setLoaded();
            displayDetailed();
        } else if (isFailed) {
            getView().findViewById(R.id.cd_failure).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.cd_loading).setVisibility(View.VISIBLE);
            // With no job the loading view stays visible and no task starts.
            if (listedJobModel != null) {
                loadCompanyDetailsAsync = new LoadCompanyDetailsAsync(this);
                // The company DID becomes params[0] in doInBackground.
                loadCompanyDetailsAsync.execute(listedJobModel.getCompanyDid());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A model that has not loaded yet is written as null, so the next onActivityCreated loads
        // again.
        outState.putParcelable("listedJobModel", listedJobModel);
        outState.putParcelable("companyDetailsModel", companyDetailsModel);
        outState.putBoolean("isFailed", isFailed);
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist only from API 11, so they are guarded by the SDK
        // check, and NewApi lint is suppressed.
        WebView webview = (WebView) getView().findViewById(R.id.cd_brightcove_video);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webview.onResume();
        }

        // A load cancelled by onPause before it finished starts again.
        if (loadCompanyDetailsAsync != null && loadCompanyDetailsAsync.isCancelled()) {
            // A task that finished normally is not cancelled, so it is not rerun; a fresh task is
            // needed because an AsyncTask can execute only once.
            loadCompanyDetailsAsync = new LoadCompanyDetailsAsync(this);
            loadCompanyDetailsAsync.execute(listedJobModel.getCompanyDid());
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        super.onPause();
        // A load still running is cancelled here and started again in onResume.
        if (loadCompanyDetailsAsync != null && loadCompanyDetailsAsync.getStatus() == AsyncTask.Status.RUNNING) {
            loadCompanyDetailsAsync.cancel(true);
        }

        WebView webview = (WebView) getView().findViewById(R.id.cd_brightcove_video);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webview.onPause();
        }
    }

    private void displayDetailed() {

        // Without a view nothing is filled. The company name is always attempted, history and
        // contact have no label, and every other section shows its label together with its body.
        if (getView() != null) {
            displayString(companyDetailsModel.getCompanyName(), R.id.cd_company_name);
            if (!Utility.isStringNullOrEmpty(companyDetailsModel.getProductsBody())) {
                displayString(companyDetailsModel.getProductsLabel(), R.id.cd_products_label);
                displayHtml(companyDetailsModel.getProductsBody(), R.id.cd_products_body);
            }

            if (!Utility.isStringNullOrEmpty(companyDetailsModel.getVisionBody())) {
                displayString(companyDetailsModel.getVisionLabel(), R.id.cd_vision_label);
                displayHtml(companyDetailsModel.getVisionBody(), R.id.cd_vision_body);
            }

            if (!Utility.isStringNullOrEmpty(companyDetailsModel.getCultureBody())) {
                displayString(companyDetailsModel.getCultureLabel(), R.id.cd_culture_label);
                displayHtml(companyDetailsModel.getCultureBody(), R.id.cd_culture_body);
            }

            if (!Utility.isStringNullOrEmpty(companyDetailsModel.getHistoryBody())) {
                displayHtml(companyDetailsModel.getHistoryBody(), R.id.cd_history);
            }

            if (!Utility.isStringNullOrEmpty(companyDetailsModel.getPeopleBody())) {
                displayString(companyDetailsModel.getPeopleLabel(), R.id.cd_people_label);
                displayHtml(companyDetailsModel.getPeopleBody(), R.id.cd_people_body);
            }

            if (!Utility.isStringNullOrEmpty(companyDetailsModel.getContactBody())) {
                displayHtml(companyDetailsModel.getContactBody(), R.id.cd_contact_body);
            }

            if (!Utility.isStringNullOrEmpty(companyDetailsModel.getBrightCoveVideo())) {
                displayHtmlWithJavaScript(companyDetailsModel.getBrightCoveVideo(), R.id.cd_brightcove_video);
            }
        }
    }

    /**
     * A null or blank value leaves the view's visibility and text untouched.
     */
    private void displayString(String value, int textId) {
        if (value != null && value.trim().length() > 0) {
            ((TextView) getView().findViewById(textId)).setText(value);
            getView().findViewById(textId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page is loaded with null encoding, so its data is read as URL-style text.
     */
    private void displayHtml(String value, int textId) {
        if (value != null && value.trim().length() > 0) {
            // Wraps the fragment in a page with no margin and a #F6F6F6 background. loadData reads
            // the page as a URL, so the hash is written %23; a bare one would end the page there.
            value = "<html><body style=\"margin: 0px; background-color:%23F6F6F6;\">" + value + "</body></html>";
            ((WebView) getView().findViewById(textId)).loadData(value, "text/html", null);
            getView().findViewById(textId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same wrapping as displayHtml, but JavaScript is switched on for this WebView only, which is
     * the one used for the video.
     */
    private void displayHtmlWithJavaScript(String value, int textId) {
        if (value != null && value.trim().length() > 0) {
            value = "<html><body style=\"margin: 0px; background-color:%23F6F6F6;\">" + value + "</body></html>";
            WebView webView = (WebView) getView().findViewById(textId);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadData(value, "text/html", null);
            getView().findViewById(textId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is set even when there is no view, so a later onActivityCreated still shows the
     * failure view.
     */
    private void setFailed() {
        isFailed = true;

        if (getView() != null) {
            getView().findViewById(R.id.cd_loading).setVisibility(View.GONE);
            getView().findViewById(R.id.cd_failure).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the loading and failure views and reveals the content container.
     */
    private void setLoaded() {
        if (getView() != null) {
            getView().findViewById(R.id.cd_loading).setVisibility(View.GONE);
            getView().findViewById(R.id.cd_failure).setVisibility(View.GONE);
            getView().findViewById(R.id.cd_content).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The static task calls this through its fragment reference to store a loaded model.
     */
    private void setCompanyDetailsModel(CompanyDetailsModel companyDetailsModel) {
        this.companyDetailsModel = companyDetailsModel;
    }

    /**
     * Static, holding a WeakReference, so the pending task does not keep the fragment alive.
     */
    private static class LoadCompanyDetailsAsync extends AsyncTask<String, Void, CompanyDetailsModel> {

        private WeakReference<CompanyDetailsFragment> caller;

        public LoadCompanyDetailsAsync(CompanyDetailsFragment caller) {
            this.caller = new WeakReference<>(caller);
        }

        @Override
        protected CompanyDetailsModel doInBackground(String... params) {
            // Runs off the main thread; a null result is reported as failure in onPostExecute.
            return CompanyDetailsLoader.load(params[0]);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPostExecute(CompanyDetailsModel result) {
            CompanyDetailsFragment fragment = caller.get();
            // The UI is updated only when the fragment is still reachable and attached to an
            // activity.
            if (fragment != null && fragment.getSherlockActivity() != null) {
                if (result != null) {
                    SocratesApp.logFlurry("Company Details - Full Details Loaded Success");
                    fragment.setCompanyDetailsModel(result);
                    // The model is stored first because displayDetailed reads the field; setLoaded
                    // then reveals the filled content.
                    fragment.displayDetailed();
                    fragment.setLoaded();
                } else {
                    SocratesApp.logFlurry("Company Details - Full Details Loaded Failure");
                    fragment.setFailed();
                }
            }
        }
    }
}
