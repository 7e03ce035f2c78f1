package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google Play services' Plus (no Google+ profile service here): the client can be
 * built with Plus.API, but no profile is known, so getCurrentPerson answers null.
 */
public final class Plus {
    public static final Api<Api.ApiOptions> API = new Api<>("Plus.API");
    public static final People PeopleApi = new People();

    private Plus() {
    }

    /** The people part of the Plus API. */
    public static final class People {
        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            if (!client.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected with Plus.API");
            }
            return null;
        }
    }
}
