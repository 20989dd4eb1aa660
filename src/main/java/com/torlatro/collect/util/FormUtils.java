/*
 * Reads and updates form definitions through the forms and instances content providers, turning
 * rows into FormInfo objects and keeping only the newest version per form id. Several lookups
 * build the same selection, where a null version becomes "jrVersion IS NULL" and otherwise
 * "jrVersion=?", so one form id and version pair picks out its rows. Opening a form first checks
 * for a pending update and may install it, then starts an edit intent on the form URI. Zip
 * packages are moved into the forms folder, unzipped and followed by a background DiskSyncTask
 * reindex. Shared dataset housekeeping gathers, per server, the dataset ids that installed forms
 * and the cases source still use, and deletes every other file in that server's shared dataset
 * folder.
 */
package com.torlatro.collect.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.utils.FormPackagesInstallResult;
import com.torlatro.collect.common.cases.CasesSourceInfo;
import com.torlatro.collect.common.exceptions.FormUpdateInstallException;
import com.torlatro.collect.common.listeners.DiskSyncListener;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.update.UpdateInfo;
import com.torlatro.collect.common.utils.BaseFileUtils;
import com.torlatro.collect.common.utils.BaseFormUtils;
import com.torlatro.collect.common.utils.ZipUtils;
import com.torlatro.collect.debug.DebugUtils;
import com.torlatro.collect.debug.LogEventNotifier;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.commons.datasets.json.CasesManagementOptions;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.commons.json.AttachmentsInfo;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.debug.EventNotifierSilent;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;
import org.opendatakit.aggregate.datamodel.FormElementModel;

/**
 * Final holder of static helpers, inheriting from BaseFormUtils.
 */
public final class FormUtils extends BaseFormUtils {

	/**
	 * Resets the form definition's event notifier to a logging one in debug mode and a silent one
	 * otherwise; returns with no change when the controller or its FormDef is null.
	 */
	public static void restoreDefaultFormDefinitionEventNotifier(FormController formController, Activity activity) {
		if (formController == null) {
			return;
		}

		FormDef fd = formController.getFormDef();
		if (fd == null) {
			return;
		}

		boolean inDebugMode = DebugUtils.isInDebugMode(activity);

		// using log debug event notifier when it's debug mode.
		if (inDebugMode) {
			fd.setEventNotifier(new LogEventNotifier());
		} else {
			fd.setEventNotifier(new EventNotifierSilent());
		}
	}

	/**
	 * Returns true if test forms should be included in the forms list.
	 */
	public static boolean shouldShowTestForms() {
		// Reads the workspace admin setting "show_test_forms" and falls back to false when it is
		// not set.
		return Collect
				.getWorkspaceAdminSettings()
				.getBoolean(
						"show_test_forms",
						false);
	}

	/**
	 * Retrieves a map of the most recent versions of all available forms, regardless of the server.
	 */
	public static Map<String, FormInfo> getLatestVersionsFormInfoMap(ContentResolver resolver) {
		// A null server adds no WHERE clause, so rows from every serverInfo compete for the newest
		// version of each form id.
		return getLatestVersionsFormInfoMap(resolver, null);
	}

