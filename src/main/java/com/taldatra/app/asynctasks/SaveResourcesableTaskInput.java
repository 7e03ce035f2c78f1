/*
 * Immutable input for SaveResourcesableTask: the item to write and a separate id value, which the
 * task passes unchanged into its success event.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.app.loaders.Resourcesable;

public class SaveResourcesableTaskInput {
    private final Resourcesable mResourcesable;
    private final long mRes_id_in;
    public SaveResourcesableTaskInput(Resourcesable resourcesable, long res_id_in) {
        mResourcesable = resourcesable;
        mRes_id_in = res_id_in;
    }


    public Resourcesable getResourcesable() {
        return mResourcesable;
    }

    public long getRes_id_in() {
        return mRes_id_in;
    }
}
