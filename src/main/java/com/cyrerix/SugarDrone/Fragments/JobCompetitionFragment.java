/*
 * Shows a job's competition report: how many applications it received and how they break down by
 * bucket, as pie charts or bullet lists. Arguments are stored in onCreateView, and
 * onActivityCreated starts a background load whose result comes back through setJobReportModel.
 * setupGraphs turns the report into parallel series and renderer lists, and redrawGraphs builds or
 * repaints one view per bucket through addChartToView. The load result, the loaded and failed
 * flags, and the notification arguments are saved in onSaveInstanceState. A recreated view is
 * redrawn from the restored data instead of loading again.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrerix.SugarDrone.Activities.RecommendedJobs;
import com.cyrerix.SugarDrone.Loaders.JobReportLoader;
import com.cyrerix.SugarDrone.Models.JobReportBucketItemModel;
import com.cyrerix.SugarDrone.Models.JobReportBucketModel;
import com.cyrerix.SugarDrone.Models.JobReportModel;
import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * The fragment is created through newInstance so that its fields come from the arguments bundle,
 * which is read again each time the view is created.
 */
public class JobCompetitionFragment extends CBFragment {
	private String jobDid;
	private JobReportModel jobReportModel;
	/**
	 * Set only when a completed load returns no model or a model without buckets; it selects the
	 * failure views.
	 */
	private boolean isFailed;
	/**
	 * True once any load has finished, whether it succeeded or failed, so onActivityCreated will
	 * not start another load.
	 */
	private boolean jobReportsLoaded = false;
	private boolean isFromNotification;
	private String jobTitle;
	private String applicationDate;
	
	/**
	 * Loads the report off the main thread and holds the fragment only weakly, so a running task
	 * does not keep a destroyed fragment in memory.
	 */
	private static class LoadJobReportAsync extends AsyncTask<String, Void, JobReportModel> {
		private WeakReference<JobCompetitionFragment> caller;
		private String jobDid;
		
		public LoadJobReportAsync(JobCompetitionFragment fragment, String jobDid) {
			this.caller = new WeakReference<JobCompetitionFragment>(fragment);
			this.jobDid = jobDid;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			JobCompetitionFragment fragment = caller.get();
			if (fragment != null) {
				fragment.showLoadingMessage();
			}
		}
		
		@Override
		protected JobReportModel doInBackground(String... params) {
			// The id comes from the constructor; the execute parameters are ignored, which is why
			// execute is called with none.
			return JobReportLoader.loadJobReport(jobDid);
		}

		@Override
		protected void onPostExecute(JobReportModel model) {
			JobCompetitionFragment fragment = caller.get();
			// The result is dropped if the fragment is gone, detached or has no view.
			// jobReportsLoaded then stays false, so the next onActivityCreated loads again.
			if (fragment != null && fragment.getSherlockActivity() != null &&
					fragment.getView() != null) {
				fragment.hideLoadingMessage();
				fragment.setJobReportModel(model);
			}
		}
	}
	
	public static JobCompetitionFragment newInstance(String jobDid) {
		// Empty title and date with the notification flag off, so showNotificationMessage, the
		// only reader of the date, never runs for such an instance.
		return JobCompetitionFragment.newInstance(jobDid, "", "", false);
	}
	
	public static JobCompetitionFragment newInstance(String jobDid, String jobTitle,
			String applicationDate, boolean isFromNotification) {
		JobCompetitionFragment fragment = new JobCompetitionFragment();
		Bundle args = new Bundle();
		args.putString("jobDid", jobDid);
		args.putString("jobTitle", jobTitle);
		args.putBoolean("isFromNotification", isFromNotification);
		args.putString("applicationDate", applicationDate);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.job_competition, container, false);
        // On recreation the saved fields are restored first, and the argument reads below then
        // override the four fields that both sources hold.
        if (savedInstanceState != null) {
        	this.jobDid = savedInstanceState.getString("jobDid");
        	this.jobTitle = savedInstanceState.getString("jobTitle");
        	this.applicationDate = savedInstanceState.getString("applicationDate");
        	this.isFailed = savedInstanceState.getBoolean("isFailed");
        	this.jobReportsLoaded = savedInstanceState.getBoolean("jobReportsLoaded");
        	this.jobReportModel = savedInstanceState.getParcelable("jobReportModel");
        	this.isFromNotification = savedInstanceState.getBoolean("isFromNotification");
        	// Only the series and renderers are rebuilt here; drawing waits for the layout
        	// listener, because chart sizes depend on the view's width.
        	if (jobReportsLoaded) {
        		setupGraphs();
        	}
        }
        
