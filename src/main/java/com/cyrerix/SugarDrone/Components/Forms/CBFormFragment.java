/*
 * Builds a scrolling application form from a BlankApplicationModel, one widget per question,
 * grouped by question type in a fixed order, and later reads those widgets back into a
 * RequestApplicationModel. generateForm must run first: it fills the shared widgets list, keeps
 * the blank application, wires the apply and cancel buttons and records the resume widget, and
 * getWidgetById, getRequestApplication, checkIsAllInputValid and the state callbacks all work from
 * that list. Saved answers link the two halves by question text. constructWidgetFromModel reads
 * them to preselect values, and getRequestApplication writes each sent response back. Activity
 * results go to the resume widget before the superclass.
 */
package com.cyrerix.SugarDrone.Components.Forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyrerix.SugarDrone.Components.SubtitlePanel;
import com.cyrerix.SugarDrone.Components.TitlePanel;
import com.cyrerix.SugarDrone.Fragments.CBFragment;
import com.cyrerix.SugarDrone.Loaders.SavedApplicationQuestionsLoader;
import com.cyrerix.SugarDrone.Models.AnswerModel;
import com.cyrerix.SugarDrone.Models.ApplicationQuestionType;
import com.cyrerix.SugarDrone.Models.ApplicationResumeModel;
import com.cyrerix.SugarDrone.Models.BlankApplicationModel;
import com.cyrerix.SugarDrone.Models.CoverLetterModel;
import com.cyrerix.SugarDrone.Models.QuestionModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;
import com.cyrerix.SugarDrone.Models.ResponseModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * This fragment takes in a blank application model and constructs a form with corresponding widgets
 */
public class CBFormFragment extends CBFragment  {

	/**
	 * Given to every widget in generateForm, so any widget that finishes an edit turns the apply
	 * button back on.
	 */
	private class FormFinishEditingCallback implements FinishEditingCallback {

		@Override
		public void onFinishEditingCallback(FormWidget source) {
			enableApplyButton();
		}
		
	}

	/**
	 * Question IDs that getRequestApplication treats specially. The cover letter widget becomes a
	 * CoverLetterModel, not a plain response.
	 */
	protected final String CoverLetterID = "CoverLetterID";
    /**
     * A widget with this question ID supplies the external resume id rather than a response.
     */
    protected final String ResumeID = "ResumeID";
    protected final String ResumeFileComboKey = "Resume";
    
    /**
     * Kept in the order the questions were laid out. Stays null until generateForm runs, and the
     * null checks below rely on that.
     */
    protected ArrayList<FormWidget> widgets;
    protected LinearLayout layout;
    protected LinearLayout container;
    protected ScrollView viewport;
    
    private Button applyButton;
    
    /**
     * Kept only so getRequestApplication can copy its job id. An empty id is sent while it is
     * null.
     */
    private BlankApplicationModel blankApp = null;
    /**
     * Set when a question with ID "Resume" builds a file chooser combo, so onActivityResult can
     * pass it the chooser's result.
     */
    private FormTextAreaFileChooserCombo resumeWidget;
    
