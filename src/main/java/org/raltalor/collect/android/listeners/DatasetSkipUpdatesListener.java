/*
 * Callback asking an implementer to skip updating the given set of datasets for a named owner.
 */
package org.raltalor.collect.android.listeners;

import com.torlatro.collect.datasets.DatasetDownloadInfo;

import java.util.Set;

public interface DatasetSkipUpdatesListener {
    void skipDatasetsUpdate(String owner, Set<DatasetDownloadInfo> datasetDownloadInfos);
}