	/**
	 * Retrieves a map of the most recent versions of all available forms, based on the server provided.
	 */
	public static Map<String, FormInfo> getLatestVersionsFormInfoMap(ContentResolver resolver, String server) {
		// Keyed by jrFormId, so at most one FormInfo per form id survives the loop below.
		Map<String, FormInfo> forms = new LinkedHashMap<>();

		String[] projection = new String[] {
				"_id",
				"displayName",
				"displaySubtext",
				"description",
				"jrFormId",
				"jrVersion",
				"formFilePath",
				"serverInfo"
		};

		String selection = null;
		String[] selectionArgs = null;
		// With a server, only rows whose serverInfo equals it exactly are returned.
		if (server != null) {
			selectionArgs = new String[] { server };
			selection = "serverInfo=?";
		}

		String sortOrder = "displayName COLLATE NOCASE ASC";

		Cursor cursor = null;
		try {
			cursor = resolver.query(FormsProviderAPI.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

			if (cursor != null && cursor.getCount() > 0) {
				// Puts the cursor before the first row so the first moveToNext lands on row 0.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					FormMeta formMeta = new FormMeta();
					String formId = cursor.getString(cursor.getColumnIndex("jrFormId"));
					// URIKey holds the row's content URI, for example _id 7 gives CONTENT_URI plus
					// "/7"; updateAttachDatasetsInFormsMetadata parses it back to update that row.
					formMeta.put("URIKey",
							Uri.withAppendedPath(FormsProviderAPI.CONTENT_URI, cursor.getString(cursor.getColumnIndex("_id"))).toString());
					formMeta.setId(formId);
					formMeta.setVersion(cursor.getString(cursor.getColumnIndex("jrVersion")));
					formMeta.setTitle(cursor.getString(cursor.getColumnIndex("displayName")));
					formMeta.put("displaySubtext",
							cursor.getString(cursor.getColumnIndex("displaySubtext")));
					formMeta.put("formFilePath", cursor.getString(cursor.getColumnIndex("formFilePath")));
					formMeta.put("serverInfo", cursor.getString(cursor.getColumnIndex("serverInfo")));

					String description = cursor.getString(cursor.getColumnIndex("description"));

					formMeta.put("description", description);

					// The description column is parsed into AttachmentsInfo here, and
					// updateAttachDatasetsInFormsMetadata writes AttachmentsInfo.toJson back into
					// the same column.
					FormInfo formInfo = new FormInfo(formMeta, AttachmentsInfo.constructAttachmentsInfo(description));

					// now if there's already one in our map, replace it if
					// this one is newer
					FormInfo existingForm = forms.get(formId);
					// The first row seen for an id is kept and is replaced only when
					// FormInfo.isVersionNewer(existing, candidate) returns true, so the query's
					// row order decides nothing else.
					if (existingForm == null
							|| FormInfo.isVersionNewer(existingForm, formInfo)) {
						forms.put(formId, formInfo);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// sort the forms by title
		return Utils.sortByValue(forms, new Comparator<FormInfo>() {
			@Override
			public int compare(FormInfo form1, FormInfo form2) {
				// Compares lower-cased titles, so "beta" and "Alpha" come out as Alpha, then beta.
				return form1.getFormMeta().getTitle().toLowerCase()
						.compareTo(form2.getFormMeta().getTitle().toLowerCase());
			}
		});
	}

	/**
	 * Retrieves the FormInfo of the latest available version of the queried
	 * formId
	 */
	public static FormInfo searchForm(String formId, ContentResolver resolver) {
		// Builds the full unfiltered map on every call and returns null when the id is absent.
		return getLatestVersionsFormInfoMap(resolver).get(formId);
	}

	/**
	 * Collects formFilePath from every row, older versions included; the list is empty when the
	 * query returns null or no rows.
	 */
	public static List<String> getFormsFilesPaths(ContentResolver resolver) {
		List<String> res = new ArrayList<>();
		String[] projection = new String[] { "formFilePath" };

		Cursor cursor = null;
		try {
			cursor = resolver.query(FormsProviderAPI.CONTENT_URI, projection, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					res.add(cursor.getString(cursor.getColumnIndex("formFilePath")));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;

	}

	/**
	 * Offers a pending update before opening the form at formUri. Nothing is launched
	 * unless the URI resolves to exactly one row.
	 */
	public static void checkUpdatesAndLaunchNewForm(final Uri formUri, final Activity activity,
													final String caseId, final boolean callerIsDashboard) {

		Cursor cursor = null;

		try {
			cursor = activity.getContentResolver().query(formUri, null, null, null, null);
			// Only a URI that matches exactly one row goes on; zero or several rows end the method
			// with nothing launched and no message.
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				int idx;
				idx = cursor.getColumnIndex("jrFormId");
				final String formId = cursor.getString(idx);

				// A null UpdateInfo means no pending update, and the form at formUri opens
				// straight away.
				final UpdateInfo updateInfo = FormUpdateUtils.getUpdateInfo(formId);

				if (updateInfo != null) {
					AlertDialog alertDialog = (new AlertDialog.Builder(activity)).create();
					alertDialog.setTitle(activity.getString(R.string.install_update_confirm_title));
					alertDialog.setMessage(activity.getString(R.string.install_update_confirm_message));
					// Both buttons share this listener, and the switch tells them apart by the
					// button constant passed in.
					DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE: // install
									// yes
									Collect.getInstance()
											.getActivityLogger()
											.logAction(this, "createInstallDialog",
													"install");

									// Install the form update, then launch the newest version
									try {
										// When this throws FormUpdateInstallException, the catch
										// below shows the message and opens the form already at
										// formUri.
										FormUpdateUtils.doInstallUpdate(updateInfo);
										// The launch waits for the SyncComplete callback instead
										// of running right after doInstallUpdate.
										FormUpdateUtils.afterInstallation(activity, new DiskSyncListener() {
											@Override
											public void SyncComplete(String result) {
												// Looks up the highest installed version of the same
												// form id; on null the user sees a toast and no form
												// is opened.
												final Uri latestVersionUri = FormUpdateUtils.getBiggestVersionUri(formId);
												if(latestVersionUri!=null) {
													ToastUtil.showToast(activity, activity.getString(R.string.install_update_ok), Toast.LENGTH_LONG);
													// Opens the highest installed version, which may
													// differ from formUri.
													FormUtils.doLaunch(latestVersionUri, activity, caseId, callerIsDashboard);
												} else {
													ToastUtil.showToast(activity, activity.getString(R.string.install_update_cannot_launch), Toast.LENGTH_LONG);
												}
											}
										});
									} catch (FormUpdateInstallException e) {
										ToastUtil.showToast(activity, e.getMessage(), Toast.LENGTH_LONG);
										//Install failed, use existing Form from cursor
										FormUtils.doLaunch(formUri, activity, caseId, callerIsDashboard);
									}

									break;

								// Skipping the update logs the choice and opens the form at
								// formUri.
								case DialogInterface.BUTTON_NEGATIVE: // install No
									Collect.getInstance()
											.getActivityLogger()
											.logAction(this, "createInstallDialog",
													"skip");

									//Launch existing form
									FormUtils.doLaunch(formUri, activity, caseId, callerIsDashboard);
							}
						}
					};
					// The dialog is not cancelable, so it closes only through one of its two
					// buttons, and each path through the listener ends in a toast, a launch, or
					// both.
					alertDialog.setCancelable(false);
					// setButton and setButton2 attach the listener as the positive and negative
					// button, matching the BUTTON_POSITIVE and BUTTON_NEGATIVE cases.
					alertDialog.setButton(activity.getString(R.string.install_updates_confirm_ok), dialogYesNoListener);
					alertDialog.setButton2(activity.getString(R.string.install_updates_confirm_skip), dialogYesNoListener);
					alertDialog.show();
				} else {
					FormUtils.doLaunch(formUri, activity, caseId, callerIsDashboard);
				}
			}
		} finally {
			// Closing the cursor here does not affect the dialog, because the listener captured
			// formId as a string and not the cursor.
			if(cursor!=null)
				cursor.close();
		}

	}

	/**
	 * Opens the form with an ACTION_EDIT intent on its URI, adding the "caseid" extra only for a
	 * non-null caseId; a dashboard caller is finished after the start, so it leaves the back
	 * stack.
	 */
	public static void doLaunch(Uri formUri, Activity activity, String caseId, boolean callerIsDashboard) {
		Intent intent = new Intent(Intent.ACTION_EDIT, formUri);
		if (caseId != null) {
			intent.putExtra("caseid", caseId);
		}
		activity.startActivity(intent);
		if (callerIsDashboard) {
			activity.finish();
		}
	}

	/**
	 * Returns, for each of the given form definitions that has incomplete
	 * instances, its FormInfo and the number of incomplete instances.
	 */
	public static Map<FormInfo, Integer> getIncompleteInstancesCount(List<Long> formIds, ContentResolver resolver) {
		// Insertion order follows formIds, and forms with no incomplete instances are left out.
		Map<FormInfo, Integer> incompleteForms = new LinkedHashMap<>();

		for (Long aLong : formIds) {
			Cursor cursor = null;
			Cursor instancesCursor = null;
			try {
				// Queries the single row by its _id; on a new cursor moveToNext moves to the first
				// row, and an id with no row is skipped.
				cursor = resolver.query(Uri.withAppendedPath(FormsProviderAPI.CONTENT_URI, aLong.toString()), null, null, null, null);
				if (cursor != null && cursor.moveToNext()) {

					String formId = cursor.getString(cursor.getColumnIndex("jrFormId"));
					String version = cursor.getString(cursor.getColumnIndex("jrVersion"));
					String title = cursor.getString(cursor.getColumnIndex("displayName"));
					String description = cursor.getString(cursor.getColumnIndex("description"));
					// A null version needs "IS NULL" because "=?" cannot match NULL, and the
					// argument array must hold one value per placeholder: two without a version,
					// three with one.
					String selection =
							(version == null ? "status=? AND jrFormId=? AND "
									+ "jrVersion IS NULL" : "status=? AND "
									+ "jrFormId=? AND " + "jrVersion=?");
					String[] selectionArgs = (version == null ? new String[]{"incomplete", formId}
							: new String[]{"incomplete", formId, version});

					try {
						instancesCursor = resolver.query(InstanceProviderAPI.CONTENT_URI, null,
								selection, selectionArgs, null);
						if (instancesCursor != null) {
							// The row count of the instances query is the number of incomplete
							// instances for this form id and version.
							int incompletes = instancesCursor.getCount();
							if (incompletes > 0) {
								FormInfo formInfo = new FormInfo(formId, version, AttachmentsInfo.constructAttachmentsInfo(description));
								formInfo.getFormMeta().setTitle(title);
								// Stores the form row's _id in the meta so callers can reach the
								// definition row from the map key.
								formInfo.getFormMeta().put("_id", cursor.getString(cursor.getColumnIndex("_id")));
								incompleteForms.put(formInfo, incompletes);
							}
						}
					} finally {
						if (instancesCursor != null) {
							instancesCursor.close();
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		return incompleteForms;
	}

	/**
	 * Returns true only when more than one form row has this id and version, with a null version
	 * matched through IS NULL; zero rows, one row or a null cursor give false.
	 */
	public static boolean duplicateDefinitionsExist(FormInfo current, ContentResolver resolver) {

		String formId = current.getFormMeta().getId();
		String version = current.getFormMeta().getVersion();

		String[] selectionArgs;
		String selection;
		if (version == null) {
			selectionArgs = new String[] {formId};
			selection = "jrFormId=? AND jrVersion IS NULL";
		} else {
			selectionArgs = new String[] {formId, version};
			selection = "jrFormId=? AND jrVersion=?";
		}

		Cursor definitions = null;
		try {
			definitions = resolver.query(FormsProviderAPI.CONTENT_URI, null, selection, selectionArgs, null);
			if (definitions != null && definitions.getCount() > 1) {
				return true;
			}
		} finally {
			if (definitions != null) {
				definitions.close();
			}
		}

		return false;
	}



    /**
     * Each package replaces any same-named file in the forms folder and is unzipped there; a
     * failure is logged, appended to the errors file and counted, and the loop goes on with the
     * next package.
     */
    public static FormPackagesInstallResult installZipPackages(List<File> zipPackages,final Context context) {
		StringBuilder errorMessage = new StringBuilder(); int errorCount = 0;
		for(File aPackage : zipPackages) {
			try {
				File destination = new File(Collect.getFormsPath(), aPackage.getName());
				if(destination.exists()) {
					// Commons IO moveFile fails when the destination already exists, so an older
					// copy is removed first.
					FileUtils.forceDelete(destination); //Delete old file
				}
				FileUtils.moveFile(aPackage, destination);
				ZipUtils.unzip(new File[]{destination}, true, true);
			} catch (Exception e) {
				Log.e("FormUtils", e.getMessage(), e);
				SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
				errorCount++;
				// Messages are separated by newlines, for example "a.zip: msg1" and "b.zip: msg2"
				// on two lines.
				if(errorMessage.length() > 0) errorMessage.append("\n");
				errorMessage.append(aPackage.getName()).append(": ").append(e.getMessage());
			}
		}
		// The reindex runs whenever the list is non-empty, even when every package failed; an
		// empty list returns a result with zero errors and an empty message.
		if(!zipPackages.isEmpty()) {
			//Now, trigger a reindex
			DiskSyncTask task = new DiskSyncTask(context);
			// The task runs in the background, so this method returns before the reindex ends and
			// the sync result appears later as a short toast.
			task.setDiskSyncListener(new DiskSyncListener() {
				@Override
				public void SyncComplete(String result) {
					ToastUtil.showToast(context, result, Toast.LENGTH_SHORT);
				}
			});
			task.execute((Void[]) null);
		}

		return new FormPackagesInstallResult(errorCount, errorMessage.toString());
	}

	/**
	 * Returns null unless exactly one row matches, so both missing and duplicate definitions give
	 * null; the meta is filled with the same keys getLatestVersionsFormInfoMap uses.
	 */
	public static FormInfo getFormInfo(String formId, String version, ContentResolver resolver) {

		String[] selectionArgs;
		String selection;
		if (version == null) {
			selectionArgs = new String[] {formId};
			selection = "jrFormId=? AND jrVersion IS NULL";
		} else {
			selectionArgs = new String[] {formId, version};
			selection = "jrFormId=? AND jrVersion=?";
		}
		Cursor cursor = null;
		try {
			cursor = resolver.query(FormsProviderAPI.CONTENT_URI, null, selection, selectionArgs, null);
			if (cursor == null || cursor.getCount() != 1) {
				return null;
			}

			cursor.moveToFirst();
			FormMeta formMeta = new FormMeta();
			String id = cursor.getString(cursor.getColumnIndex("jrFormId"));
			formMeta.put("URIKey",
					Uri.withAppendedPath(FormsProviderAPI.CONTENT_URI, cursor.getString(cursor.getColumnIndex("_id"))).toString());
			formMeta.setId(id);
			formMeta.setVersion(cursor.getString(cursor.getColumnIndex("jrVersion")));
			formMeta.setTitle(cursor.getString(cursor.getColumnIndex("displayName")));
			formMeta.put("displaySubtext",
					cursor.getString(cursor.getColumnIndex("displaySubtext")));
			formMeta.put("formFilePath", cursor.getString(cursor.getColumnIndex("formFilePath")));
			String description = cursor.getString(cursor.getColumnIndex("description"));
			formMeta.put("description", description);
			formMeta.put("serverInfo", cursor.getString(cursor.getColumnIndex("serverInfo")));

			return new FormInfo(formMeta, AttachmentsInfo.constructAttachmentsInfo(description));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Throws a RuntimeException instead of returning null when the definition cannot be pinned to
	 * one row.
	 */
	public static String getFormPath(String formId, String version, Context context) {
		//Retrieve parent form from DB
		final String formNotPresentTemplate = context.getString(R.string.parent_form_not_present, formId);

		String[] selectionArgs;
		String selection;
		if (version == null) {
			selectionArgs = new String[] {formId};
			selection = "jrFormId=? AND jrVersion IS NULL";
		} else {
			selectionArgs = new String[] {formId, version};
			selection = "jrFormId=? AND jrVersion=?";
		}
		Cursor cursor = null;
		try {
				cursor = context.getContentResolver().query(FormsProviderAPI.CONTENT_URI, null, selection, selectionArgs, null);
			if (cursor==null||cursor.getCount() != 1) {
				// Inside this branch the count is not 1, so a count of at least 1 means several
				// rows; zero rows or a null cursor report the form as missing, adding a version
				// line when a version was given.
				if (cursor!=null&&cursor.getCount() >= 1) {
					throw new RuntimeException(context.getString(R.string.survey_multiple_forms_error));
				} else {
					throw new RuntimeException(
							formNotPresentTemplate +
									((version == null) ? "" :
											"\n"+ context.getString(R.string.version) +" "+version));
				}
			}

			//Found one single form...
			cursor.moveToFirst();

			// The stored formFilePath goes through Utils.resolveAgainstRealPath before it is
			// returned.
			return Utils.resolveAgainstRealPath(cursor.getString(cursor.getColumnIndex("formFilePath")));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Resolution goes from the caller's map, to the database, to a placeholder entry, and the
	 * result is put into formsInfo, so the caller's map changes and later calls find the id
	 * straight away.
	 */
	public static FormInfo getFormInfo(String attachedFormId, Map<String, FormInfo> formsInfo, ContentResolver resolver) {
		FormInfo childInfo = formsInfo.get(attachedFormId);
		if(childInfo == null){
			//The form may have not been downloaded yet, let's try to retrieve it from the db
			childInfo = FormUtils.searchForm(attachedFormId, resolver);
			if(childInfo == null){
				//creates a fake entry as the child definition is not installed
				FormMeta fakeMeta = new FormMeta();
				// The placeholder is titled with the id plus " (not installed)", carries zero
				// counts, the "scto_fake_form" flag set to "1" and null attachments.
				fakeMeta.setId(attachedFormId);
				fakeMeta.setTitle(attachedFormId+" (not installed)");
				fakeMeta.put("scto_saved_count", "0");
				fakeMeta.put("scto_sent_count", "0");
				fakeMeta.put("scto_fake_form", "1");
				childInfo = new FormInfo(fakeMeta,null);
			}
			formsInfo.put(attachedFormId, childInfo);
		}
		return childInfo;
	}

	public static void cleanUpUnusedSharedDatasets() {
		// A lookup list of shared datasets in use by one of the installed forms
		final Map<String, List<String>> sharedDatasetIds = new HashMap<>();
		final ContentResolver resolver = Collect.getInstance().getContentResolver();
		// The unfiltered map and the per-server maps overlap, so a form can be counted twice; that
		// only repeats an id in a list, which does not change the contains checks below.
		final Map<String,FormInfo> forms = getLatestVersionsFormInfoMap(resolver);
		final List<FormInfo> formInfos = new ArrayList<>(forms.values());
		for (String server : getFormsServerInfos(resolver)) {
			formInfos.addAll(getLatestVersionsFormInfoMap(resolver, server).values());
		}
		for (FormInfo formInfo : formInfos) {
			// Each form gets an entry for its server even when it has no datasets, so that
			// server's folder is scanned, and an empty list there marks every file in it as
			// unused.
			String serverName=Utils.getServerNameFromServerInfo(formInfo.getFormMeta().get("serverInfo"));
			List<String> datasetIds = sharedDatasetIds.get(serverName);
			if (datasetIds==null) {
				datasetIds = new ArrayList<String>();
				sharedDatasetIds.put(serverName,datasetIds);
			}
			final AttachmentsInfo attachmentsInfo = formInfo.getAttachmentsInfo();
			if (attachmentsInfo!=null) {
				SortedSet<DatasetInfo> datasets = attachmentsInfo.getDatasets();
				if (datasets != null) {
					for (DatasetInfo datasetInfo : datasets) {
						datasetIds.add(datasetInfo.getId());
					}
				}
			}
		}
		//Also add the cases dataset & enumerator list, since they are shared too.
		CasesSourceInfo casesSourceInfo = Collect.getInstance().getCasesManager().getCasesSourceInfo();
		// The cases dataset and the enumerator dataset are grouped under the server of the cases
		// source, and blank ids are skipped.
		if(casesSourceInfo!=null) {
			String serverName = Utils.getServerNameFromServerInfo(casesSourceInfo.getSourceInfo());
			String casesDatasetId = casesSourceInfo.getCasesDatasetId();
			if (StringUtils.isNotBlank(casesDatasetId)) {
				List<String> datasetIds = sharedDatasetIds.get(serverName);
				if (datasetIds == null) {
					datasetIds = new ArrayList<String>();
					sharedDatasetIds.put(serverName, datasetIds);
				}
				datasetIds.add(casesDatasetId);
			}
			//Also retrieve case mgmt datasets
			final CasesManagementOptions casesManagementOptions = Collect.getInstance().getCasesManager().getCasesManagementOptions();
			if (casesManagementOptions!=null) {
				String enumeratorsDatasetId = casesManagementOptions.getEnumeratorDatasetId();
				if (StringUtils.isNotBlank(enumeratorsDatasetId)) {
					List<String> datasetIds = sharedDatasetIds.get(serverName);
					if (datasetIds == null) {
						datasetIds = new ArrayList<String>();
						sharedDatasetIds.put(serverName, datasetIds);
					}
					datasetIds.add(enumeratorsDatasetId);
				}
			}
		}

		/* For each server, delete the files of its shared datasets folder whose
			dataset id is not in the lookup list, then remove the folder if it is empty.
		 */
		for (Map.Entry<String, List<String>> serverEntry : sharedDatasetIds.entrySet()) {
			String serverName = serverEntry.getKey();
            final List<String> datasetIds = serverEntry.getValue();
			// Servers with no folder on disk are skipped.
			File sharedDatasets = new File(Collect.getServerSharedDatasetPath(serverName));
			if(sharedDatasets.exists()){
				File[] unusedDatasetPieces = sharedDatasets.listFiles(
						(dir, name) -> {
							// An empty or null id list selects every file in the folder.
							if(datasetIds==null||datasetIds.isEmpty()) return true;
							// Reduces a file name to its dataset id by cutting at the first dot,
							// then dropping a trailing "-options": "hh.csv" gives "hh", and
							// "hh-options.json" gives "hh-options", then "hh".
							if (name.contains(".")) {
								name = name.substring(0,name.indexOf("."));
							}
							//this file was an options file
							if (name.endsWith("-options")) name = name.substring(0, name.lastIndexOf("-options"));
							return !datasetIds.contains(name);
						}						
				);
				if (unusedDatasetPieces!=null) {
					for (File file : unusedDatasetPieces) {
						// The id is derived again in the same way so that the dataset's DUOs and
						// metadata rows for this server can be deleted with the file.
						String name = file.getName();
						if (name.contains(".")) {
							name = name.substring(0,name.indexOf("."));
						}
						//this file was an options file
						if (name.endsWith("-options")) name = name.substring(0, name.lastIndexOf("-options"));
						BaseFileUtils.deleteAndReport(file);
						Collect.getInstance().getDatasetManager().deleteDatasetDUOs(name, serverName);
						// The number of deleted metadata rows is used only for the log line.
						int rows = Utils.deleteDatasetMetadata(name, serverName);
						if(rows>0){
							Log.i("FormUtils", "Dataset "+name+" metadata deleted.");
						}
					}
				}
				// After the deletions the folder itself is removed when it is empty; a null
				// listing counts as empty.
				String[] files = sharedDatasets.list();
				if(files==null||files.length==0) {
					BaseFileUtils.deleteAndReport(sharedDatasets);
				}
			}
		}

	}

	/**
	 * Collects the distinct non-null serverInfo values across all form rows.
	 */
	private static Set<String> getFormsServerInfos(ContentResolver resolver) {
		Set<String> servers = new HashSet<>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(FormsProviderAPI.CONTENT_URI, new String[] { "serverInfo" }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String server = cursor.getString(cursor.getColumnIndex("serverInfo"));
				if (server != null) {
					servers.add(server);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return servers;
	}

	/**
	 * Uses the first row whose formFilePath matches exactly and returns null when there is none.
	 */
	public static SortedSet<DatasetInfo> getAttachedDatasets(String formFilePath) {
		Cursor cursor = null;
		try {
			String selection = "formFilePath=?";
			String[] selectionArgs = new String[] {formFilePath};
			cursor = Collect.getInstance().getContentResolver().query(
					FormsProviderAPI.CONTENT_URI, null, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return AttachmentsInfo.constructAttachmentsInfo(cursor.getString(cursor.getColumnIndex("description"))).getDatasets();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Copies the shared datasets linked to this form in the forms folder.
	 * Creates a sharedDatasets in the provided instanceDir, then copies the
	 * shared datasets files in the new sharedDatasets folder
	 */
	public static void copySharedDatasetsInInstanceFolder(SortedSet<DatasetInfo> datasets,File formFolder,File instanceDir) {
		// A null dataset set returns before any folder is made, and if the sharedDatasets folder
		// cannot be created nothing is copied.
		File sharedDatasets = new File(instanceDir,"sharedDatasets");
		String sharedDatasetsPath = sharedDatasets.getAbsolutePath();
		if(datasets == null) {
			Log.i("FormUtils", "No datasets are attached to this form, nothing to copy into " +sharedDatasetsPath );
			return;
		}
		//Create sharedDatasets folder
		if(!org.raltalor.collect.android.utilities.FileUtils.createFolder(sharedDatasetsPath)) return;
		//Copy the shared datasets
		String[] formFiles = formFolder.list();
		if(formFiles!=null) {
			for (String formFile : formFiles) {
				for (DatasetInfo datasetInfo : datasets) {
					String datasetId = datasetInfo.getId();
					// Matches on the id plus a dot, so for id "hh" the file "hh.csv" is copied,
					// while "hh2.csv" and "hh-options.json" are not.
					if (formFile.startsWith(datasetId+".")) {
						File src = new File(formFolder, formFile);
						File dst = new File(sharedDatasets, formFile);
						org.raltalor.collect.android.utilities.FileUtils.copyFile(src, dst);
						Log.i("FormUtils", "Copied " + formFile + " into " + sharedDatasetsPath);
					}
				}
			}
		}
	}

	/**
	 * Returns the names of the REPEAT elements found in the form definition.
	 */
	public static Set<String> getRepeatGroupNames(FormDef fd) {
		return com.torlatro.commons.utils.FormUtils.getFieldNames(fd, FormElementModel.ElementType.REPEAT);
	}

	/**
	 * For the newest form rows of the given server, updates the matching dataset entry and stores
	 * the whole AttachmentsInfo back into the row's description.
	 */
	public static void updateAttachDatasetsInFormsMetadata(final DatasetInfo datasetNewInfo, String server) {
		Map<String, FormInfo> formInfo = getLatestVersionsFormInfoMap(Collect.getInstance().getContentResolver(), server);
		for(FormInfo info : formInfo.values()){
			AttachmentsInfo attachInfo = info.getAttachmentsInfo();
			if (attachInfo != null){
				// Forms that do not attach this dataset id are left as they are.
				DatasetInfo datasetInfo = attachInfo.getDatasetInfo(datasetNewInfo.getId());
				if (datasetInfo != null) {
					//update version, title and timestamp
					datasetInfo.setVersion(datasetNewInfo.getVersion());
					datasetInfo.setTitle(datasetNewInfo.getTitle());
					datasetInfo.setTimestamp(datasetNewInfo.getTimestamp());
					try{
						ContentValues cv = new ContentValues();
						// The description column holds the serialized attachments, so rewriting it
						// saves the new version, title and timestamp.
						cv.put("description", AttachmentsInfo.toJson(attachInfo));
						Uri uri = Uri.parse(info.getFormMeta().get("URIKey"));
						int rows = Collect.getInstance().getContentResolver().update(uri, cv, null, null);
						// A row count other than one is thrown, caught just below, logged and
						// appended to the errors file, and the loop goes on with the next form.
						if(rows!=1){
							throw new RuntimeException("Updated "+rows+" rows with uri: "+uri.toString());
						}
					}catch (Exception e) {
						Log.e("FormUtils", e.getMessage(), e);
						SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
					}
				}
			}
		}
	}
}
