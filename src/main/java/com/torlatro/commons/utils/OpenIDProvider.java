/*
 * Holds the settings for one OpenID provider as a mutable bean: the authorization, token, user and
 * logout endpoints, the client id and secret, the issuer, a name and the user domains. Every field
 * starts as null and changes only through its setter. Nothing here validates, trims or defaults a
 * value, so callers must handle missing or malformed settings themselves.
 */
package com.torlatro.commons.utils;

public class OpenIDProvider {

    /**
     * Endpoint values are plain strings; nothing in this class parses them or checks that they are
     * URLs.
     */
    private String authEndpoint;

    private String clientId;

    /**
     * The getter returns this value unchanged, so any reader of the object sees the secret as
     * stored.
     */
    private String clientSecret;

    private String issuer;

    private String logoutEndpoint;

    private String name;

    private String tokenEndpoint;

    /**
     * Held as one string; splitting it into separate domains is left to whoever reads it.
     */
    private String userDomains;

    private String userEndpoint;

    public String getAuthEndpoint() {
        return authEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getLogoutEndpoint() {
        return logoutEndpoint;
    }

    public String getName() {
        return name;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getUserDomains() {
        return userDomains;
    }

    public String getUserEndpoint() {
        return userEndpoint;
    }

    public void setAuthEndpoint(String authEndpoint) {
        this.authEndpoint = authEndpoint;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setLogoutEndpoint(String logoutEndpoint) {
        this.logoutEndpoint = logoutEndpoint;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public void setUserDomains(String userDomains) {
        this.userDomains = userDomains;
    }

    public void setUserEndpoint(String userEndpoint) {
        this.userEndpoint = userEndpoint;
    }
}
