/*
 * Progress-notifying listener that receives either the hierarchy elements for a jump or a failure
 * reason string.
 */
package com.torlatro.collect.android.task;

import com.torlatro.collect.common.tasks.ProgressNotifier;

import java.util.List;

import org.raltalor.collect.android.logic.HierarchyElement;

public interface GoToLoaderListener extends ProgressNotifier {
    void onQuestionsReady(List<HierarchyElement> stepsWithinJump);
    void onPreparingError(String reason);
}
