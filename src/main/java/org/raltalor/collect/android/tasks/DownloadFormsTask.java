package org.raltalor.collect.android.tasks;

import android.os.AsyncTask;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.logic.FormDetails;
import com.torlatro.collect.common.tasks.BaseDownloadFormsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Downloads the given forms' definitions. Installed forms go to the forms folder and the forms
 * database; otherwise they are kept in the form updates folder. The outcome maps each form to
 * getSuccessMessage() or to its error.
 */
public class DownloadFormsTask extends AsyncTask<FormDetails, String, HashMap<FormDetails, String>> {

    private final BaseDownloadFormsTask base;

    public DownloadFormsTask(boolean installForms, boolean installMediaFiles) {
        this(installForms, installMediaFiles, false);
    }

    public DownloadFormsTask(boolean installForms, boolean installMediaFiles, boolean updatesOnly) {
        base = new BaseDownloadFormsTask(installForms, installMediaFiles, updatesOnly);
    }

    public BaseDownloadFormsTask getBase() {
        return base;
    }

    public static String getSuccessMessage() {
        return Collect.getInstance().getString(R.string.success);
    }

    @Override
    protected HashMap<FormDetails, String> doInBackground(FormDetails... forms) {
        HashMap<FormDetails, String> result = new HashMap<>();
        int count = 0;
        for (FormDetails form : forms) {
            if (isCancelled()) {
                break;
            }
            publishProgress(form.formName, String.valueOf(++count), String.valueOf(forms.length));
            try {
                download(form);
                result.put(form, getSuccessMessage());
            } catch (Exception e) {
                result.put(form, e.getMessage());
            }
        }
        return result;
    }

    private void download(FormDetails form) throws Exception {
        File folder = new File(base.isInstallForms() ? Collect.getFormsPath() : Collect.getFormUpdatesPath());
        File formFile = new File(folder, form.formID.replaceAll("[^A-Za-z0-9_-]", "_") + ".xml");
        try (CloseableHttpResponse response = WebUtils.createHttpClient().execute(
                WebUtils.createOpenRosaHttpGet(URI.create(form.downloadUrl)), Collect.getInstance().getHttpContext());
             OutputStream out = new FileOutputStream(formFile)) {
            if (response.getCode() != 200) {
                WebUtils.discardEntityBytes(response);
                throw new Exception(response.getReasonPhrase() + " (" + response.getCode() + ")");
            }
            response.getEntity().writeTo(out);
        }
        if (base.isInstallForms()) {
            Collect.getInstance().getContentResolver().delete(FormsProviderAPI.CONTENT_URI,
                    FormsProviderAPI.FormsColumns.FORM_FILE_PATH + "=?", new String[]{formFile.getAbsolutePath()});
            Collect.getInstance().getContentResolver().insert(FormsProviderAPI.CONTENT_URI,
                    DiskSyncTask.formValues(formFile, form.formName, form.formID, form.formVersion));
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (base.getDownloaderListener() != null) {
            base.getDownloaderListener().progressUpdate(values[0], Integer.parseInt(values[1]), Integer.parseInt(values[2]));
        }
    }

    @Override
    protected void onPostExecute(HashMap<FormDetails, String> result) {
        if (base.getDownloaderListener() != null) {
            base.getDownloaderListener().formsDownloadingComplete(result);
        }
    }
}
