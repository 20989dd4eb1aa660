package org.raltalor.collect.android.utilities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torlatro.collect.common.exceptions.EncryptionException;
import com.torlatro.collect.common.exceptions.EncryptionInformationException;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.utils.BaseEncryptionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Encryption of finalized instances of the forms whose submission element gives a public key
 * (the forms table's base64RsaPublicKey).
 */
public class EncryptionUtils extends BaseEncryptionUtils {

    private static final String TAG = "EncryptionUtils";

    /**
     * What encrypting the instance takes, or null when its form gives no public key. The uri is
     * the instance's row or its blank form's row.
     */
    public static EncryptedFormInformation getEncryptedFormInformation(Uri uri, FormController.InstanceMetadata instanceMetadata)
            throws EncryptionInformationException {
        ContentResolver resolver = Collect.getInstance().getContentResolver();
        Cursor form;
        if (InstanceProviderAPI.CONTENT_ITEM_TYPE.equals(resolver.getType(uri))) {
            String formId;
            String formVersion;
            try (Cursor instance = resolver.query(uri, null, null, null, null)) {
                if (instance == null || !instance.moveToFirst()) {
                    throw new EncryptionInformationException("The saved instance " + uri + " is missing.");
                }
                formId = instance.getString(instance.getColumnIndex("jrFormId"));
                formVersion = instance.getString(instance.getColumnIndex("jrVersion"));
            }
            form = formVersion == null
                    ? resolver.query(FormsProviderAPI.CONTENT_URI, null, "jrFormId=? AND jrVersion IS NULL", new String[]{formId}, null)
                    : resolver.query(FormsProviderAPI.CONTENT_URI, null, "jrFormId=? AND jrVersion=?", new String[]{formId, formVersion}, null);
        } else {
            form = resolver.query(uri, null, null, null, null);
        }
        String base64RsaPublicKey;
        try {
            if (form == null || !form.moveToFirst()) {
                throw new EncryptionInformationException("The blank form of the instance is missing.");
            }
            base64RsaPublicKey = form.getString(form.getColumnIndex("base64RsaPublicKey"));
        } finally {
            if (form != null) {
                form.close();
            }
        }
        if (StringUtils.isBlank(base64RsaPublicKey)) {
            return null;
        }
        if (instanceMetadata.instanceId == null) {
            throw new EncryptionInformationException("The form gives a public key but no instanceID, which encryption needs.");
        }
        return new EncryptedFormInformation(instanceMetadata.instanceId, publicKey(base64RsaPublicKey));
    }

    /**
     * Encrypts the submission XML (then deleted) and the media files into the submission XML's
     * folder, and writes there the manifest under manifestName, the file the instance is sent as.
     * Files the instance names but that are missing are left out.
     */
    public static void generateEncryptedSubmission(File submissionXml, List<File> media, List<String> missingFiles,
                                                   String manifestName, EncryptedFormInformation formInfo, FormDef formDef)
            throws EncryptionException {
        File folder = submissionXml.getParentFile();
        if (!missingFiles.isEmpty()) {
            Log.w(TAG, "Files missing from the encrypted submission: " + missingFiles);
        }
        List<File> encryptedMedia = new ArrayList<>();
        for (File file : media) {
            encryptedMedia.add(encryptFile(file, folder, formInfo));
        }
        File encryptedXml = encryptFile(submissionXml, folder, formInfo);
        if (!submissionXml.delete()) {
            throw new EncryptionException("Cannot delete the unencrypted " + submissionXml.getName());
        }
        TreeElement root = formDef.getMainInstance().getRoot();
        writeManifest(new File(folder, manifestName), root.getAttributeValue(null, "id"), root.getAttributeValue(null, "version"),
                encryptedMedia, encryptedXml, formInfo);
    }
}
