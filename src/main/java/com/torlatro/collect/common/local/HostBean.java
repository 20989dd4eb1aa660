package com.torlatro.collect.common.local;

/**
 * A host found on the local Wi-Fi network that answers on the app's server port.
 */
public class HostBean {

    public String ipAddress;

    public String hostname;
}
