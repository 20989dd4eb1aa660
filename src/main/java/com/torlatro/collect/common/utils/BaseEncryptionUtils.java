package com.torlatro.collect.common.utils;

import com.torlatro.collect.common.exceptions.EncryptionException;
import com.torlatro.collect.common.exceptions.EncryptionInformationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.kxml2.io.KXmlSerializer;

/**
 * Encrypted submissions of forms that give a public key: each file of the submission is
 * encrypted with a new 256-bit AES key (CFB mode, a new IV per file), and that key with the form's
 * RSA public key. A manifest names the encrypted files and holds the encrypted key and a signature
 * of the whole, which only the holder of the private key can check.
 */
public class BaseEncryptionUtils {

    public static final String ENCRYPTED_SUBMISSION_XMLNS = "http://www.torlatro.com/xforms/encrypted";
    private static final String META_XMLNS = "http://openrosa.org/xforms";
    private static final String RSA_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String AES_CIPHER = "AES/CFB/PKCS5Padding";

    /** What encrypting one instance takes: its id, the form's public key and the instance's AES key. */
    public static class EncryptedFormInformation {
        public final String instanceId;
        public final String base64EncryptedKey;
        private final PublicKey publicKey;
        private final byte[] key = new byte[32];
        private final byte[] ivSeed;
        private int ivCounter;

        public EncryptedFormInformation(String instanceId, PublicKey publicKey) throws EncryptionInformationException {
            this.instanceId = instanceId;
            this.publicKey = publicKey;
            new SecureRandom().nextBytes(key);
            base64EncryptedKey = Base64.encodeBase64String(rsaEncrypt(key));
            ivSeed = DigestUtils.md5(concat(instanceId.getBytes(StandardCharsets.UTF_8), key));
        }

        /** The cipher for the next file: each file's IV is the previous one with one more byte stepped. */
        Cipher nextCipher() throws GeneralSecurityException {
            ivSeed[ivCounter % ivSeed.length]++;
            ivCounter++;
            Cipher cipher = Cipher.getInstance(AES_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivSeed.clone()));
            return cipher;
        }

        byte[] rsaEncrypt(byte[] data) throws EncryptionInformationException {
            try {
                Cipher cipher = Cipher.getInstance(RSA_CIPHER);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new EncryptionInformationException("Cannot encrypt with the form's public key: " + e.getMessage());
            }
        }
    }

    /** The RSA public key from its base64 X.509 form, as a form's submission element gives it. */
    public static PublicKey publicKey(String base64RsaPublicKey) throws EncryptionInformationException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(base64RsaPublicKey)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionInformationException("The form's public key is not valid: " + e.getMessage());
        }
    }

    /** Writes the file encrypted as "name.enc" in the folder, and gives that file. */
    protected static File encryptFile(File file, File folder, EncryptedFormInformation info) throws EncryptionException {
        File encrypted = new File(folder, file.getName() + ".enc");
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new CipherOutputStream(new FileOutputStream(encrypted), info.nextCipher())) {
            IOUtils.copy(in, out);
        } catch (IOException | GeneralSecurityException e) {
            throw new EncryptionException("Cannot encrypt " + file.getName() + ": " + e.getMessage(), e);
        }
        return encrypted;
    }

    /**
     * Writes the manifest of an encrypted submission: the form, the encrypted key, the instance id,
     * the encrypted media and XML files, and the signature (the form id, version, key, instance id
     * and each file with its MD5 hash, hashed and encrypted with the public key).
     */
    protected static void writeManifest(File manifest, String formId, String formVersion, List<File> media, File encryptedXml,
                                        EncryptedFormInformation info) throws EncryptionException {
        StringBuilder signed = new StringBuilder(formId).append('\n');
        if (formVersion != null) {
            signed.append(formVersion).append('\n');
        }
        signed.append(info.base64EncryptedKey).append('\n').append(info.instanceId).append('\n');
        try (OutputStream out = new FileOutputStream(manifest)) {
            KXmlSerializer xml = new KXmlSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.setPrefix("", ENCRYPTED_SUBMISSION_XMLNS);
            xml.setPrefix("orx", META_XMLNS);
            xml.startTag(ENCRYPTED_SUBMISSION_XMLNS, "data");
            xml.attribute(null, "id", formId);
            if (formVersion != null) {
                xml.attribute(null, "version", formVersion);
            }
            xml.attribute(null, "encrypted", "yes");
            element(xml, ENCRYPTED_SUBMISSION_XMLNS, "base64EncryptedKey", info.base64EncryptedKey);
            xml.startTag(META_XMLNS, "meta");
            element(xml, META_XMLNS, "instanceID", info.instanceId);
            xml.endTag(META_XMLNS, "meta");
            for (File file : media) {
                xml.startTag(ENCRYPTED_SUBMISSION_XMLNS, "media");
                element(xml, ENCRYPTED_SUBMISSION_XMLNS, "file", file.getName());
                xml.endTag(ENCRYPTED_SUBMISSION_XMLNS, "media");
                signed.append(file.getName()).append("::").append(BaseFileUtils.getMd5Hash(file)).append('\n');
            }
            element(xml, ENCRYPTED_SUBMISSION_XMLNS, "encryptedXmlFile", encryptedXml.getName());
            signed.append(encryptedXml.getName()).append("::").append(BaseFileUtils.getMd5Hash(encryptedXml)).append('\n');
            byte[] digest = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
            element(xml, ENCRYPTED_SUBMISSION_XMLNS, "base64EncryptedElementSignature",
                    Base64.encodeBase64String(info.rsaEncrypt(digest)));
            xml.endTag(ENCRYPTED_SUBMISSION_XMLNS, "data");
            xml.endDocument();
        } catch (IOException | GeneralSecurityException | EncryptionInformationException e) {
            throw new EncryptionException("Cannot write the encrypted submission's manifest: " + e.getMessage(), e);
        }
    }

    private static void element(KXmlSerializer xml, String namespace, String name, String text) throws IOException {
        xml.startTag(namespace, name).text(text).endTag(namespace, name);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
