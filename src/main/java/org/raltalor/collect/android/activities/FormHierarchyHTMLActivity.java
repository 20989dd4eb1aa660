/*
 * Shows the open form's structure as an HTML page in a WebView so the user can browse groups and
 * repeats and jump to a question. refreshView moves the shared FormController to the enclosing
 * repeat or the form start and then starts a GoToLoaderTask. The task reports progress through the
 * listener methods and delivers rows to onQuestionsReady, which expands the rows, builds the HTML
 * and moves the controller back to the recorded index. Clicks in the page come back through the
 * JavascriptInterface methods, which look rows up in formList by position and either navigate or
 * open a media or map viewer.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.activities.GeoPreviewGoogleMapsActivity;
import com.torlatro.collect.android.activities.GeoPreviewOsmMapsActivity;
import com.torlatro.collect.android.phone.UserIntention;
import com.torlatro.collect.android.task.GoToLoaderListener;
import com.torlatro.collect.android.task.GoToLoaderTask;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.logic.ImagePreview;
import com.torlatro.collect.common.logic.PreviewInfo;
import com.torlatro.collect.common.logic.PreviewInfoHandler;
import com.torlatro.collect.common.logic.PreviewType;
import com.torlatro.collect.common.utils.FormHierarchyUtils;
import com.torlatro.collect.debug.DebugUtils;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.BitmapUtils;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.elrovex.exception.ElroVexException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryController;
import org.raltalor.collect.android.adapters.HierarchyListAdapter;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.utilities.PlayServicesUtil;

/**
 * Collaborates with the process-wide FormController from Collect rather than owning one, so every
 * jump made here changes the form position the calling screen sees once this activity finishes.
 */
