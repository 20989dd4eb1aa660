/*
 * Finds save-point files in the cache folder that have no newer instance, lets the user pick one
 * in a dialog, and turns the pick into a registered, incomplete, editable instance.
 * getOrphanSavePoints parses each file's root element for the form id, version and
 * meta/instanceName, resolves the form through searchForForm against the forms provider, and keeps
 * the file only when the matching instance file is missing or older. convertToSavedInstance copies
 * the chosen file into a new instance folder and inserts a row into the instances provider.
 * tryToRestoreSurveys then deletes the save point and opens the new instance for editing.
 */
package com.torlatro.collect.util;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.utils.BaseRecoveryUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.kxml2.kdom.Element;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.FileUtils;
import org.xmlpull.v1.XmlPullParserException;

public final class RecoveryUtils extends BaseRecoveryUtils {

	private final static String TAG = "RecoveryUtils";

	/**
	 * Shows the orphan save points so that the user can convert one of them into a valid form instance.
	 */
	public static boolean tryToRestoreSurveys(final Context context) {

		// Nothing reassigns this, so the method returns true on every path, including when no save
		// point is found.
		boolean success = true;

		List<OrphanSavePoint> orphanSavePoints = getOrphanSavePoints();

		// With nothing found, only a short toast appears and no dialog is built.
		if (orphanSavePoints.size() == 0) {
			ToastUtil.showToast(context, R.string.no_orphan_savepoints, Toast.LENGTH_SHORT);
		} else {

			// The dialog is created before the buttons so each click listener can capture it and
			// dismiss it.
			final AlertDialog dialog = new AlertDialog.Builder(context).create();

			View orphanSavePointsView = LayoutInflater.from(context).inflate(R.layout.orphan_savepoints_selector, null);
			LinearLayout orphanContainer = (LinearLayout) orphanSavePointsView.findViewById(R.id.orphanContainer);

			for(final OrphanSavePoint orphanSavePoint : orphanSavePoints) {

				final LinearLayout orphansAndButton = new LinearLayout(context);
				orphansAndButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

				Button orphanBtn = new Button(context);
				orphanBtn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

				String orphanTitle = orphanSavePoint.getInstanceName();
				// The form's display name stands in when the save point has no text under
				// meta/instanceName.
				if(orphanTitle == null) orphanTitle = orphanSavePoint.getFormInfo().getFormName();
				orphanTitle = "Instance name: " + orphanTitle;
				// Quoted parts are literals, and the leading newline puts the save time on its own
				// line: weekday, month, day, year and 24-hour time in the device locale.
				SimpleDateFormat format = new SimpleDateFormat("\n'Saved at' EEE, MMM dd, yyyy 'at' HH:mm:ss", Locale.getDefault());
				orphanTitle += format.format(orphanSavePoint.getSavePointFile().lastModified());
				orphanTitle += "\nForm id:" + orphanSavePoint.getFormInfo().getFormId();
				String formVersion = orphanSavePoint.getFormInfo().getFormVersion();
				// A form version line is added only when the version is non-null and not blank.
				if(formVersion != null && formVersion.trim().length() > 0)
					orphanTitle += "\nForm version:" + formVersion;
				orphanBtn.setText(orphanTitle);

				orphanBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				orphanBtn.setId(orphanSavePoint.hashCode());
				orphanBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Disabling the button blocks a second tap from converting the same save
						// point twice while this one runs.
						v.setEnabled(false);

						try {
							Uri newInstance = convertToSavedInstance(orphanSavePoint);
							dialog.dismiss();
							ToastUtil.showToast(context, context.getString(R.string.restore_data_okay), Toast.LENGTH_LONG);

							// Once an orphan save point is converted into a valid survey instance, it's safe to
							// delete it.
							boolean deleted = orphanSavePoint.getSavePointFile().delete();
							// If the immediate delete fails, removal is deferred until the VM
							// exits.
							if(!deleted) orphanSavePoint.getSavePointFile().deleteOnExit();

							// Opens the converted instance right away.
							context.startActivity(new Intent(Intent.ACTION_EDIT, newInstance));
						} catch (Exception ex) {
							// Any failure in folder creation, copying or the provider insert lands
							// here. The message is logged and toasted, and the finally block still
							// dismisses the dialog, so a retry means opening it again.
							Log.e(TAG, ex.getMessage(), ex);
							ToastUtil.showToast(context, ex.getMessage(), Toast.LENGTH_LONG);
						} finally {
							dialog.dismiss();
						}

					}

				});

