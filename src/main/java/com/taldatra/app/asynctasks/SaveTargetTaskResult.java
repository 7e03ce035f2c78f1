/*
 * Declares no fields or methods. SaveSelectorTaskResult and SaveTownTaskResult do not extend it.
 */
package com.taldatra.app.asynctasks;

public class SaveTargetTaskResult {
}