    /**
     * Nests the views as question layout inside a ScrollView inside container, then adds that to
     * the parent's application_content_container. parentView must hold the apply, cancel and
     * content container views. Both buttons get the same listener, so the listener has to tell
     * them apart by view.
     */
    protected void generateForm(BlankApplicationModel application, ViewGroup parentView, View.OnClickListener listener) {
    	// Called before any widget is built, since each widget constructor takes its view id from
    	// getCurId.
    	FormWidget.resetCurId();
    	
    	blankApp = application;
    	
    	widgets = new ArrayList<FormWidget>();
    	FormFinishEditingCallback callback = new FormFinishEditingCallback();
    	LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	containerParam.setMargins(8, 4, 8, 4);
    	container = new LinearLayout(this.getSherlockActivity());
    	container.setOrientation(LinearLayout.VERTICAL);
    	container.setLayoutParams(containerParam);
    	container.setBackgroundColor(SocratesApp.getAppResources().getColor(R.color.content_background));
    	
    	viewport = new ScrollView(this.getSherlockActivity());
    	LinearLayout.LayoutParams scrollParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	scrollParam.setMargins(8, 4, 8, 4);
    	viewport.setLayoutParams(scrollParam);
    	
    	LinearLayout.LayoutParams linaerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	linaerParam.setMargins(8, 4, 8, 4);
    	layout = new LinearLayout(this.getSherlockActivity());
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setLayoutParams(linaerParam);
		
    	// Groups are laid out in this fixed order. JobSpecific comes first and never gets a title
    	// panel.
    	ApplicationQuestionType[] groups = new ApplicationQuestionType[4];
    	groups[0] = ApplicationQuestionType.JobSpecific;
    	groups[1] = ApplicationQuestionType.Basic;
    	groups[2] = ApplicationQuestionType.ContactInfo;
    	groups[3] = ApplicationQuestionType.Screener;
    	
		for (ApplicationQuestionType group : groups) {
			List<QuestionModel> groupQuestions = application.getQuestionsByType(group);
			View groupTitlePanel = constructTitlePanelForQuestionType(group);
			// A title is added only when the group has questions.
			// constructTitlePanelForQuestionType returns null for JobSpecific, so that group is
			// never titled.
			if (groupTitlePanel != null && groupQuestions.size() > 0) {
				layout.addView(groupTitlePanel);
			}
			
			// Reset for each group, so the EEO explanation appears once per group, just above that
			// group's first EEO question.
			boolean addedEEOExplanationText = false;
			for (QuestionModel question : groupQuestions) {
    			
    			if (question.isEEOQuestion()) {
    				AnswerModel eeoPleaseSelect = new AnswerModel();
    				// The question's own answer list is changed here. Checking the first answer's
    				// id keeps the placeholder from being inserted twice if the form is built
    				// again from the same model. A question with no answers gets no placeholder.
    				if (question.getAnswers().size() > 0 && !question.getAnswers().get(0).getAnswerID().equals(
    						getString(R.string.ay_eeo_screener_default_answer_id))) {
    					eeoPleaseSelect.setAnswerID(getString(R.string.ay_eeo_screener_default_answer_id));
        				eeoPleaseSelect.setQuestionID(question.getQuestionID());
        				eeoPleaseSelect.setAnswerText(getString(R.string.ay_eeo_screener_please_select));
        				// Put at index 0, which is the spinner's selection unless a saved answer
        				// matches another entry.
        				question.getAnswers().add(0, eeoPleaseSelect);
    				}
    				
    				if (!addedEEOExplanationText) {
	    				View eeoSubtitlePanel = constructSubtitlePanelForEEOQuestions();
	    				if (eeoSubtitlePanel!=null) {
	    					layout.addView(eeoSubtitlePanel);
	    				}
	    				addedEEOExplanationText = true;
    				}
    			}
    			
    			FormWidget widget = constructWidgetFromModel(question);
    			if (widget == null) {
    				throw new RuntimeException("no widget type exception");
    			}
    			
    			// All widgets share one callback instance.
    			widget.setCallback(callback);
    			widgets.add(widget);
    			layout.addView(widget.getLayout());
    		}
		}
		
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 4, 0, 4);
      
        //apply and cancel buttons
        applyButton = (Button)parentView.findViewById(R.id.application_button_apply);
        // The apply button starts enabled, and enableApplyButton sets it enabled again after
        // edits.
        applyButton.setText(getString(R.string.jd_button_apply));
        applyButton.setOnClickListener(listener);
        applyButton.setEnabled(true);
        Button cancelButton = (Button)parentView.findViewById(R.id.application_button_cancel);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setOnClickListener(listener);
        
        // The inner layout goes into the ScrollView before the ScrollView goes into container,
        // giving a single scrolling column.
        viewport.addView(layout);
        container.addView(viewport);
        LinearLayout contentContainer = (LinearLayout)parentView.findViewById(R.id.application_content_container);
        contentContainer.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Linear scan by question ID that returns the first match. It returns null when nothing
     * matches or generateForm has not run.
     */
    protected FormWidget getWidgetById(String id) {
    	FormWidget widget = null;
    	if (widgets != null) {
    		Iterator<FormWidget> iterator = widgets.iterator();
    		FormWidget fw;
    		while (iterator.hasNext()) {
    			fw = iterator.next();
    			if (fw.getQuestionModel().getQuestionID().equals(id)) {
    				widget = fw;
    				break;
    			}
    		}
    	}
    	
    	return widget;
    }
    
