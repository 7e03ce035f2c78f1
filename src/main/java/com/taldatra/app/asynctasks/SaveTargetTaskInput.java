package com.taldatra.app.asynctasks;

/**
 * Base of the inputs of the save tasks; each subclass carries the target it writes.
 */
public abstract class SaveTargetTaskInput {
}