				orphansAndButton.addView(orphanBtn);

				orphanContainer.addView(orphansAndButton);

			}

			dialog.setTitle(context.getString(R.string.orphan_into));
			dialog.setView(orphanSavePointsView);
			// The positive button carries the cancel label and only closes the dialog.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}

					});
			dialog.show();

		}

		return success;

	}

	/**
	 * @return The list of orphan save points.
	 */
	public static List<OrphanSavePoint> getOrphanSavePoints() {

		List<OrphanSavePoint> orphanSavePoints = new ArrayList<OrphanSavePoint>();

		SavePointFileFilter filter = new SavePointFileFilter();
		// listFiles returns null when the cache path is not a readable directory, which the null
		// check below turns into an empty result.
		File[] files = new File(Collect.getCachePath()).listFiles(filter);
		List<File> savePoints = new ArrayList<File>();

		if(files != null) savePoints.addAll(Arrays.asList(files));

		for(File savePoint : savePoints) {

			// Empty files are skipped before any parsing is attempted.
			if(savePoint.length() == 0) {
				continue;
			}

			try {

				Element rootElement = null;
				try {
					// A RuntimeException from parsing skips just this file. Checked parser and I/O
					// errors are caught by the outer try, logged, and also skip the file.
					rootElement = getXMLDocument(savePoint).getRootElement();
				} catch (RuntimeException ex) {
					ex.printStackTrace();
					continue;
				}

				String instanceName = null;
				String formId = rootElement.getAttributeValue(null, "id");
				// A missing version attribute yields null, which searchForForm matches against
				// rows whose jrVersion IS NULL.
				String formVersion = rootElement.getAttributeValue(null, "version");
				// Only the first meta child is read, and only the first instanceName inside it;
				// its first child is taken as the name.
				int metaIndex = rootElement.indexOf(null, "meta", 0);

				if(metaIndex != -1) {

					Element meta = (Element) rootElement.getChild(metaIndex);
					int instanceNameIndex = meta.indexOf(null, "instanceName", 0);

					if(instanceNameIndex != -1) {

						Element instanceNameElement = (Element) meta.getChild(instanceNameIndex);
						if(instanceNameElement.getChildCount() > 0) instanceName = instanceNameElement.getText(0);

					}

				}

				// Save points whose form is not in the forms provider are dropped and never
				// listed.
				FormInfo form = searchForForm(formId, formVersion);

				if(form != null) {

					// Save points are always overwritten, which means only the ones that
					// do not have valid instances may be considered orphans.
					File instanceFolder = new File(Collect.getInstancesPath(), savePoint.getName()
							.substring(0, savePoint.getName().toLowerCase().lastIndexOf(".xml.save")));

					if(instanceFolder.exists() && instanceFolder.isDirectory()) {
						File instance = new File(instanceFolder, instanceFolder.getName() + ".xml");

						// The save point is an orphan if there is no instance file
						// or the save point is newer than it.
						if(!instance.exists() || instance.lastModified() < savePoint.lastModified()) {
							orphanSavePoints.add(new OrphanSavePoint(savePoint, form, instanceName));
						}
					} else { // There is not a valid instance, so it is an orphan save point.
						orphanSavePoints.add(new OrphanSavePoint(savePoint, form, instanceName));
					}

				}

			} catch (XmlPullParserException ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} catch(IOException ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}

		}

		return orphanSavePoints;

	}

	/**
	 * @return The form info.
	 */
	private static FormInfo searchForForm(final String formId, final String formVersion) {

		Cursor c = null;

		try {

			// A null version switches to an IS NULL test with a single argument, because a bound
			// null cannot match with "=".
			String selection = formVersion != null
					? "jrFormId=? AND jrVersion=?" : "jrFormId=? AND jrVersion IS NULL";
			String[] selectionArgs = formVersion != null
					? new String[] { formId, formVersion } : new String[] { formId };

			c = Collect.getInstance().getContentResolver().query(
					FormsProviderAPI.CONTENT_URI, null, selection, selectionArgs, null);

			// Only the first matching row is read.
			if (c != null && c.getCount() > 0) { // Should be only one form with
				// this formId and formVersion
				c.moveToFirst();
				String fPath = c.getString(c.getColumnIndex("formFilePath"));
				String formName = c.getString(c.getColumnIndex("displayName"));
				String submissionUri = c.getString(c.getColumnIndex("submissionUri"));
				// The version in the result is the one passed in, not a value read from the row.
				return new FormInfo(formName, fPath, formId, formVersion, submissionUri);
			}

			return null;

		} finally{
			// The cursor is closed on every exit, including the early return above.
			if (c != null) c.close();
		}

	}

	/**
	 * @return URI of the converted Instance.
	 */
	public static Uri convertToSavedInstance(final OrphanSavePoint orphanSavePoint) throws Exception {

		File savePoint = orphanSavePoint.getSavePointFile();
		FormInfo form = orphanSavePoint.getFormInfo();
		String formPathWithoutExtesion = form.getFormPath();
		// This takes the form file's base name: "/forms/household.xml" becomes "household".
		formPathWithoutExtesion = formPathWithoutExtesion.substring(formPathWithoutExtesion
				.lastIndexOf('/') + 1, formPathWithoutExtesion.lastIndexOf('.'));
		// The instance id is what sits between the base name plus one separator character and the
		// trailing ".xml.save". For example, "household_abc.xml.save" with base "household" gives
		// "abc". The save point's name must therefore start with the form's base name.
		String instanceId = savePoint.getName().substring(formPathWithoutExtesion.length() + 1,
				savePoint.getName().length() - 9); // 9 is ".xml.save" length
		// This rebuilds the "household_abc" folder name that getOrphanSavePoints checked under the
		// instances path.
		String instancesFolder = Collect.getInstancesPath() + File.separator
				+ formPathWithoutExtesion + "_" + instanceId;

		if(!FileUtils.createFolder(instancesFolder)) {
			throw new Exception("Could not create folder " + instancesFolder);
		}

		String instanceFilePath = instancesFolder + File.separator + formPathWithoutExtesion
				+ "_" + instanceId + ".xml";
		File instanceXml = new File(instanceFilePath);

		// The save point stays in place as the copy source; deleting it is left to the caller. A
		// non-null return is treated as an error message.
		String error = FileUtils.copyFile(savePoint, instanceXml);

		if(error != null || !instanceXml.exists()) {
			throw new Exception(error == null ? "Cannot create file "
					+ instanceXml.getAbsolutePath() : error);
		}

		ContentValues values = new ContentValues();
		// The instance is registered as incomplete and editable when complete, and its file path
		// matches the copied file.
		values.put("status", "incomplete");
		values.put("canEditWhenComplete", Boolean.toString(true));
		values.put("instanceFilePath", instanceFilePath);
		values.put("submissionUri", form.getSubmissionUrl());

		String instanceName = orphanSavePoint.getInstanceName();

		if(instanceName != null) {
			values.put("displayName", instanceName);
		} else {
			values.put("displayName", form.getFormName());
		}

		values.put("jrFormId", form.getFormId());
		values.put("jrVersion", form.getFormVersion());

		// The returned URI is what tryToRestoreSurveys opens with ACTION_EDIT.
		Uri instance = Collect.getInstance().getContentResolver()
				.insert(InstanceProviderAPI.CONTENT_URI, values);
		Log.w(TAG, "Created new instance " + instance.toString()
				+ " out of orphan save-point: " + savePoint);

		return instance;

	}

}