    /*
     * returns request application model based on form value
     * 
     * Excludes empty responses from eeoQuestions
     */
    protected RequestApplicationModel getRequestApplication() {
    	return getRequestApplication(false);
    }
    
    /**
     * Checks each widget in this order. ResumeID gives the external resume id. CoverLetterID gives
     * the cover letter, skipped for quick apply, and the cast needs that widget to be a
     * FormTextAreaSpinnerCombo. A file chooser combo in File mode, or in text mode with some text,
     * gives the resume. Anything else becomes a ResponseModel. For example, the "Resume" combo in
     * text mode with empty text falls through and is sent as an ordinary response.
     */
    protected RequestApplicationModel getRequestApplication(boolean forQuickApply) {
    	RequestApplicationModel application = new RequestApplicationModel();
    	// An empty job id is used when no blank application was given.
    	application.setJobDID((blankApp != null) ? blankApp.getJobDID() : "");
    	application.setSiteID(SocratesApp.getSiteId());
    	
    	// With no widgets, the test flag and the response list are left unset.
    	if (widgets != null) {
    		if (widgets.size() > 0) {
    			
    			List<ResponseModel> responses = new ArrayList<ResponseModel>();

    			for (FormWidget widget : widgets) {
    				if (widget.getQuestionModel().getQuestionID().equals(ResumeID)) {
    					application.setExternalResumeId(widget.getResponse());
    				}
    				else if (widget.getQuestionModel().getQuestionID().equals(CoverLetterID)) {
    					if (!forQuickApply) {
	    					CoverLetterModel coverLetter = new CoverLetterModel();
	        				coverLetter.setContent(widget.getResponse());
	        				coverLetter.setText(widget.getText());
	        				coverLetter.setTitle(getString(R.string.default_coverletter_title));
	        				coverLetter.setType(((FormTextAreaSpinnerCombo)widget).getResponseType());
	        				application.setCoverLetter(coverLetter);
    					}
    				}
    				else if (widget instanceof FormTextAreaFileChooserCombo &&
    						(((FormTextAreaFileChooserCombo)widget).getInputType() == FormTextAreaFileChooserCombo.Type.File || 
    						!Utility.isStringNullOrEmpty(widget.getText()))){
    					// In File mode only the chosen file is attached, otherwise only the typed
    					// text.
    					ApplicationResumeModel resume = new ApplicationResumeModel();
    					if (((FormTextAreaFileChooserCombo)widget).getInputType() == FormTextAreaFileChooserCombo.Type.File) {
    						resume.setFile(((FormTextAreaFileChooserCombo)widget).getSelectedFile());
    					}
    					else {
    						resume.setText(widget.getText());
    					}
    					application.setResume(resume);
    				}
    				else {
    					
	    				QuestionModel question = widget.getQuestionModel();
	    				String responseText = widget.getResponse();
	    				
	    				//skip from sending eeo response if nothing is selected
	    				if (question.isEEOQuestion() && Utility.isStringNullOrEmpty(responseText)) {
	    					// An EEO question with no selection is neither sent nor saved.
	    					continue;
	    				}
	    				
	    				/*
	    				 * For QuickApply only the resume, applicant name and
	    				 * applicant email responses are added.
	    				 */
	    				if (forQuickApply) {
	    					// Quick apply keeps only these three question IDs. The rest are
	    					// neither sent nor saved as answers.
	    					if (!question.getQuestionID().equals("Resume") &&
	    						!question.getQuestionID().equals("ApplicantName") &&
	    						!question.getQuestionID().equals("ApplicantEmail")){
	    						continue;
	    					}
	    				}
	    				
	    				ResponseModel response = new ResponseModel();
	    				response.setQuestionID(question.getQuestionID());
	    				response.setResponseText(responseText);
	    				responses.add(response);
	    				// Stored under the question text, the same key constructWidgetFromModel
	    				// uses to prefill later forms.
	    				SavedApplicationQuestionsLoader.setAnswerForQuestion(SocratesApp.getContext(), question.getQuestionText(), responseText);
    				}
    			}
    			// Marks the request as a test whenever the app runs in debug.
    			application.setTest(SocratesApp.isDebug(this.getSherlockActivity()));
    			application.setResponses(responses);
    		}
    	}
    	
    	return application;
    }
    
