/*
 * Keeps a list of clients and forwards each configuration change to them in registration order,
 * skipping null entries.
 */
package com.taldatra.app.widgets;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Collection;

public class ConfigurationChangeManager
{
    /**
     * Backed by an ArrayList, so adding a client twice makes it receive each change twice, and one
     * removeClient call drops only one entry.
     */
    private final Collection<ConfigurationChangeClient> mConfigurationChangeClients = new ArrayList<>();

    public void addClient(ConfigurationChangeClient client)
    {
        mConfigurationChangeClients.add(client);
    }

    public void removeClient(ConfigurationChangeClient client)
    {
        mConfigurationChangeClients.remove(client);
    }

    public void configurationChanged(Activity activity, Configuration config, float density)
    {
        // Clients must not add or remove clients from inside the callback, because this loop walks
        // the list's iterator, which fails on such changes.
        for (ConfigurationChangeClient client : mConfigurationChangeClients)
        {
            if (client != null)
            {
                client.onConfigurationChanged(activity, config, density);
            }
        }
    }
}