public class FormHierarchyHTMLActivity extends AppCompatDefaultActivity implements
		GoToLoaderListener {
	private static final String TAG = "FormHierarchyHTMLActivity";
	/**
	 * The caller supplies these two boolean extras; both are read with a default of false when
	 * absent.
	 */
	public static final String RESUME_BUTTON_AVAILABLE_EXTRA = "resumeButton";
	public static final String EDIT_FORM_EXTRA = "editForm";
	/**
	 * Result codes returned to the caller: RESULT_START_SURVEY replaces RESULT_OK when a jump is
	 * made in saved-form edit mode, and RESULT_EXIT_FORM_REVIEW is set when Back leaves edit mode.
	 */
	public static final int RESULT_START_SURVEY = 101;
	public static final int RESULT_EXIT_FORM_REVIEW = 102;


	/**
	 * These constant values are used as markers in the 'type' field of each element
	 * of the hierarchy
	 */
	public static final int CHILD = 1;
	/**
	 * These values are compared with HierarchyElement.getType(): COLLAPSED rows get their children
	 * inserted by addChildren, nested rows of type EXPANDED recurse, and onItemClicked acts only
	 * on CHILD and QUESTION.
	 */
	public static final int EXPANDED = 2;
	public static final int COLLAPSED = 3;
	public static final int QUESTION = 4;

	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog for it.
	 */
	private static final int PREPARING_DIALOG = 1;

	/**
	 * The four show flags are fixed in onCreate and then drive button visibility, whether the list
	 * is loaded, and the onPostCreate choice.
	 */
	private boolean isResumeButtonAvailable = false;
	private boolean isEditSavedFormMode; // true if editing a saved form
	private boolean showResumeButton;
	private boolean showList;
	private boolean showStartButton;
	private boolean showEndButton;

	WebView webView;
	/**
	 * Rows currently rendered; JavaScript callbacks index this list with the position string the
	 * page sends, so it must match the HTML that was last loaded.
	 */
	List<HierarchyElement> formList = new ArrayList<>();

	private Button jumpPreviousButton;

	private ProgressDialog mProgressDialog;

	private GoToLoaderTask goToLoaderTask;

	/**
	 * Controller position saved at the start of each refreshView and restored after loading or
	 * when an error dialog is dismissed.
	 */
	private FormIndex currentIndex;

	/**
	 * Controller position when the screen opened; Back and cancelling the progress dialog jump
	 * back here.
	 */
	FormIndex mStartIndex;

	/**
	 * The last step message is kept so a debug-mode sub-step can be shown beneath it without
	 * losing it.
	 */
	private String stepMessage = "";
	private String subStepMessage = "";

	/**
	 * Breadcrumb text for the page header; null when the view is at the top level of the form.
	 */
	String currentPath;


	/**
	 * Without an active FormController there is nothing to show, so the activity finishes before
	 * any view or listener is set up.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hierarchy_html_layout);

		initToolbar();

		final FormController formController = Collect.getInstance().getFormController();
		if (formController == null) {
			finish();
			return;
		}

		// Captured before any listener or refreshView moves the controller, so it reflects where
		// the caller left the form.
		mStartIndex = formController.getFormIndex();

		setTitle(Collect.getCurrentWorkspaceName() + " > " + formController.getFormTitle());

		webView = findViewById(R.id.webview);


		Intent intent = getIntent();
		isEditSavedFormMode = intent.getBooleanExtra(EDIT_FORM_EXTRA, false);
		isResumeButtonAvailable = getIntent().getBooleanExtra(RESUME_BUTTON_AVAILABLE_EXTRA, false);
		SharedPreferences settings = Collect.getWorkspaceGeneralSettings();
		// Outside edit mode the list and the start and end buttons are always shown and only the
		// resume button depends on its extra; in edit mode each option falls back to its workspace
		// setting, defaulting to true.
		showResumeButton = isResumeButtonAvailable && settings.getBoolean("esf_resume", true);
		showList = !isEditSavedFormMode || settings.getBoolean("esf_list", true);
		showStartButton = !isEditSavedFormMode || settings.getBoolean("esf_start", true);
		showEndButton = !isEditSavedFormMode || settings.getBoolean("esf_end", true);

		// If none of those options is enabled when editing a Saved Form, we force FormHierarchyHTMLActivity to show them all, because the user needs at least one
		// option to navigate between groups and questions.
		if (!showResumeButton && !showList && !showStartButton && !showEndButton) {
			// Example: in edit mode with all four settings false and no resume extra, every flag
			// becomes true here, so the page still has some way to navigate.
			showResumeButton = showList = showStartButton = showEndButton = true;
		}


		// set listeners for all the buttons
		Button resumeLastPositionButton = findViewById(R.id.resumeLastPositionButton);
		resumeLastPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Collect.getInstance()
						.getActivityLogger()
						.logInstanceAction(this, "resumeLastPositionButton", "click");

				// The resume point is read from the lastPosition attribute on the main instance
				// root and is treated as an XPath that the controller resolves to an index.
				String lastPosition = formController.getFormDef().getMainInstance().getRoot()
						.getAttributeValue(null, "lastPosition");

				if (StringUtils.isNotBlank(lastPosition)) {
					try {
						// A null index means the XPath no longer matches any node, which is
						// reported differently from an exception thrown while resolving it.
						FormIndex lastIndex = formController.getIndexFromXPath(lastPosition);
						if (lastIndex == null) {
							createErrorDialog(formController.getErrorHandler().resume_point_not_valid(lastPosition));
						} else {
							Collect.getInstance().getFormController().jumpToIndex(lastIndex);
							// The controller has already been moved, so finishing here hands the
							// new position back to the caller.
							setResult(isEditSavedFormMode ? RESULT_START_SURVEY : RESULT_OK);
							finish();
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, FormHierarchyHTMLActivity.this);
						createErrorDialog(formController.getErrorHandler().resume_point_failed(e.getMessage()));
					}
				} else {
					createErrorDialog(formController.getErrorHandler().resume_point_not_found());
				}
			}
		});

		jumpPreviousButton = findViewById(R.id.jumpPreviousButton);
		jumpPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Collect.getInstance()
						.getActivityLogger()
						.logInstanceAction(this, "goUpLevelButton", "click");
				goUpLevel();
			}
		});

		Button jumpBeginningButton = findViewById(R.id.jumpBeginningButton);
		jumpBeginningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Collect.getInstance()
						.getActivityLogger()
						.logInstanceAction(this, "jumpToBeginning", "click");

				// The beginning and end buttons jump to the special form indexes and finish at
				// once, returning the same result code as the resume button.
				Collect.getInstance().getFormController()
						.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				setResult(isEditSavedFormMode ? RESULT_START_SURVEY : RESULT_OK);
				finish();
			}
		});

		Button jumpEndButton = findViewById(R.id.jumpEndButton);
		jumpEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Collect.getInstance()
						.getActivityLogger()
						.logInstanceAction(this, "jumpToEnd", "click");

				Collect.getInstance().getFormController()
						.jumpToIndex(FormIndex.createEndOfFormIndex());
				setResult(isEditSavedFormMode ? RESULT_START_SURVEY : RESULT_OK);
				finish();
			};
		});

		// The list flag also governs the go-up button, since that button navigates within the
		// list.
		if (!showResumeButton) {
			resumeLastPositionButton.setVisibility(View.GONE);
		}
		if (!showStartButton) {
			jumpBeginningButton.setVisibility(View.GONE);
		}
		if (!showEndButton) {
			jumpEndButton.setVisibility(View.GONE);
		}
		if (!showList) {
			jumpPreviousButton.setVisibility(View.GONE);
		}
	}

	/**
	 * refreshView is started here rather than in onCreate, after the views and flags from onCreate
	 * are in place; the error branch ends the activity once the dialog is confirmed.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        if (!showResumeButton && !showList && !showStartButton && !showEndButton) {
            createErrorDialog("Collect cannot prepare this view; please visit the General Settings and select at least one option in the \"Edit Saved Form\" section.\n\nCollect will now resume this form from the beginning.", new GenericCallback() {
				@Override
				public void callback() {
					finish();
				}
			});
        }
        else {
        	refreshView();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		Collect.getInstance().getActivityLogger().logOnStart(this);
		// Asks the phone app manager whether the default phone app should be switched now that
		// this screen is active; the outcome arrives through onActivityResult.
		Collect.getDefaultPhoneAppManagerInstance().needToSwitchTheDefaultPhoneApp(UserIntention.ACTIVATE_APP, this);
	}

	@Override
	protected void onStop() {
		Collect.getInstance().getActivityLogger().logOnStop(this);
		super.onStop();
	}

	/**
	 * The result code chosen here tells the caller whether the user left edit review or simply
	 * cancelled.
	 */
	@Override
	public void onBackPressed() {
		if (isEditSavedFormMode) {
			setResult(RESULT_EXIT_FORM_REVIEW);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	/**
	 * On API 21 and 22 the assets come from the Resources object instead of the default lookup;
	 * all other versions use the superclass.
	 */
	@Override
	public AssetManager getAssets() {
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
			return getResources().getAssets();
		}
		else {
			return super.getAssets();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Collect.getDefaultPhoneAppManagerInstance().handleDefaultPhoneAppSwitchResult(requestCode, resultCode, this);
	}

	/**
	 * Moves the controller to the enclosing screen event and rebuilds the list from there; both
	 * the button and the page's up row call this.
	 */
	private void goUpLevel() {
		Collect.getInstance().getFormController().stepToOuterScreenEvent();
		refreshView();
	}

	/**
	 * Raised only by getCurrentPath; refreshView catches it, logs it and shows its message in an
	 * error dialog.
	 */
	private class FormHierarchyException extends Exception {
		private FormHierarchyException(String message) {
			super(message);
		}
	}

	/**
	 * This method returns the current path in the group, e.g. "group_name (1) > big group > sub group name (3) > ..."
	 * @throws FormHierarchyException
	 */
	private String getCurrentPath() throws FormHierarchyException {
		FormController fc = Collect.getInstance().getFormController();
		String currentPath = "";
		FormIndex formIndex = fc.getFormIndex();
		// Starts one level out from the current index; a null here means nothing encloses the
		// current position, which is reported as an error instead of an empty path.
		FormIndex outIndex = fc.stepIndexOut(formIndex);
		if (outIndex == null) {
			throw new FormHierarchyException("This group has no visible elements yet.");
		}
		while (outIndex != null) {
			// Multiplicity is zero-based for repeat instances and negative otherwise, so instance
			// 0 is shown as " (1)" and plain groups get no suffix.
			int currentLevelMultiplicity = fc.getCaptionPrompt(outIndex).getMultiplicity();
			String multiplicitySuffix = currentLevelMultiplicity >= 0 ? " (" + (currentLevelMultiplicity + 1) + ")" : "";
			// Each outer level is prepended, so walking outward builds the path from the outermost
			// group down, for example "Household (2) > Member (1) > ".
			currentPath = FormUtils.checkForEmpty(fc.getCaptionPrompt(outIndex).getLongText()) + multiplicitySuffix + " > " + currentPath;
			outIndex = fc.stepIndexOut(outIndex);
		}
		// Drops the last two characters of the trailing separator, the ">" and the space after it,
		// from the accumulated path.
		currentPath = currentPath.substring(0, currentPath.length() - 2);
		return currentPath;
	}



	/**
	 * When the list is hidden no loading happens; otherwise the controller is moved to a list
	 * start point, the loader is run from there, and onQuestionsReady restores currentIndex.
	 */
	public void refreshView() {
		if (!showList) {
			new HierarchyListAdapter(this);
			return;
		}
		// Record the current index so we can return to the same place after loading.
		FormController fc = Collect.getInstance().getFormController();
		currentIndex = fc.getFormIndex();

		// startPosition becomes the XPath reference handed to GoToLoaderTask; it stays empty if no
		// repeat or first element is found below.
		int currentEvent = fc.getEvent();
		String startPosition = "";
		// If we are not at a repeat, we need to see if we can step back to one.
		// We want the parent group that applies (not an intervening sequence)
		if (currentEvent == FormEntryController.EVENT_REPEAT) {
			// At a repeat, the repeat's reference is recorded before stepping into it, so loading
			// starts from that repeat.
			startPosition = fc.getFormIndex().getReference().toString(true);
			fc.stepToNextEvent(true);
		} else {
			// Otherwise the code climbs past enclosing plain groups until it reaches a non-group
			// event or runs out of parents, in which case it falls back to the beginning of the
			// form.
			FormIndex idx = fc.stepIndexOut(currentIndex); // step out of field list
			while (idx != null && fc.getEvent(idx) == FormEntryController.EVENT_GROUP) {
				idx = fc.stepIndexOut(idx);
			}

			if (idx == null) {
				fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			} else {
				fc.jumpToIndex(idx);
			}

			// If climbing landed on a repeat, the same record-then-step rule as above applies.
			if (fc.getEvent() == FormEntryController.EVENT_REPEAT) {
				startPosition = fc.getFormIndex().getReference().toString(true);
				fc.stepToNextEvent(true);
			}
		}

		// At the form start, the load begins from the parent reference of the first element; an
		// empty form, whose next event is the end, loads with an empty start position.
		if (fc.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
			fc.stepToNextEvent(true); // we are at Beginning,
			// step to next
			FormIndex startIndex = fc.getFormIndex();

			if (!startIndex.isEndOfFormIndex()) {
				startPosition = startIndex.getReference().getParentRef().toString(true);
			} else {
				startPosition = "";
			}

			// The top level has no breadcrumb and no level above it, so the up button is disabled.
			currentPath = null;
			jumpPreviousButton.setEnabled(false);
		}
		else {
			try {
				// A failed path build aborts the refresh before the progress dialog is shown, so
				// the loader never starts for that position.
				currentPath = getCurrentPath();
			} catch(FormHierarchyException fhe) {
				Log.e(TAG, fhe.getMessage(), fhe);
				createErrorDialog(fhe.getMessage());
				return;
			}
			jumpPreviousButton.setEnabled(true);
		}

		// The dialog stays up until onQuestionsReady or onPreparingError dismisses it, or until
		// the user cancels it.
		showDialog(PREPARING_DIALOG);
		goToLoaderTask = new GoToLoaderTask(this);
		goToLoaderTask.setGoToLoaderListener(this);
		// The task reports back through the GoToLoaderListener methods implemented below.
		goToLoaderTask.execute(startPosition);
	}

	@Override
	public void onQuestionsReady(List<HierarchyElement> fewQuestions) {
		dismissDialog(PREPARING_DIALOG);
		// fewQuestions and formList are the same list, so rows that addChildren inserts lengthen
		// this loop and are themselves visited.
		formList = fewQuestions;
		// Handling multiple repeated groups inside the parent group
		for (int i = 0; i < fewQuestions.size(); i++) {
			HierarchyElement item = fewQuestions.get(i);
			if (item.getType() == COLLAPSED) {
				addChildren(i, item);
			}
		}
		
		final Context context = this;
		// Supplies the HTML builder with inline image previews scaled to the screen and with the
		// label for preview buttons.
		PreviewInfoHandler previewInfoHandler = new PreviewInfoHandler() {
			@Override
			public ImagePreview getImagePreview(PreviewInfo previewInfo) {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point screenSize = new Point();
				display.getSize(screenSize);

				// Preview image is a third of the screen width
				int previewImageParentWidth = screenSize.x / 3;
				// The scaled bitmap may be null, in which case no inline preview is returned for
				// that element.
				Bitmap previewImage = BitmapUtils.getScaledBitmap(previewInfo.getPreviewData(), previewImageParentWidth);

				if (previewImage != null) {
					// We need to convert the preview image to a base64 string in order to embed it in the HTML
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// image could be very large, we use PNG and max quality to preserve as much info as possible
					previewImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

					// To display the image at the right size in the Webview, we need to convert from pixels to dps
					float scale = context.getResources().getDisplayMetrics().density;
					// We remove 0.5 before converting
					int previewImageWebviewWidth = (int) ((previewImage.getWidth() - 0.5f) / scale);
					// Converts pixels to dp so the WebView shows the image at its bitmap size: a
					// 360 px wide bitmap at density 3.0 gives (360 - 0.5) / 3 = 119.83, truncated
					// to 119.
					int previewImageWebviewHeight = (int) ((previewImage.getHeight() - 0.5f) / scale);

					// The Base64 text of the PNG bytes is what ImagePreview carries into the HTML,
					// alongside the dp size.
					String previewImageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
					return new ImagePreview(previewImageBase64, previewImageWebviewWidth, previewImageWebviewHeight);
				}

				return null;
			}

			@Override
			public String getPreviewButtonLabel() {
				return context.getString(R.string.preview_button);
			}
		};

		TextView sampleTextView = new TextView(this);

		// A throwaway TextView supplies the theme's default text color, so HTML labels match
		// native text.
		String labelDefaultColor = UIUtils.convertUIColorToHexString(sampleTextView.getTextColors().getDefaultColor());
		String formHierarchyHTML = FormHierarchyUtils.getFormHierarchyHTML(
				fewQuestions,
				currentPath,
				null,
				labelDefaultColor,
				12,
				8,
				8,
				4,
				16,
				previewInfoHandler);

		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on for the page to call back; the activity itself is exposed as
		// TreeListener, so its JavascriptInterface methods are what the page can call.
		webSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "TreeListener");
		webView.loadDataWithBaseURL(null, formHierarchyHTML, "text/html", "utf-8", null);
		// Loading moved the controller while walking the form, so it is returned to the position
		// recorded at the start of refreshView.
		Collect.getInstance().getFormController().jumpToIndex(currentIndex);
	}

	/**
	 * A null message dismisses the progress dialog silently without showing an error.
	 */
	@Override
	public void onPreparingError(String errorMsg) {
		dismissDialog(PREPARING_DIALOG);
		if (errorMsg != null) {
			createErrorDialog(errorMsg);
		}
	}

	/**
	 * The message is stored even while no dialog exists, so a later sub-step can show it.
	 */
	@Override
	public void onProgressStep(final String stepMessage) {
		this.stepMessage = stepMessage;
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(
					getString(R.string.please_wait) + "\n\n" + stepMessage);
		}
	}

	@Override
	public void onProgressSubStep(final String subStepMessage) {
		// Sub-step updates to the progress dialog are only shown in debug mode
		if (!DebugUtils.isInDebugMode(this)) {
			return;
		}

		this.subStepMessage = subStepMessage;
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(
					getString(R.string.please_wait) + "\n\n" + this.stepMessage + "\n\n" + subStepMessage);
		}
	}

	/**
	 * Delegates to FormUtils to restore the form definition's default event notifier, using this
	 * activity as the context.
	 */
	@Override
	public void restoreEventNotifier(FormController formController) {
		FormUtils.restoreDefaultFormDefinitionEventNotifier(formController, this);
	}

	private interface GenericCallback {
		void callback();
	}

	/**
	 * Shorthand for an error dialog with nothing to run after OK.
	 */
	private void createErrorDialog(String errorMsg) {
		createErrorDialog(errorMsg, null);
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out; it restores currentIndex before
	 * running the optional callback.
	 */
	private void createErrorDialog(String errorMsg, final GenericCallback genericCallback) {
		Collect.getInstance()
				.getActivityLogger()
				.logInstanceAction(this, "createErrorDialog", "show.");
		AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
		mAlertDialog.setTitle(getString(R.string.error_occured));
		mAlertDialog.setMessage(errorMsg);
		DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Collect.getInstance()
								.getActivityLogger()
								.logInstanceAction(this, "createErrorDialog",
										"OK");

						// restore the form position recorded when the view was refreshed
						if (currentIndex != null) {
							Collect.getInstance().getFormController().jumpToIndex(currentIndex);
						}
						if (genericCallback != null) {
							genericCallback.callback();
						}
						break;
				}
			}
		};
		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(getString(R.string.ok), errorListener);
		mAlertDialog.show();
	}

	/**
	 * WebView calls JavascriptInterface methods off the UI thread, so each UI change below is
	 * posted with runOnUiThread.
	 */
	@JavascriptInterface
	public void onItemClicked(String position) {
		// The position is the row's index in formList as sent by the page; a non-numeric string
		// throws from Integer.valueOf.
		int p = Integer.valueOf(position);

		HierarchyElement h = formList.get(p);
		FormIndex index = h.getFormIndex();
		// A row without a form index is treated as the up-level row.
		if (index == null) {
			// we can be here if the user clicks on the <- go up level button
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					goUpLevel();
				}
			});
			return;
		}

		// A CHILD row moves into that repeat instance and rebuilds the list in place; a QUESTION
		// row jumps to the question and closes the screen; rows of any other type do nothing.
		switch (h.getType()) {
			case CHILD:
				Collect.getInstance().getActivityLogger()
					.logInstanceAction(this, "onListItemClick", "REPEAT-JUMP",
						h.getFormIndex());
				Collect.getInstance().getFormController()
					.jumpToIndex(h.getFormIndex());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						refreshView();
					}
				});
				break;
			case QUESTION:
				Collect.getInstance().getActivityLogger()
					.logInstanceAction(this, "onListItemClick", "QUESTION-JUMP",
						index);
				Collect.getInstance().getFormController()
					.jumpToIndex(index);
				// A question inside a field list is not a screen of its own, so the controller
				// steps back to the screen event that holds the list.
				if (Collect.getInstance().getFormController().indexIsInFieldList()) {
					try {
						// step back to the screen event holding the field-list
						Collect.getInstance().getFormController().stepToPreviousScreenEvent();
					} catch (ElroVexException e) {
						Log.e(TAG, e.getMessage(), e);
						// The cause's message is preferred when present, since it is reported
						// instead of the wrapping exception's message.
						final String errorMsg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								createErrorDialog(errorMsg);
							}
						});
						return;
					}
					
				}
				// Closing returns the controller's new position to the caller with the
				// edit-mode-aware result code.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(isEditSavedFormMode ? RESULT_START_SURVEY : RESULT_OK);
						finish();
					}
				});
				break;
		}
	}

	@JavascriptInterface
	public void onImagePreviewClicked(String position) {
		final Context context = this;

		// Same position lookup as onItemClicked; the media handlers differ only in the MIME type
		// they set on the intent.
		int p = Integer.valueOf(position);

		final HierarchyElement element = formList.get(p);
		// The lookup throws on an out-of-range position, so the null check guards only a null
		// entry in the list.
		if (element != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The preview data is read as a file path here, not as image bytes.
						File file =  new File(element.getPreviewInfo().getPreviewData());

						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The authority is the package name plus ".provider.files" and must match
						// a FileProvider declared for the app; the read grant lets the viewer open
						// the content URI.
						Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider.files", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "image/*");

						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						ToastUtil.showToast(context, context.getString(R.string.activity_not_found, "view image"), Toast.LENGTH_SHORT);
					} catch (Exception e) {
						SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
						ToastUtil.showToast(context, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void onAudioPreviewClicked(String position) {
		final Context context = this;

		int p = Integer.valueOf(position);

		final HierarchyElement element = formList.get(p);
		if (element != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						File file =  new File(element.getPreviewInfo().getPreviewData());

						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider.files", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "audio/*");

						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						ToastUtil.showToast(context, context.getString(R.string.activity_not_found, "view audio"), Toast.LENGTH_SHORT);
					} catch (Exception e) {
						SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
						ToastUtil.showToast(context, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void onVideoPreviewClicked(String position) {
		final Context context = this;

		int p = Integer.valueOf(position);

		final HierarchyElement element = formList.get(p);
		if (element != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						File file =  new File(element.getPreviewInfo().getPreviewData());

						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider.files", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "video/*");

						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						ToastUtil.showToast(context, context.getString(R.string.activity_not_found, "view video"), Toast.LENGTH_SHORT);
					} catch (Exception e) {
						SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
						ToastUtil.showToast(context, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	/**
	 * The map activity is picked from the map_sdk_behavior setting, and the extras are filled by
	 * preview type before launching it.
	 */
	@JavascriptInterface
	public void onGeoPreviewClicked(String position) {
		final Context context = this;

		int p = Integer.valueOf(position);

		final HierarchyElement element = formList.get(p);
		if (element != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						SharedPreferences settings = Collect.getWorkspaceGeneralSettings();
						Intent i;

						// The Google map path is used when the setting is absent or equals
						// "google_maps"; if Play Services is unavailable an error dialog is
						// requested and nothing is launched.
						if (settings.getString("map_sdk_behavior", "google_maps").equals("google_maps")) {
							if(!PlayServicesUtil.checkPlayServices(context)) {
								PlayServicesUtil.requestPlayServicesErrorDialog(context);
								return;
							}

							i = new Intent(context, GeoPreviewGoogleMapsActivity.class);
						}
						else {
							i = new Intent(context, GeoPreviewOsmMapsActivity.class);
						}

						PreviewInfo previewInfo = element.getPreviewInfo();
						PreviewType type = previewInfo.getPreviewType();

						// Only GEOPOINT, GEOTRACE and GEOSHAPE add an extra; other types, or blank
						// data, start the map with no location extra.
						switch (type) {
							case GEOPOINT:
								String location = previewInfo.getPreviewData();
								if (StringUtils.isNotBlank(location)) {
									String[] gp = location.split(" ");

									double[] locationArray = new double[4];
									// Point data is four space-separated numbers, for example
									// "12.5 -3.2 100 5" giving [12.5, -3.2, 100.0, 5.0]; fewer
									// parts throw and end in the generic toast below.
									locationArray[0] = Double.valueOf(gp[0]);	// latitude
									locationArray[1] = Double.valueOf(gp[1]);	// longitude
									locationArray[2] = Double.valueOf(gp[2]);	// altitude
									locationArray[3] = Double.valueOf(gp[3]);	// accuracy

									i.putExtra("gp", locationArray);
								}
								break;
							case GEOTRACE:
								String geotraceLocation = previewInfo.getPreviewData();
								if (StringUtils.isNotBlank(geotraceLocation)) {
									i.putExtra("gt", geotraceLocation);
								}
								break;
							case GEOSHAPE:
								String geoshapeLocation = previewInfo.getPreviewData();
								if (StringUtils.isNotBlank(geoshapeLocation)) {
									i.putExtra("gs", geoshapeLocation);
								}
								break;
						}

						context.startActivity(i);
					} catch (Exception e) {
						SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
						ToastUtil.showToast(context, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}
	/**
	 * Method helping to add to the list the elements related to children of a repeated group already added to the list
	 *
	 * @param position
	 *            the position of the repeated group already added, from which
	 *            children are added to the formList list
	 * @param item
	 *            the HierarchyElement object corresponding to the repeated
	 *            group
	 *
	 * @return the number of added children
	 */
	private int addChildren(int position, HierarchyElement item) {
		// Children go in directly after their parent at position + i + 1, which keeps each group's
		// rows next to it. The return value counts every inserted row, including those added for
		// EXPANDED children at any depth.
		ArrayList<HierarchyElement> children = item.getChildren();
		// Example: a row at 2 with children a (EXPANDED, children x and y) and b places a at 3, x
		// at 4, y at 5 and b at 6, and returns 4.
		int inserted = children.size();
		for (int i = 0; i < children.size(); i++) {
			HierarchyElement child = children.get(i);
			formList.add(position + i + 1, child);
			if (child.getType() == EXPANDED) {
				// The recursive count moves the base position forward, so later siblings land
				// after the nested rows rather than inside them.
				int added = addChildren(position + i + 1, child);
				position += added;
				inserted += added;
			}
		}
		return inserted;
	}

	/**
	 * On Back the controller is reset to mStartIndex before the normal key handling runs, so the
	 * caller resumes where it opened this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Collect.getInstance().getActivityLogger()
					.logInstanceAction(this,
							"onKeyDown",
							"KEYCODE_BACK.JUMP",
							mStartIndex);
				Collect.getInstance().getFormController().jumpToIndex(mStartIndex);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Built once per dialog id by the managed-dialog framework; mProgressDialog keeps the instance
	 * so the progress callbacks can update its message.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case PREPARING_DIALOG:
				Log.e(TAG, "Creating PREPARING_DIALOG");

				Collect.getInstance()
					.getActivityLogger()
					.logInstanceAction(this, "onCreateDialog.PREPARING_DIALOG",
						"show");
				mProgressDialog = new ProgressDialog(this);
				DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Collect.getInstance()
							.getActivityLogger()
							.logInstanceAction(this,
									"onCreateDialog.PREPARING_DIALOG",
									"cancel");
						dialog.dismiss();
						// The listener is detached before cancelling so a result arriving after
						// cancel no longer reaches this activity; the field is cleared first and
						// the local copy is cancelled.
						goToLoaderTask.setGoToLoaderListener(null);
						GoToLoaderTask t = goToLoaderTask;
						goToLoaderTask = null;
						t.cancel(true);
						Collect.getInstance().getFormController().jumpToIndex(mStartIndex);
						// If no list was loaded before the cancel, the screen would be empty, so
						// the activity finishes.
						if (formList == null || formList.size() == 0) {
							finish();
						}
					}
				};
				mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
				mProgressDialog.setTitle(getString(R.string.go_to_question));
				mProgressDialog.setMessage(getString(R.string.please_wait));
				mProgressDialog.setIndeterminate(true);
				// With cancelling by Back or outside taps disabled, the cancel button is the only
				// way to stop loading early.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(getString(R.string.cancel_loading_form),
					loadingButtonListener);
				dialog = mProgressDialog;
				break;
		}

		return dialog;
	}
}