        Bundle args = getArguments();
        if (args != null) {
        	jobDid = args.getString("jobDid");
        	jobTitle = args.getString("jobTitle");
        	applicationDate = args.getString("applicationDate");
        	isFromNotification = args.getBoolean("isFromNotification");
        	// This is logged on every view creation with the flag set, including one after
        	// rotation.
        	if (isFromNotification) {
        		SocratesApp.logFlurry("Job Competition - Opened From Push Notification");
        	}
        }
        
        if (isFromNotification) {
        	// Before the load finishes this shows the loading text; setJobReportModel calls it
        	// again with the result.
        	showNotificationMessage(view);
        } else if (isFailed) {
        	// A failed load is not retried; its failure view shows again, as setJobReportModel did.
        	view.findViewById(R.id.jc_failure).setVisibility(View.VISIBLE);
        }
        
        view.findViewById(R.id.jc_buttons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.jc_button_similar).setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SocratesApp.logFlurry("Job Competition - Clicked See Similar Jobs");
						ListedJobModel tempJobModel = new ListedJobModel();
						// Only the did is set on this model; RecommendedJobs receives it to find
						// jobs similar to this one.
						tempJobModel.setDid(jobDid);
						Intent recommendedIntent = new Intent(getSherlockActivity(), RecommendedJobs.class);
						recommendedIntent.putExtra("similarToListedJobModel", tempJobModel);
						startActivity(recommendedIntent);
					}
				}
		);
        
        // These two bucket types become pie charts; shouldDisplayAsGraph shows every other type as
        // a list.
        this.graphableCompetitionTitles.add("YearsExperience");
        this.graphableCompetitionTitles.add("EducationDegrees");
        // A new view holds none of the charts drawn into an earlier one.
        this.charts = null;
        
        // This fires after the first layout pass, when getView().getWidth() is known, and draws a
        // report that was already loaded or restored by then.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists only from API 16; earlier releases need the
				// older, deprecated name. Removing the listener makes it run once per view.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				
				// If the load finishes after this layout, setJobReportModel draws instead, because
				// the width is then above 0.
				if (jobReportsLoaded) {
					JobCompetitionFragment.this.redrawGraphs(JobCompetitionFragment.this.getSherlockActivity());
				}
			}
		});
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!jobReportsLoaded) {
        	// Runs once per activity creation until a result has been delivered; a restored
        	// fragment with a loaded report skips it.
        	new LoadJobReportAsync(this, jobDid).execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("jobDid", jobDid);
        outState.putString("jobTitle", jobTitle);
        outState.putBoolean("isFailed", isFailed);
        outState.putBoolean("jobReportsLoaded", jobReportsLoaded);
        // The whole model is parcelled so that a recreated view can rebuild its charts without a
        // network load.
        outState.putParcelable("jobReportModel", jobReportModel);
        outState.putBoolean("isFromNotification", isFromNotification);
        outState.putString("applicationDate", applicationDate);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Refreshes the total count on each resume. This does nothing until a model exists.
    	setTitle();
    }
    
    /**
     * Chooses one of three messages: loading while no result exists, not enough applies after a
     * failed load, and the normal message otherwise.
     */
    private void showNotificationMessage(View view) {
    	view.findViewById(R.id.jobCompetitionNotificationContainer).setVisibility(View.VISIBLE);
    	final TextView notificationMessage = (TextView) view.findViewById(R.id.jobCompetitionNotificationText);
    	// The date is parsed and formatted even when the chosen message does not use it.
    	Date date = Utility.jsonToDate(applicationDate);
    	DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getSherlockActivity());
    	String formattedDate = dateFormat.format(date);
    	
    	if (!jobReportsLoaded) {
    		notificationMessage.setText(Html.fromHtml(String.format(
    				getString(R.string.jc_notification_loading_message), this.jobTitle)
    		));
    	} else if (isFailed) {
    		String message = getString(R.string.jc_notification_not_enough_applies_message);
    		// A message whose text holds a second positional argument gets the formatted
    		// application date as well; otherwise only the title is passed.
    		if (message.contains("%2")) {
    			message = String.format(message, jobTitle, formattedDate);
    		} else {
    			message = String.format(message, jobTitle);
    		}
    		notificationMessage.setText(Html.fromHtml(message));
    	} else {
    		String message = getString(R.string.jc_notification_message);
    		if (message.contains("%2")) {
    			message = String.format(message, jobTitle, formattedDate);
    		} else {
    			message = String.format(message, jobTitle);
    		}
    		notificationMessage.setText(Html.fromHtml(message));
    	}
    	
    	notificationMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListedJobModel tempJobModel = new ListedJobModel();
				tempJobModel.setDid(jobDid);
				Intent recommendedJobsIntent = new Intent(getSherlockActivity(), RecommendedJobs.class);
				recommendedJobsIntent.putExtra("similarToListedJobModel", tempJobModel);
				startActivity(recommendedJobsIntent);
			}
		});
    }
    
    /**
     * Six opaque ARGB slice colors; setupGraphs cycles through them by item position.
     */
    private static final int[] COLORS = new int[] {
    	0xfff28908,
    	0xff70bb17,
    	0xff349dd2,
    	0xff8c5fe1,
    	0xffdc2860,
    	0xff827a78,
    };
    
    /**
     * series and renderers are parallel lists, one entry per report bucket. charts holds the view
     * drawn for each bucket: the pie chart, or the list's layout.
     */
    private List<String> graphableCompetitionTitles = new ArrayList<String>();
    private List<CategorySeries> series;
    private List<DefaultRenderer> renderers;
    private List<View> charts;
    
    private void redrawGraphs(Context context) {
    	// Nothing to draw before setupGraphs has run; the size check keeps series and renderer
    	// indexes paired.
    	if (series == null || renderers == null || series.size() != renderers.size()) {
    		return;
    	}
    	// With an empty bucket list this container still shows, but has no charts.
    	getView().findViewById(R.id.jc_content_container).setVisibility(View.VISIBLE);
	    if (charts == null) {
	    	this.charts = new ArrayList<View>();
	    }
	    for (int i = 0; i < series.size(); ++i) {
	    	// addChartToView appends exactly one view to charts per call, so charts.get(i) always
	    	// belongs to series i. A second redraw of the same view repaints the charts instead of
	    	// adding duplicates.
	    	if (charts.size() <= i) {
	    		DefaultRenderer curRenderer = renderers.get(i);
		    	CategorySeries curSeries = series.get(i);
		    	addChartToView(context, curSeries, curRenderer);
	    	} else {
	    		View chart = charts.get(i);
	    		// A pie chart needs its own repaint call; a list layout only needs invalidating.
	    		if (chart instanceof GraphicalView) {
	    			((GraphicalView) charts.get(i)).repaint();
	    		} else {
	    			charts.get(i).invalidate();
	    		}
	    	}
	    }
    	
    }
    
    /**
     * Builds one card into jobCompetitionContainer: a title row, then a pie chart with a details
     * line or a list with two rows per item. It needs getView() to be non-null and charts to be a
     * list.
     */
    private void addChartToView(Context context, final CategorySeries series, DefaultRenderer renderer) {
    	LinearLayout jobReportContainer = (LinearLayout) getView().findViewById(R.id.jobCompetitionContainer);
    	LinearLayout chartLayout = new LinearLayout(context);
    	chartLayout.setOrientation(LinearLayout.VERTICAL);
    	chartLayout.setPadding(0, 0, 0, 0);
    	Utility.setViewBackground(chartLayout, getResources().getDrawable(R.drawable.job_competition_charts_container));
    	
    	LinearLayout.LayoutParams chartLayoutParams = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	chartLayoutParams.bottomMargin = 20;
    	
    	// Known bucket types get a localized title; unknown ones show their raw type.
    	String displayTitle = getDisplayTitle(series.getTitle());
		
		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setOrientation(LinearLayout.HORIZONTAL);
		titleRow.setPadding(10, 5, 5, 15);
		titleRow.setGravity(Gravity.CENTER_HORIZONTAL);
    	Utility.setViewBackground(titleRow, getResources().getDrawable(R.drawable.job_competition_chart_titles_container));
		LinearLayout.LayoutParams titleRowLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleRowLayout.leftMargin = 2;
		titleRowLayout.topMargin = 2;
		titleRowLayout.rightMargin = 2;
		
		TextView titleText = new TextView(context);
		titleText.setTextSize(18);
		titleText.setTextColor(context.getResources().getColor(R.color.primary_text));
		titleText.setTypeface(null, Typeface.BOLD);
		titleText.setText(displayTitle);
		LinearLayout.LayoutParams titleTextLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleTextLayout.gravity = Gravity.CENTER_HORIZONTAL;
		titleTextLayout.bottomMargin = 10;
		
		titleRow.addView(titleText, titleTextLayout);
		chartLayout.addView(titleRow, titleRowLayout);
		
		// If titles are one of the graphable titles, then display graphs
		int chartWidth = (int) (getView().getWidth() * 0.7);
		
    	if (shouldDisplayAsGraph(series)) {
    		final GraphicalView curChart = ChartFactory.getPieChartView(context, series, renderer);
        	
		    // TextView used to display details of chart when clicking on a slice
    		LinearLayout.LayoutParams detailsTextLayout = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		detailsTextLayout.gravity = Gravity.CENTER_HORIZONTAL;
    		detailsTextLayout.bottomMargin = 10;
    		final TextView detailsText = new TextView(context);
    		detailsText.setTextSize(18);
    		detailsText.setTextColor(context.getResources().getColor(R.color.primary_text));
    		detailsText.setTypeface(null, Typeface.BOLD);
		    curChart.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		SocratesApp.logFlurry("Job Competition - Clicked Pie Slice");
		    		// Null when the click did not land on a slice, in which case the details text
		    		// is left as it was.
		    		SeriesSelection seriesSelection = curChart.getCurrentSeriesAndPoint();
		    		if (seriesSelection != null) {
		    			String curCategory = series.getCategory(seriesSelection.getPointIndex());
		        		double curValue = series.getValue(seriesSelection.getPointIndex());
		        		
		        		// The percent is taken against the sum of all slices, not against the
		        		// report's total application count.
		        		double totalValue = 0;
		        		for (int i = 0; i < series.getItemCount(); ++i) {
		        			totalValue += series.getValue(i);
		        		}
		        		
		        		int percentValue = 0;
		        		if (totalValue > 0) {
		        			// Truncated, not rounded: values 3, 5 and 2 sum to 10, so clicking the
		        			// first slice shows 30%, and 1 out of 3 shows 33%. A total of 0 shows
		        			// 0%.
		        			percentValue = (int) ((curValue / totalValue) * 100);
		        		}
		        		
		        		detailsText.setText(String.format("%s - %s%%", curCategory, percentValue));
		    		}
		    	}
		    });
    		
    		// The chart is as tall as 70% of the fragment's width; a 1000 px wide view gives a 700
    		// px chart, and a width of 0 gives a chart with no height.
    		chartLayout.addView(curChart, new ViewGroup.LayoutParams(
            		ViewGroup.LayoutParams.MATCH_PARENT, chartWidth));
    		chartLayout.addView(detailsText, detailsTextLayout);
        	
        	LinearLayout.LayoutParams pieChartLayoutParams = new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	pieChartLayoutParams.bottomMargin = 20;
        	
        	jobReportContainer.addView(chartLayout, pieChartLayoutParams);
        	// The GraphicalView itself is stored, not its card, so redrawGraphs can repaint it
        	// directly.
        	this.charts.add(curChart);
    	} else {
    		// Any title that is not in the list of graphable titles is a bullet list
    		
    		titleRowLayout.bottomMargin = 15;
    		
    		for (int i = 0; i < series.getItemCount(); ++i) {
    			String category = series.getCategory(i);
    			// Counts are truncated to int for display.
    			int value = (int) series.getValue(i);
    			
    			LinearLayout topRow = new LinearLayout(context);
    			topRow.setOrientation(LinearLayout.HORIZONTAL);
    			topRow.setPadding(20, 0, 0, 0);
    			
    			TextView categoryText = new TextView(context);
    			categoryText.setText(String.format(getString(R.string.jc_competition_category_text), category));
    			categoryText.setTextColor(context.getResources().getColor(R.color.primary_text));
    			categoryText.setTextSize(16);
    			topRow.addView(categoryText, new LinearLayout.LayoutParams(
    					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    			
    			LinearLayout bottomRow = new LinearLayout(context);
    			bottomRow.setOrientation(LinearLayout.HORIZONTAL);
    			bottomRow.setPadding(35, 0, 0, 10);
    			
    			TextView valueText = new TextView(context);
    			valueText.setTextColor(context.getResources().getColor(R.color.primary_text));
    			valueText.setTextSize(16);
    			// Only counts above 1 use the plural text with the number; 1 and 0 both show the
    			// singular text.
    			if (value > 1) {
    				valueText.setText(String.format(getString(R.string.jc_num_applicants_plural), value));
    			} else {
    				valueText.setText(getString(R.string.jc_num_applicants_singular));
    			}
    			bottomRow.addView(valueText, new LinearLayout.LayoutParams(
    					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    			
            	chartLayout.addView(topRow, new LinearLayout.LayoutParams(
                		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            	chartLayout.addView(bottomRow, new LinearLayout.LayoutParams(
                		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            	
            	// The layout params are replaced on each item, and the last one is used when the
            	// list is added to the container; a list without items keeps the first ones.
            	chartLayoutParams = new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            	chartLayoutParams.bottomMargin = 20;
    		}
    		jobReportContainer.addView(chartLayout, chartLayoutParams);
    		// The card is stored for a list, since it holds no single chart.
    		this.charts.add(chartLayout);
    	}
    }
    
    /**
     * Compares with equals on the title, so a bucket type must not be null.
     */
    private String getDisplayTitle(String title) {
    	if (title.equals("EducationMajor")) {
    		title = getString(R.string.EducationMajor);
		} else if (title.equals("YearsExperience")) {
    		title = getString(R.string.YearsExperience);
		} else if (title.equals("EducationDegrees")) {
    		title = getString(R.string.EducationDegrees);
		} else if (title.equals("CompanyName")) {
			title = getString(R.string.CompanyName);
		} else if (title.equals("SchoolName")) {
			title = getString(R.string.SchoolName);
		}
    	return title;
    }
    
    /**
     * Compares the bucket type exactly, as given in the report.
     */
    private boolean shouldDisplayAsGraph(CategorySeries series) {
    	return this.graphableCompetitionTitles.contains(series.getTitle());
    }
    
    /**
     * Rebuilds both lists from scratch, one series and one renderer per bucket in report order. A
     * null model leaves the existing lists untouched.
     */
    private void setupGraphs() {
    	if (jobReportModel != null) {
    		this.series = new ArrayList<CategorySeries>();
    		this.renderers = new ArrayList<DefaultRenderer>();
    		
    		for (JobReportBucketModel bucket : jobReportModel.buckets()) {
    			String type = bucket.getType();
    			
    			CategorySeries curSeries = new CategorySeries(type);
    			
    			DefaultRenderer curRenderer = new DefaultRenderer();
    			curRenderer.setPanEnabled(false);
    			curRenderer.setInScroll(true);
    			curRenderer.setZoomEnabled(false);
    			curRenderer.setExternalZoomEnabled(false);
    			curRenderer.setLabelsColor(Color.BLACK);
    			curRenderer.setShowLabels(true);
    			curRenderer.setApplyBackgroundColor(true);
    			curRenderer.setBackgroundColor(Color.TRANSPARENT);
    			curRenderer.setChartTitleTextSize(20);
    			curRenderer.setLabelsTextSize(20);
    			curRenderer.setLegendTextSize(16);
    			curRenderer.setMargins(new int[] {20, 30, 15, 0});
    			curRenderer.setStartAngle(90);
    			curRenderer.setChartTitle("");
    			curRenderer.setShowLegend(false);
    			// This later call overrides the 90 set above, so slices start at 135 degrees.
    			curRenderer.setStartAngle(135);
    			
    			for (JobReportBucketItemModel item : bucket.items()) {
    				// Skipped items get neither a value nor a renderer, so slice i of the series
    				// always matches series renderer i.
    				if (item != null && item.getKey() != null) {
    					// Make sure 'less than' displays properly
    					curSeries.add(item.getKey().replace("&lt;", "<").replace("&gt;", ">"), item.getCount());
    					SimpleSeriesRenderer simpleRenderer = new SimpleSeriesRenderer();
    					// The item count after the add is the slice's 1-based position: the
    					// seventh slice uses index 6 % 6 = 0, the first color again.
    					simpleRenderer.setColor(COLORS[(curSeries.getItemCount() - 1) % COLORS.length]);
    					curRenderer.addSeriesRenderer(simpleRenderer);
    				}
    			}
    			// The series and renderer are added together so that the two lists keep the same
    			// size, which redrawGraphs checks.
    			series.add(curSeries);
    			renderers.add(curRenderer);
    		}
    	}
    }
    
    /**
     * Needs getView() to be non-null; onResume and setJobReportModel both call it after the view
     * exists.
     */
    private void setTitle() {
    	if (jobReportModel != null) {
    		TextView titleText = (TextView) getView().findViewById(R.id.jobCompetitionTotalAppsReceivedText);
    		titleText.setText(getString(R.string.jc_total_apps_received));
    		
    		TextView titleNum = (TextView) getView().findViewById(R.id.jobCompetitionTotalAppsReceivedNum);
    		// The count is shown as plain text, with no number formatting.
    		titleNum.setText("" + jobReportModel.getTotalApps());
    	}
    }
    
	private void showLoadingMessage() {
		if (getView() != null) {
			getView().findViewById(R.id.jc_loading).setVisibility(View.VISIBLE);
		}
	}
	
	private void hideLoadingMessage() {
		if (getView() != null) {
			getView().findViewById(R.id.jc_loading).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on the main thread from onPostExecute, after the view has been checked to exist. It
	 * marks the load as done whatever the result.
	 */
	private void setJobReportModel(JobReportModel model) {
		this.jobReportsLoaded = true;
		this.jobReportModel = model;
		
		// A report counts as usable only with at least one bucket; a null model or empty buckets
		// take the failure path.
		if (model != null && model.buckets() != null && model.buckets().size() > 0) {
			setupGraphs();
			setTitle();
			// Before the first layout pass the width is 0; the layout listener draws then.
			if (getView().getWidth() > 0) {
				redrawGraphs(getSherlockActivity());
			}
			if (isFromNotification) {
				showNotificationMessage(getView());
			}
		} else {
			// The flag is saved with the instance state, so a recreated view shows the failure
			// again without loading.
			isFailed = true;
			if (isFromNotification) {
				showNotificationMessage(getView());
			} else {
				getView().findViewById(R.id.jc_failure).setVisibility(View.VISIBLE);
			}
		}
	}
}