    private View constructSubtitlePanelForEEOQuestions() {
		return new SubtitlePanel(getSherlockActivity(), getString(R.string.ay_eeo_screener));
	}

	/**
	 * Returns null for JobSpecific and for any type not listed, and callers skip adding a null
	 * panel.
	 */
	private View constructTitlePanelForQuestionType(ApplicationQuestionType type) {
		View view = null;
		switch (type) {
		case Basic:
			view = new TitlePanel(getSherlockActivity(), getString(R.string.ay_basic));
			break;
		case Screener:
			view = new TitlePanel(getSherlockActivity(), getString(R.string.ay_screener));
			break;
		case ContactInfo:
			view = new TitlePanel(getSherlockActivity(), getString(R.string.ay_contact));
			break;
		case JobSpecific:
		default:
			view = null;
		}
		return view;
	}

	/**
	 * The saved answer is looked up once per question but only the spinner and plain text field
	 * receive it. Toggles, date pickers, cover letter combos and text areas start without it.
	 */
	private FormWidget constructWidgetFromModel(QuestionModel question) {
		FormWidget widget = null;
		String answer = SavedApplicationQuestionsLoader.getAnswerForQuestion(SocratesApp.getContext(), question.getQuestionText()); // get saved answer for question
		switch (question.getExpectResponseFormat()) {
		case CoverLetterSpinnerCombo:
			widget = new FormTextAreaSpinnerCombo(this.getSherlockActivity(), question, question.getQuestionText(), 
					getString(R.string.application_cover_letter_message));
			break;
		case Text1000:
		case Text5000:
			String title;
			// Basic questions use their own text as the dialog title. All others share the generic
			// screener title.
			if (question.getQuestionType() == ApplicationQuestionType.Basic) {
				title = question.getQuestionText();
			}
			else {
				title = getString(R.string.ay_screener);
			}
			// Only the question with ID "Resume" gets a file chooser, and that widget is
			// remembered for activity results.
			if (question.getQuestionID().equals("Resume")) {
				FormTextAreaFileChooserCombo combo = new FormTextAreaFileChooserCombo(this.getSherlockActivity(), question, this, title);
				widget = combo;
				resumeWidget = combo;
			}
			else {
				widget = new FormTextArea(this.getSherlockActivity(), question, title);
			}
			
			break;
		case AnswerID:
			//support for yes/no answer id
			if (question.getAnswers() != null && question.getAnswers().size() == 2) {
				String tmpAnswer = question.getAnswers().get(0).getAnswerText().toLowerCase();
				if (tmpAnswer.equals(getString(R.string.yes).toLowerCase()) || tmpAnswer.equals(getString(R.string.no).toLowerCase()) ) {
					widget = new FormToggle(this.getSherlockActivity(), question);
				}
			}
			
			if (widget == null) {
				widget = new FormSpinner(this.getSherlockActivity(), question, answer);
			}
			
			break;
		case Date:
			widget = new FormDatePicker(this.getSherlockActivity(), question);
			break;
			
		default:
			widget = new FormTextField(this.getSherlockActivity(), question, answer);
			break;
		}
		
		return widget;
	}
	
	protected void enableApplyButton() {
		if (applyButton !=null) {
			applyButton.setEnabled(true);
		}
	}
	
	/**
	 * Every widget is checked even after one fails, because &= does not short-circuit. This lets
	 * each widget set or clear its own warning. widgets must already be built.
	 */
	protected boolean checkIsAllInputValid() {
		boolean isValid = true;
		boolean tmpValid;
		for (FormWidget widget : widgets) {
			tmpValid = widget.isInputValid();
			isValid &= tmpValid;
			widget.setWarning(!tmpValid);
		}
		
		return isValid;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// All widgets write into the same Bundle, so each must use keys distinct from the others.
		if (widgets!=null) {
			for (FormWidget fw : widgets) {
				fw.onSaveInstanceState(outState);
			}
		}
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		if (widgets!=null) {
			for (FormWidget fw : widgets) {
				fw.onRestoreInstanceState(savedInstanceState);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The resume widget gets the result first, and the superclass handles it only when that
		// widget is absent or returns false.
		if (resumeWidget==null || !resumeWidget.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data); 
		}
	}
	
}
