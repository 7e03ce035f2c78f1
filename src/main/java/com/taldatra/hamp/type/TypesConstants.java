/*
 * Holds two lookup tables keyed by PrivilegeType, both filled once by static initializers when the
 * class is first loaded. One gives each listed privilege a default setting: true when granted,
 * false when withheld. The other gives a short lowercase phrase for showing a privilege as text.
 * The two tables are filled separately, so a key added to one is not added to the other;
 * EDIT_USER_PRIVILEGES appears only in the defaults table. Neither map is wrapped as unmodifiable,
 * so callers read the shared maps directly and can still change their entries.
 */
package com.taldatra.hamp.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members, so callers use the tables without creating an instance.
 */
public class TypesConstants {

    /**
     * Static initializers run in source order, so this map exists before the block below fills it.
     * get on a privilege not listed returns null, and unboxing that null to boolean throws a
     * NullPointerException.
     */
    public static final Map<PrivilegeType, Boolean> DEFAULT_PRIVILEGES = new HashMap<PrivilegeType, Boolean>();
    static {
        // Each privilege is put only once, so no later line overwrites an earlier value. For
        // example, EDIT_POINT_NAME is true while DELETE_POINT is false, so by default point names
        // can be edited but points cannot be deleted.
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_POINT_NAME, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.NEW_POINT, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.POINT_ADD_TO_SELECTOR_LIST, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TOWN_DESCRIPTION, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_POINT_DESCRIPTION, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_POINT_COORDINATES, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.DELETE_TOWN, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TOWN_NAME, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.NEW_TOWN, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_POINT_ATTRIBUTES, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TOWN_COORDINATES, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TOWN_SIZE, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_POINT_PRESETS, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.POINT_DELETE_FROM_SELECTOR_LIST, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.DELETE_POINT, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TRACK_POINTS, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.TRACK_ADD_TO_SELECTOR_LIST, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.TOWN_DELETE_FROM_SELECTOR_LIST, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.TRACK_DELETE_FROM_SELECTOR_LIST, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.NEW_PHOTO, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.DELETE_PHOTO, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_PHOTO_BYTES, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TRACK_DESCRIPTION, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TRACK_NAME, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TOWN_PRESETS, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_PHOTO_METADATA, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.TOWN_ADD_TO_SELECTOR_LIST, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.NEW_TRACK, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TOWN_PRIORITY, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.DELETE_TRACK, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_TRACK_TAGS, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.FLAG_PHOTO, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_SELECTOR_TAGS, false);
        // This key has no entry in PRIVILEGE_TYPE_TO_SHORT_STRING, so asking that map for its
        // phrase returns null.
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_USER_PRIVILEGES, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.NEW_SELECTOR, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_SELECTOR_PREVIEW_PATH, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.STAR_PHOTO, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_SELECTOR_WIKI, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_COMMENT, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.DELETE_COMMENT, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.DELETE_SELECTOR, false);
        DEFAULT_PRIVILEGES.put(PrivilegeType.NEW_COMMENT, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.FLAG_COMMENT, true);
        DEFAULT_PRIVILEGES.put(PrivilegeType.EDIT_SELECTOR_NAME, false);
    }

    /**
     * This is a HashMap, so iterating it gives no fixed order and does not follow the order of the
     * puts below. A caller that lists the phrases in a stable order must sort them itself.
     */
    public static final Map<PrivilegeType, String> PRIVILEGE_TYPE_TO_SHORT_STRING = new HashMap<PrivilegeType, String>();
    static {
        // Each phrase starts with a lowercase verb such as "add", "delete", "edit", "flag" or
        // "star", so it can follow a lead-in in a sentence.
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.NEW_POINT, "add points");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.DELETE_POINT, "delete points");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_POINT_NAME, "edit point names");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_POINT_DESCRIPTION, "edit point descriptions");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_POINT_ATTRIBUTES, "edit point attributes");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TOWN_PRIORITY, "edit town priority");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.NEW_TOWN, "add towns");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.DELETE_TOWN, "delete towns");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TOWN_NAME, "edit town names");
        // The PRESETS privileges read as "information", here and for EDIT_POINT_PRESETS, so the
        // shown text does not echo the key name.
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TOWN_PRESETS, "edit town information");
        // The SELECTOR_LIST privileges read as adding to or deleting from "other trails". For
        // example, POINT_ADD_TO_SELECTOR_LIST reads "add points to other trails".
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.TOWN_ADD_TO_SELECTOR_LIST, "add towns to other trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.TOWN_DELETE_FROM_SELECTOR_LIST, "delete towns from other trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_POINT_PRESETS, "edit point information");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.NEW_TRACK, "add tracks");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TOWN_SIZE, "edit town size");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.POINT_DELETE_FROM_SELECTOR_LIST, "delete points from other trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.DELETE_TRACK, "delete tracks");
        // This phrase names no object, while EDIT_TOWN_COORDINATES reads "edit town coordinates",
        // so this text alone does not show that it concerns points.
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_POINT_COORDINATES, "edit coordinates");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TOWN_DESCRIPTION, "edit town descriptions");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TOWN_COORDINATES, "edit town coordinates");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.POINT_ADD_TO_SELECTOR_LIST, "add points to other trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TRACK_TAGS, "edit track tags");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_PHOTO_BYTES, "edit photo contents");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.TRACK_DELETE_FROM_SELECTOR_LIST, "delete track from other trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_COMMENT, "edit comments");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.TRACK_ADD_TO_SELECTOR_LIST, "add track to other trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.DELETE_PHOTO, "delete photos");
        // EDIT_TRACK_POINTS is shown as the single word "trackpoints".
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TRACK_POINTS, "edit trackpoints");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.DELETE_COMMENT, "delete comments");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.FLAG_COMMENT, "flag comments");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_PHOTO_METADATA, "edit photo descriptions");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.STAR_PHOTO, "star photos");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.FLAG_PHOTO, "flag photos");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TRACK_NAME, "edit track names");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.NEW_COMMENT, "add comments");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_TRACK_DESCRIPTION, "edit track descriptions");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.NEW_PHOTO, "add photos");
        // The SELECTOR privileges read as "trail" or "trails" in their phrases, except
        // EDIT_SELECTOR_WIKI, which reads "edit wikis".
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.NEW_SELECTOR, "add trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_SELECTOR_TAGS, "edit trail tags");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_SELECTOR_NAME, "edit trail names");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.DELETE_SELECTOR, "delete trails");
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_SELECTOR_WIKI, "edit wikis");
        // This is the last entry. Any PrivilegeType not put in this block gets null from this map.
        PRIVILEGE_TYPE_TO_SHORT_STRING.put(PrivilegeType.EDIT_SELECTOR_PREVIEW_PATH, "edit trail previews");

    }
}
