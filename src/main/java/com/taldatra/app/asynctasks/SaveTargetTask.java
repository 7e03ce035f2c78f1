package com.taldatra.app.asynctasks;

/**
 * A background task that saves one edited target (point, town, track, selector). The edit handler
 * keeps the last one it started, to tell whether the shown target is still being saved.
 */
public interface SaveTargetTask {
    /**
     * @return true while the save is queued or running
     */
    boolean isRunning();

    /**
     * @return the id of the target being saved
     */
    long getTargetId();
}
