/*
 * Upload callbacks: progress counts, the final task outcome, and authentication requests carrying
 * a URL, a message and the results gathered so far.
 */
package org.raltalor.collect.android.listeners;

import android.net.Uri;

import java.util.HashMap;

import org.raltalor.collect.android.tasks.InstanceUploaderTask;

public interface InstanceUploaderListener {
    void authRequest(Uri url, HashMap<String, String> doneSoFar, String message);

    void uploadingComplete(InstanceUploaderTask.Outcome result);

    void progressUpdate(int progress, int total);
}
