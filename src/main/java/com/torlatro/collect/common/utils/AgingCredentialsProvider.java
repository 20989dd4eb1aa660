package com.torlatro.collect.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.CredentialsStore;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * A credentials store whose entries expire: credentials set more than maxAgeMillis ago are
 * dropped and no longer handed out, so the user has to give them again.
 */
public class AgingCredentialsProvider implements CredentialsStore {

    private final long maxAgeMillis;

    private final Map<AuthScope, Credentials> credentials = new HashMap<>();

    private final Map<AuthScope, Long> setTimes = new HashMap<>();

    public AgingCredentialsProvider(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    @Override
    public synchronized void setCredentials(AuthScope authScope, Credentials credentials) {
        this.credentials.put(authScope, credentials);
        setTimes.put(authScope, System.currentTimeMillis());
    }

    /**
     * The best matching scope wins, as in httpclient's BasicCredentialsProvider.
     */
    @Override
    public synchronized Credentials getCredentials(AuthScope authScope, HttpContext context) {
        long now = System.currentTimeMillis();
        setTimes.entrySet().removeIf(entry -> now - entry.getValue() > maxAgeMillis && credentials.remove(entry.getKey()) != null);

        Credentials best = null;
        int bestMatch = -1;
        for (Map.Entry<AuthScope, Credentials> entry : credentials.entrySet()) {
            int match = authScope.match(entry.getKey());
            if (match > bestMatch) {
                bestMatch = match;
                best = entry.getValue();
            }
        }
        return best;
    }

    @Override
    public synchronized void clear() {
        credentials.clear();
        setTimes.clear();
    }
}
