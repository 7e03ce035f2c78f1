/*
 * Wraps any object so it can be tested against another wrapped object by rules chosen from their
 * runtime types. It is also a Guava Function that maps any input to a fresh wrapper, so it can be
 * passed wherever such a Function is expected. compare takes the first branch in which both
 * objects share one of nine listed types. Resources and crumbs go to static helpers in
 * ResourceWrapper and CrumbsListWrapper; every other type uses its own equals. Any other pairing
 * throws instead of returning false.
 */
package com.taldatra.app.hampclientwrappers;

import com.google.common.base.Function;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Track;
import com.taldatra.hamp.type.UserLocationHistory;
import com.taldatra.hamp.type.Vote;

public class ComparatorWrapper implements Function<Object, ComparatorWrapper> {

    private Object mObj;

    public ComparatorWrapper(Object obj) {
        this.mObj = obj;
    }

    public Object getObj() {
        return mObj;
    }

    /**
     * Both sides must be of the same listed type. Long 5 against Long 5 gives true, Long 5 against
     * a Tag throws IllegalStateException, and a null on either side throws too, because instanceof
     * is false for null. A null b throws NullPointerException at b.getObj().
     */
    public boolean compare(ComparatorWrapper b) {
        boolean equals;
        if (mObj instanceof Tag && b.getObj() instanceof Tag) {
            Tag tag_a = (Tag) mObj;
            Tag tag_b = (Tag) b.getObj();
            equals = tag_a.equals(tag_b);
        }
        else if (mObj instanceof Resource && b.getObj() instanceof Resource) {
            Resource res_a = (Resource) mObj;
            Resource res_b = (Resource) b.getObj();
            // Resources are compared with ResourceWrapper's own rule, not Resource.equals.
            equals = ResourceWrapper.compareResources(res_a, res_b);
        }
        else if (mObj instanceof Crumb && b.getObj() instanceof Crumb) {
            Crumb crumb_a = (Crumb) mObj;
            Crumb crumb_b = (Crumb) b.getObj();
            // Crumbs are likewise compared with CrumbsListWrapper's rule.
            equals = CrumbsListWrapper.compareCrumbs(crumb_a, crumb_b);
        }
        else if (mObj instanceof Vote && b.getObj() instanceof Vote) {
            Vote vote_a = (Vote) mObj;
            Vote vote_b = (Vote) b.getObj();
            equals = vote_a.equals(vote_b);
        }
        else if (mObj instanceof Mileage && b.getObj() instanceof Mileage) {
            Mileage mileage_a = (Mileage) mObj;
            Mileage mileage_b = (Mileage) b.getObj();
            equals = mileage_a.equals(mileage_b);
        }
        else if (mObj instanceof Long && b.getObj() instanceof Long) {
            Long long_a = (Long) mObj;
            Long long_b = (Long) b.getObj();
            equals = long_a.equals(long_b);
        }
        else if (mObj instanceof Track && b.getObj() instanceof Track) {
            Track track_a = (Track) mObj;
            Track track_b = (Track) b.getObj();
            equals = track_a.equals(track_b);
        }
        else if (mObj instanceof Item && b.getObj() instanceof Item) {
            Item hiker_a = (Item) mObj;
            Item hiker_b = (Item) b.getObj();
            equals = hiker_a.equals(hiker_b);
        }
        else if (mObj instanceof UserLocationHistory && b.getObj() instanceof UserLocationHistory) {
            UserLocationHistory hiker_a = (UserLocationHistory) mObj;
            UserLocationHistory hiker_b = (UserLocationHistory) b.getObj();
            equals = hiker_a.equals(hiker_b);
        }
        else
            throw new IllegalStateException("a=" + mObj + " b=" + b);
        return equals;
    }

    /**
     * Ignores this instance's object; each call returns a new wrapper around input.
     */
    @Override
    public ComparatorWrapper apply(Object input) {
        return new ComparatorWrapper(input);
    }
}
