/*
 * A calendar decorator for one fixed day: the calendar asks shouldDecorate about each day it shows
 * and applies decorate to those that return true.
 */
package com.taldatra.app.fragments.resupply;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

/**
 * Marks one day of the ETA calendar (today) with a dot of the given colour, so the user sees how
 * far ahead the earliest delivery date lies.
 */
public class EventDecorator implements DayViewDecorator {

    private final int mColor;
    private final CalendarDay mDay;

    public EventDecorator(int color, CalendarDay day) {
        mColor = color;
        mDay = day;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Matched with CalendarDay.equals, so any instance for the same day counts, not only the
        // one passed in.
        return mDay.equals(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Adds a dot of radius 5 in the colour given to the constructor.
        view.addSpan(new DotSpan(5, mColor));
    }
}
