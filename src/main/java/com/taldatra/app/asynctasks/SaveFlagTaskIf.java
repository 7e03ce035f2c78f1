/*
 * Callbacks a SaveFlagTask uses on its screen: add itself to and remove itself from the screen's
 * queue, set a resource's flag state, and trigger a redraw.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.hamp.type.VoteType;

/**
 * What a screen that offers flag votes gives a SaveFlagTask: a queue of the running flag saves,
 * the flag state it shows, and a way to redraw it.
 */
public interface SaveFlagTaskIf {
    void addSaveFlagTaskToQueue(SaveFlagTask saveFlagTask);

    void removeSaveFlagTaskFromQueue(SaveFlagTask saveFlagTask);

    void setCurrentFlag(long resource_id, VoteType voteType, boolean isChecked);

    void updateUI();
}
