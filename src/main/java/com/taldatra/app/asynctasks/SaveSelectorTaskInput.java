/*
 * Immutable input for SaveSelectorTask: the WikiFragment that started the save, plus the selector
 * to write.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.app.fragments.WikiFragment;
import com.taldatra.hamp.type.Selector;

public class SaveSelectorTaskInput extends SaveTargetTaskInput {
    /**
     * May be null; SaveSelectorTask checks it before touching the fragment or its activity.
     */
    private final WikiFragment mWf;
    private final Selector mSelector;

    public SaveSelectorTaskInput(WikiFragment wf, Selector selector) {
        mWf = wf;
        mSelector = selector;
    }

    public WikiFragment getWf() {
        return mWf;
    }

    public Selector getSelector() {
        return mSelector;
    }
}
