package org.raltalor.collect.android.utilities;

import android.net.Uri;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.android.workspace.WorkspaceRestrictions;
import com.torlatro.collect.common.utils.DocumentFetchResult;
import com.torlatro.collect.common.utils.RequestTrustInterceptor;
import com.torlatro.collect.datasets.DatasetsSyncHelper;
import com.torlatro.commons.SharedConstants;

import java.io.InputStreamReader;
import java.net.URI;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.auth.BasicScheme;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.raltalor.collect.android.application.Collect;
import org.xmlpull.v1.XmlPullParser;

/**
 * HTTP helpers: one pooled client for the app, whose requests carry the trust headers
 * (RequestTrustInterceptor), OpenRosa requests, credentials kept in the application's credentials
 * provider, and the workspace restrictions a server sends as headers.
 */
public class WebUtils {

    private static final String OPEN_ROSA_VERSION_HEADER = "X-OpenRosa-Version";
    private static final String OPEN_ROSA_VERSION = "1.0";

    /**
     * A 417 (expectation failed) answer means the server requires a dedicated workspace; callers
     * report it as 4171.
     */
    private static final int DEDICATED_WORKSPACE_REQUIRED = 417;

    private static PoolingHttpClientConnectionManager connectionManager;

    public static synchronized CloseableHttpClient createHttpClient() {
        if (connectionManager == null) {
            connectionManager = new PoolingHttpClientConnectionManager();
        }
        Collect collect = Collect.getInstance();
        return HttpClients.custom().setConnectionManager(connectionManager).setConnectionManagerShared(true)
                .addRequestInterceptorFirst(new RequestTrustInterceptor(collect.getString(R.string.trust_key),
                        collect.getString(R.string.trust_version)))
                .build();
    }

    public static synchronized void clearHttpConnectionManager() {
        if (connectionManager != null) {
            connectionManager.close();
            connectionManager = null;
        }
    }

    /**
     * Keeps the credentials for any port of the host, until they age out.
     */
    public static void addCredentials(String username, String password, String host) {
        if (username == null || password == null) {
            return;
        }
        Collect.getInstance().getCredentialsProvider().setCredentials(new AuthScope(host, -1),
                new UsernamePasswordCredentials(username, password.toCharArray()));
    }

    /**
     * Sends the host's credentials with the first request, without waiting for a challenge.
     */
    public static void enablePreemptiveBasicAuth(HttpClientContext localContext, String host) {
        UsernamePasswordCredentials credentials = (UsernamePasswordCredentials) localContext.getCredentialsProvider()
                .getCredentials(new AuthScope(host, -1), localContext);
        if (credentials != null) {
            BasicScheme basicScheme = new BasicScheme();
            basicScheme.initPreemptive(credentials);
            localContext.resetAuthExchange(new HttpHost(host), basicScheme);
        }
    }

    public static HttpGet createOpenRosaHttpGet(URI uri) throws WorkspacePrivateStorageRestrictionFailedException {
        assertPrivateStorage();
        return setCollectHeaders(new HttpGet(uri));
    }

    public static HttpHead createOpenRosaHttpHead(Uri u) throws WorkspacePrivateStorageRestrictionFailedException {
        assertPrivateStorage();
        return setCollectHeaders(new HttpHead(URI.create(u.toString())));
    }

    public static HttpPost createOpenRosaHttpPost(Uri u) throws WorkspacePrivateStorageRestrictionFailedException {
        assertPrivateStorage();
        return setCollectHeaders(new HttpPost(URI.create(u.toString())));
    }

    /**
     * The app talks to servers only while its data is in its private storage, not in the legacy
     * shared location.
     */
    private static void assertPrivateStorage() throws WorkspacePrivateStorageRestrictionFailedException {
        if (StorageManager.getInstance().getCurrentDataLocation(Collect.getInstance()) == DataLocation.LEGACY) {
            throw new WorkspacePrivateStorageRestrictionFailedException();
        }
    }

    public static <T extends HttpUriRequestBase> T setCollectHeaders(T request) {
        request.setHeader(OPEN_ROSA_VERSION_HEADER, OPEN_ROSA_VERSION);
        request.setHeader("User-Agent", Collect.getInstance().getVersionedAppName());
        return request;
    }

    public static void discardEntityBytes(HttpResponse response) {
        if (response instanceof CloseableHttpResponse) {
            EntityUtils.consumeQuietly(((CloseableHttpResponse) response).getEntity());
        }
    }

    public static boolean isDedicatedWorkspaceError(HttpResponse response) {
        return response.getCode() == DEDICATED_WORKSPACE_REQUIRED;
    }

    /**
     * Each restriction is set only when its header is present.
     */
    public static WorkspaceRestrictions retrieveWorkspaceRestrictions(CloseableHttpResponse response) {
        WorkspaceRestrictions restrictions = new WorkspaceRestrictions();
        restrictions.setDedicatedWorkspaceRequired(booleanHeader(response, SharedConstants.HEADER_DEDICATED_WORKSPACE));
        restrictions.setDisallowOutsideAccess(booleanHeader(response, SharedConstants.HEADER_DISALLOW_OUTSIDE_ACCESS));
        restrictions.setDisallowTransferOfControl(booleanHeader(response, SharedConstants.HEADER_DISALLOW_UNDEDICATING_WORKSPACES));
        restrictions.setEnterpriseAccount(booleanHeader(response, SharedConstants.HEADER_ENTERPRISE_ACCOUNT_ENABLED));
        return restrictions;
    }

    private static Boolean booleanHeader(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        return header == null ? null : Boolean.valueOf(header.getValue());
    }

    /**
     * GETs an XML document. Anything but a 200 answer, or a body that does not parse, gives a
     * result holding the error message and the response code; the message of a refusal is the
     * server's own where it sends one (see DatasetsSyncHelper.getWebErrorMessage), so a 401
     * without one has none.
     */
    public static DocumentFetchResult getXmlDocument(String urlString, HttpClientContext localContext, CloseableHttpClient httpclient) {
        try (CloseableHttpResponse response = httpclient.execute(createOpenRosaHttpGet(URI.create(urlString)), localContext)) {
            int statusCode = response.getCode();
            if (statusCode != 200) {
                String message = DatasetsSyncHelper.getWebErrorMessage(response, statusCode, "Error accessing " + urlString);
                discardEntityBytes(response);
                return new DocumentFetchResult(message, statusCode);
            }
            Document doc = new Document();
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            doc.parse(parser);
            Header serverName = response.getFirstHeader(SharedConstants.HEADER_SERVER_NAME);
            Header serverVersion = response.getFirstHeader(SharedConstants.HEADER_X_SCTO_VERSION);
            return new DocumentFetchResult(doc, response.getFirstHeader(OPEN_ROSA_VERSION_HEADER) != null,
                    serverVersion == null ? null : serverVersion.getValue(), serverName == null ? null : serverName.getValue(), statusCode);
        } catch (Exception e) {
            return new DocumentFetchResult("Error accessing " + urlString + ": " + e.getMessage(), 0);
        }
    }
}
