package org.raltalor.collect.android.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.listeners.FormListDownloaderListener;
import com.torlatro.collect.common.logic.FormDetails;
import com.torlatro.collect.common.logic.FormsAndGroupsDetails;
import com.torlatro.collect.common.utils.DocumentFetchResult;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.json.AttachmentsInfo;

import java.util.Arrays;
import java.util.List;

import org.kxml2.kdom.Element;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Fetches the server's OpenRosa form list (the formlist_url of the general settings under the
 * server's address). The result maps each form id to its FormDetails or, on failure, holds one of
 * the reserved keys DL_AUTH_REQUIRED (a 401, with the server's message if it sends one),
 * DL_APP_UPDATE_REQUIRED (a 424: the server wants a newer app) or DL_ERROR_MSG. Given form ids
 * limit the list to those. A form's datasetsInfo and publishingLinks hold, as JSON, the server
 * datasets it uses ({"datasets":[...]}, with the enumeratorsDatasetId of its enumerator field) and
 * the links that publish its submissions into datasets.
 */
public class DownloadFormListTask extends AsyncTask<String, String, FormsAndGroupsDetails> {

    public static final String DL_ERROR_MSG = "dlerrormessage";
    public static final String DL_AUTH_REQUIRED = "dlauthrequired";
    public static final String DL_APP_UPDATE_REQUIRED = "dlappupdaterequired";

    private FormListDownloaderListener downloaderListener;

    /**
     * The list carries no media files, so there is nothing to check whatever alwaysCheckMediaFiles
     * says.
     */
    public DownloadFormListTask(boolean alwaysCheckMediaFiles) {
    }

    public void setDownloaderListener(FormListDownloaderListener downloaderListener) {
        this.downloaderListener = downloaderListener;
    }

    @Override
    protected FormsAndGroupsDetails doInBackground(String... formIds) {
        FormsAndGroupsDetails result = new FormsAndGroupsDetails();
        Collect collect = Collect.getInstance();
        SharedPreferences settings = Collect.getWorkspaceGeneralSettings();
        String formListUrl = Utils.createClientUrl(settings, collect)
                + settings.getString("formlist_url", collect.getString(R.string.default_odk_formlist));
        try {
            DocumentFetchResult fetched = WebUtils.getXmlDocument(formListUrl, collect.getHttpContext(), WebUtils.createHttpClient());
            if (fetched.responseCode == 401) {
                result.formsDetails.put(DL_AUTH_REQUIRED, new FormDetails(fetched.errorMessage));
                return result;
            }
            if (fetched.responseCode == 424) {
                result.formsDetails.put(DL_APP_UPDATE_REQUIRED, new FormDetails(fetched.errorMessage));
                return result;
            }
            if (fetched.errorMessage != null) {
                result.formsDetails.put(DL_ERROR_MSG, new FormDetails(fetched.errorMessage));
                return result;
            }
            List<String> wanted = formIds == null || formIds.length == 0 ? null : Arrays.asList(formIds);
            Element xforms = fetched.doc.getRootElement();
            for (int i = 0; i < xforms.getChildCount(); i++) {
                if (xforms.getType(i) != Element.ELEMENT || !"xform".equals(xforms.getElement(i).getName())) {
                    continue;
                }
                Element xform = xforms.getElement(i);
                String formId = childText(xform, "formID");
                if (formId == null || (wanted != null && !wanted.contains(formId))) {
                    continue;
                }
                String datasetsInfo = childText(xform, "datasetsInfo");
                result.formsDetails.put(formId, new FormDetails(childText(xform, "name"), childText(xform, "downloadUrl"),
                        childText(xform, "manifestUrl"), formId, childText(xform, "version"), datasetsInfo, null,
                        childText(xform, "publishingLinks"), AttachmentsInfo.extractEnumeratorsDatasetId(datasetsInfo), null, null, null));
            }
        } catch (Exception e) {
            result.formsDetails.clear();
            result.formsDetails.put(DL_ERROR_MSG, new FormDetails(e.getMessage()));
        }
        return result;
    }

    static String childText(Element parent, String name) {
        int index = parent.indexOf(parent.getNamespace(), name, 0);
        if (index < 0 || parent.getElement(index).getChildCount() == 0) {
            return null;
        }
        return parent.getElement(index).getText(0).trim();
    }

    @Override
    protected void onPostExecute(FormsAndGroupsDetails result) {
        if (downloaderListener != null) {
            downloaderListener.formListDownloadingComplete(result);
        }
    }
}
