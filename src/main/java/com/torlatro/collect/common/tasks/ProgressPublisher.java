/*
 * A callback through which a task publishes progress as any number of strings.
 */
package com.torlatro.collect.common.tasks;

public interface ProgressPublisher {

    void publishProgressValues(String... values);

}
