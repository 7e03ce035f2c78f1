/*
 * The queue holds saves not yet finished, and the map gives, per resource id, the star value
 * currently drawn.
 */
package com.taldatra.app.fragments;

import com.taldatra.app.asynctasks.SaveRatingTask;

import java.util.List;
import java.util.Map;

/**
 * A screen that shows star ratings: the rating saves still running and the rating shown for each
 * resource id, which SaveRatingTask updates and reverts.
 */
public interface IfRatingFragment {
    List<SaveRatingTask> getSaveRatingTaskQueue();

    Map<Long, Integer> getCurrentRating();
}
