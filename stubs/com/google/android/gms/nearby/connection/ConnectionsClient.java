// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an
// in-process replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One client for the whole process. Advertisers get an endpoint id and are found, on the main
 * thread, by the discoverers of their service id, whether these started before or after them. A connection is a
 * pair of ends, each knowing its lifecycle callback, the payload callback it accepted with, and
 * the other end with its id there. Payloads are handed to the other end's payload callback in
 * the order they were sent. Each callback runs on the device (Nearby.device) that handed it in.
 */
public class ConnectionsClient {

    private final Map<String, Advertiser> advertisers = new HashMap<>();

    private final Map<String, EndpointDiscoveryCallback> discoverers = new HashMap<>();

    private int nextEndpointId = 1;

    static final class Advertiser {
        String id;
        String name;
        String serviceId;
        ConnectionLifecycleCallback lifecycle;
    }

    private final Map<String, End> ends = new HashMap<>();

    private final Map<Object, Executor> devices = new HashMap<>();

    private <T> T register(T callback) {
        devices.put(callback, Nearby.device.get());
        return callback;
    }

    private void on(Object callback, Runnable call) {
        devices.get(callback).execute(call);
    }

    static final class End {
        ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        End other;
        String otherId;
    }

    public synchronized Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        if (!advertisers.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(8001, "STATUS_ALREADY_ADVERTISING")));
        }
        Advertiser advertiser = new Advertiser();
        advertiser.id = newEndpointId();
        advertiser.name = name;
        advertiser.serviceId = serviceId;
        advertiser.lifecycle = register(callback);
        advertisers.put(advertiser.id, advertiser);
        EndpointDiscoveryCallback discoverer = discoverers.get(serviceId);
        if (discoverer != null) {
            found(discoverer, advertiser);
        }
        return Tasks.forResult(null);
    }

    private String newEndpointId() {
        return String.format("E%03d", nextEndpointId++);
    }

    public synchronized Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        discoverers.put(serviceId, register(callback));
        for (Advertiser advertiser : advertisers.values()) {
            if (advertiser.serviceId.equals(serviceId)) {
                found(callback, advertiser);
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * A discoverer finds an advertiser on the main thread once the caller has heard that its
     * advertising or discovery started (the task's listeners run in a main-thread message of their
     * own, queued after this call returns), as a radio finds a device some time later.
     */
    private void found(EndpointDiscoveryCallback discoverer, Advertiser advertiser) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> main.post(() -> {
            if (advertisers.containsKey(advertiser.id) && discoverers.containsValue(discoverer)) {
                on(discoverer, () -> discoverer.onEndpointFound(advertiser.id, new DiscoveredEndpointInfo(advertiser.name)));
            }
        }));
    }

    public synchronized void stopDiscovery() {
        discoverers.clear();
    }

    /**
     * Both ends are told of the connection; it stands once both have accepted it.
     */
    public synchronized Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        Advertiser advertiser = advertisers.get(endpointId);
        if (advertiser == null) {
            return Tasks.forException(new ApiException(new Status(8011, "STATUS_ENDPOINT_UNKNOWN")));
        }
        End requester = new End();
        End receiver = new End();
        requester.lifecycle = register(callback);
        receiver.lifecycle = advertiser.lifecycle;
        requester.other = receiver;
        receiver.other = requester;
        requester.otherId = newEndpointId();
        receiver.otherId = endpointId;
        ends.put(endpointId, requester);
        ends.put(requester.otherId, receiver);
        on(callback, () -> callback.onConnectionInitiated(endpointId, new ConnectionInfo(advertiser.name)));
        on(advertiser.lifecycle, () -> advertiser.lifecycle.onConnectionInitiated(requester.otherId, new ConnectionInfo(name)));
        return Tasks.forResult(null);
    }

    public synchronized void stopAdvertising() {
        advertisers.clear();
    }

    public synchronized Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        End end = ends.get(endpointId);
        if (end == null) {
            return Tasks.forException(new ApiException(new Status(8011, "STATUS_ENDPOINT_UNKNOWN")));
        }
        end.payloads = register(payloadCallback);
        if (end.other.payloads != null) {
            on(end.lifecycle, () -> end.lifecycle.onConnectionResult(endpointId, new ConnectionResolution(Status.RESULT_SUCCESS)));
            on(end.other.lifecycle, () -> end.other.lifecycle.onConnectionResult(end.otherId, new ConnectionResolution(Status.RESULT_SUCCESS)));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> rejectConnection(String endpointId) {
        End end = ends.remove(endpointId);
        if (end == null) {
            return Tasks.forException(new ApiException(new Status(8011, "STATUS_ENDPOINT_UNKNOWN")));
        }
        ends.remove(end.otherId);
        Status rejected = new Status(8004, "STATUS_CONNECTION_REJECTED");
        on(end.lifecycle, () -> end.lifecycle.onConnectionResult(endpointId, new ConnectionResolution(rejected)));
        on(end.other.lifecycle, () -> end.other.lifecycle.onConnectionResult(end.otherId, new ConnectionResolution(rejected)));
        return Tasks.forResult(null);
    }

    /**
     * In a main-thread message of its own, queued after those sent before, the other end gets the
     * payload and then a SUCCESS transfer update, and the sender gets the same update.
     */
    public synchronized Task<Void> sendPayload(String endpointId, Payload payload) {
        End end = ends.get(endpointId);
        if (end == null || end.payloads == null || end.other.payloads == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "STATUS_NOT_CONNECTED_TO_ENDPOINT")));
        }
        PayloadTransferUpdate update = new PayloadTransferUpdate(payload.getId(), PayloadTransferUpdate.Status.SUCCESS, payload.asBytes().length);
        new Handler(Looper.getMainLooper()).post(() -> {
            on(end.other.payloads, () -> {
                end.other.payloads.onPayloadReceived(end.otherId, payload);
                end.other.payloads.onPayloadTransferUpdate(end.otherId, update);
            });
            on(end.payloads, () -> end.payloads.onPayloadTransferUpdate(endpointId, update));
        });
        return Tasks.forResult(null);
    }

    public synchronized void disconnectFromEndpoint(String endpointId) {
        End end = ends.remove(endpointId);
        if (end != null) {
            ends.remove(end.otherId);
            on(end.other.lifecycle, () -> end.other.lifecycle.onDisconnected(end.otherId));
        }
    }

    public synchronized void stopAllEndpoints() {
        advertisers.clear();
        for (String endpointId : ends.keySet().toArray(new String[0])) {
            disconnectFromEndpoint(endpointId);
        }
    }
}
