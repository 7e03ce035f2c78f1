/*
 * Callback base that subclasses implement to react when a load completes.
 */
package com.taldatra.app.widgets;

public abstract class LoaderListener {
    public abstract void onLoadFinished();
}
