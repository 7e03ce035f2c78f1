/*
 * Declares one getter through which an implementing view supplies its SaveTargetTask.
 */
package com.taldatra.app.adapters.detailviews;

import com.taldatra.app.asynctasks.SaveTargetTask;

public interface EditHandlingView {
	public SaveTargetTask getSaveTargetTask();
}
