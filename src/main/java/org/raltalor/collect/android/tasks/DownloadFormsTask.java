package org.raltalor.collect.android.tasks;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.logic.FormDetails;
import com.torlatro.collect.common.tasks.BaseDownloadFormsTask;
import com.torlatro.collect.common.utils.BaseFileUtils;
import com.torlatro.collect.common.utils.DocumentFetchResult;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.json.AttachmentsInfo;
import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.kxml2.kdom.Element;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Downloads the given forms' definitions, and the media files their manifests list into each
 * form's media folder. Installed forms go to the forms folder and the forms database, with the
 * server they came from and the datasets they use (their attachments, in the description);
 * otherwise they are kept in the form updates folder. The outcome maps each
 * form to getSuccessMessage() or to its error.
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
        String name = form.formID;
        if (!base.isInstallForms() && form.formVersion != null) {
            // FormUpdateUtils.doInstallUpdate installs an update under its file name, beside the
            // form's other versions: the name carries the version so that none is overwritten.
            name += "_" + form.formVersion;
        }
        File formFile = new File(folder, name.replaceAll("[^A-Za-z0-9_-]", "_") + ".xml");
        try (CloseableHttpResponse response = WebUtils.createHttpClient().execute(
                WebUtils.createOpenRosaHttpGet(URI.create(form.downloadUrl)), Collect.getInstance().getHttpContext())) {
            if (response.getCode() != 200) {
                WebUtils.discardEntityBytes(response);
                throw new Exception(response.getReasonPhrase() + " (" + response.getCode() + ")");
            }
            try (OutputStream out = new FileOutputStream(formFile)) {
                response.getEntity().writeTo(out);
            }
        }
        if (form.manifestUrl != null) {
            downloadMediaFiles(form.manifestUrl, new File(FileUtils.constructMediaPath(formFile.getAbsolutePath())));
        }
        if (base.isInstallForms()) {
            Collect.getInstance().getContentResolver().delete(FormsProviderAPI.CONTENT_URI,
                    FormsProviderAPI.FormsColumns.FORM_FILE_PATH + "=?", new String[]{formFile.getAbsolutePath()});
            ContentValues values = DiskSyncTask.formValues(formFile, form.formName, form.formID, form.formVersion);
            values.put("serverInfo", Utils.getConfiguredSourceInfo());
            // as DiskSyncTask records them: where its submissions go, and the key that encrypts them
            FormMeta meta = BaseFileUtils.parseXML(formFile);
            values.put("submissionUri", meta.getSubmissionUri());
            values.put("base64RsaPublicKey", meta.getBase64RsaPubliKey());
            values.put("downloadDate", System.currentTimeMillis());
            values.put(FormsProviderAPI.FormsColumns.DESCRIPTION, AttachmentsInfo.toJson(AttachmentsInfo.constructAttachmentsInfo(
                    form.datasetsInfoJson, form.filesInfoJson, form.enumeratorsDatasetId, form.publishingLinksJson)));
            Collect.getInstance().getContentResolver().insert(FormsProviderAPI.CONTENT_URI, values);
        }
    }

    /**
     * Fetches the OpenRosa manifest and each media file it lists (filename, downloadUrl).
     */
    private void downloadMediaFiles(String manifestUrl, File mediaFolder) throws Exception {
        DocumentFetchResult manifest = WebUtils.getXmlDocument(manifestUrl, Collect.getInstance().getHttpContext(), WebUtils.createHttpClient());
        if (manifest.doc == null) {
            throw new Exception(manifest.errorMessage != null ? manifest.errorMessage
                    : "Error accessing " + manifestUrl + " (" + manifest.responseCode + ")");
        }
        FileUtils.checkMediaPath(mediaFolder);
        Element root = manifest.doc.getRootElement();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getType(i) == Element.ELEMENT && "mediaFile".equals(root.getElement(i).getName())) {
                Element mediaFile = root.getElement(i);
                String fileName = DownloadFormListTask.childText(mediaFile, "filename");
                File target = new File(mediaFolder, fileName);
                if (!target.getCanonicalPath().startsWith(mediaFolder.getCanonicalPath() + File.separator)) {
                    throw new Exception("Invalid media file name: " + fileName);
                }
                FileUtils.downloadFile(target,
                        DownloadFormListTask.childText(mediaFile, "downloadUrl"));
            }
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
