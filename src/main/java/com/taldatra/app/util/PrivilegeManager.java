/*
 * Checks privileges without caching anything. Each call reads the stored privilege map and the
 * SELECTED_TRAIL id from SP. The grant set for that id decides when the map has one. Otherwise the
 * answer comes from the default table. The allow methods only pick which PrivilegeType values to
 * ask havePrivilege about, so a sign-in, logout or trail change takes effect on the next call.
 */
package com.taldatra.app.util;

import com.google.common.base.Optional;
import com.taldatra.hamp.type.PrivilegeType;
import com.taldatra.hamp.type.TypesConstants;

import java.util.Map;
import java.util.Set;

/**
 * Answers whether the signed-in user may do something on the selected trail. The privileges HAMP
 * granted for that trail (stored at sign-in with SP.Editor.putPrivilegeTypeMap) decide; a user
 * without a grant for the trail, or signed out, has TypesConstants.DEFAULT_PRIVILEGES.
 */
public final class PrivilegeManager {

    /**
     * Eager singleton with no fields of its own, so sharing it across threads adds no state.
     */
    private static final PrivilegeManager sInstance = new PrivilegeManager();

    private PrivilegeManager() {}

    public static PrivilegeManager getInstance() {
        return sInstance;
    }

    public boolean havePrivilege(PrivilegeType privilegeType) {
        if (privilegeType == null) {
            return false;
        }
        // A trail that has an entry wins even when its set is empty. With {5: [NEW_TOWN]} and
        // trail 5 selected, NEW_TOWN is true and NEW_TRACK is false, whatever DEFAULT_PRIVILEGES
        // says.
        Optional<Map<Long, Set<PrivilegeType>>> granted = SP.getDef().getPrivilegeTypeMap();
        // With no trail selected, the default selector id is looked up in the map like any other
        // id.
        long selectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
        if (granted.isPresent() && granted.get().containsKey(selectorId)) {
            return granted.get().get(selectorId).contains(privilegeType);
        }
        // A privilege missing from the default table counts as not granted.
        Boolean byDefault = TypesConstants.DEFAULT_PRIVILEGES.get(privilegeType);
        return byDefault != null && byDefault;
    }

    public boolean allowAddTowns() {
        return havePrivilege(PrivilegeType.NEW_TOWN);
    }

    public boolean allowAddTracks() {
        return havePrivilege(PrivilegeType.NEW_TRACK);
    }

    /** May put points, towns or tracks on trails' lists (the trails section of a detail). */
    public boolean allowEditSelectors() {
        // Short-circuits on the first grant. Each call reads the preferences again.
        return havePrivilege(PrivilegeType.POINT_ADD_TO_SELECTOR_LIST)
                || havePrivilege(PrivilegeType.TOWN_ADD_TO_SELECTOR_LIST)
                || havePrivilege(PrivilegeType.TRACK_ADD_TO_SELECTOR_LIST);
    }

    /** May edit comments of other users; everyone may edit their own. */
    public boolean allowEditAnyComment() {
        return havePrivilege(PrivilegeType.EDIT_COMMENT);
    }

    /** May delete comments of other users; everyone may delete their own. */
    public boolean allowDeleteAnyComment() {
        return havePrivilege(PrivilegeType.DELETE_COMMENT);
    }
}
