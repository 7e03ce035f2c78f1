/*
 * Contract for a selectable item: its display text and its encoded value.
 */
package com.taldatra.app.widgets;

/**
 * One choice offered by a MultiSpinner: the name shown and the value stored for it.
 */
public interface MultiSpinnerObject {
    String getName();

    String getEncoding();
}
