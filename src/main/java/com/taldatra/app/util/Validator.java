/*
 * Compares the app's domain objects field by field, and checks user-supplied ones against
 * required-field, length, range and character rules. Failed checks throw HAMPUserException
 * carrying an error code and the field name. The equality methods share any-order collection
 * matchers for resources, tags, votes, longs and location histories; resourcesEqual and
 * resourceListsMatchInAnyOrder call each other to handle nested resources. Most comparisons treat
 * the deleted field as "set and greater than zero", so an unset value and zero count as equal.
 * Public validate methods check required fields first, then call private length and format checks,
 * and stop at the first failure.
 */
package com.taldatra.app.util;

import android.database.SQLException;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.PathPoint;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Track;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.UserLocationHistory;
import com.taldatra.hamp.type.Vote;

import java.util.Collection;
import java.util.Set;

/**
 * Holds only static methods and no fields, so calls share no state and can run in any order.
 */
public class Validator {

    /**
     * Same test as usersEqual, but it skips the tag and vote collections; users that differ only
     * in tags or votes compare equal. Id, display name and privilege map are compared first, and
     * the collection matchers run only if those agree.
     */
    public static boolean usersEqualIgnoreTagsAndVotes(User auser, User buser) {
        boolean result;
        result = false;
        if (
            auser.getId() == buser.getId()
            &&auser.getDisplayname().equals(buser.getDisplayname())
            &&auser.getPrivilege_map().equals(buser.getPrivilege_map())
        ) {
            // Gender counts as matching when neither user has it set, or when both have it set
            // with equal values. If only one side sets it, the result is false without looking at
            // the value.
            boolean a_present_gender = auser.isSetGender();
            boolean b_present_gender = buser.isSetGender();
            if ((!a_present_gender && !b_present_gender) || ((a_present_gender && b_present_gender && auser.getGender().equals(buser.getGender())))) {
                // genders are both set and match or both were not set
                if (resourceListsMatchInAnyOrder(auser.getResources(), buser.getResources()) &&
                        trackListsMatchInAnyOrder(auser.getUser_location_history_set(), buser.getUser_location_history_set())) {
                    boolean adeleted;
                    // Deleted is reduced to a boolean before comparing. For example, deleted unset
                    // on one side and deleted = 0 on the other both give false, so they match; 0
                    // against 5 gives false against true, so they don't.
                    adeleted = auser.isSetDeleted() && auser.getDeleted() > 0;
                    if (adeleted == (buser.isSetDeleted() && buser.getDeleted() > 0)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Full user comparison. It runs the scalar checks, then the gender rule, then resources, tags,
     * location histories and votes, each matched in any order, and finally the deleted flag. Every
     * stage must pass for true.
     */
    public static boolean usersEqual(User auser, User buser) {
        boolean result;
        result = false;
        if (
            auser.getId() == buser.getId()
            && auser.getDisplayname().equals(buser.getDisplayname())
            && auser.getPrivilege_map().equals(buser.getPrivilege_map())) {
            boolean a_present_gender = auser.isSetGender();
            boolean b_present_gender = buser.isSetGender();
            if ((!a_present_gender && !b_present_gender) || ((a_present_gender && b_present_gender && auser.getGender().equals(buser.getGender())))) {
                // genders are both set and match or both were not set
                if (resourceListsMatchInAnyOrder(auser.getResources(), buser.getResources()) &&
                        tagListsMatchInAnyOrder(auser.getTags(), buser.getTags())&&
                        trackListsMatchInAnyOrder(auser.getUser_location_history_set(), buser.getUser_location_history_set())&&
                        voteListsMatchInAnyOrder(auser.getVotes(), buser.getVotes())) {
                    boolean adeleted;
                    adeleted = auser.isSetDeleted() && auser.getDeleted() > 0;
                    if (adeleted == (buser.isSetDeleted() && buser.getDeleted() > 0)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Two null sets match, while a null set against a non-null one does not. Matching is one-way:
     * each history in alist needs some equal history in blist, and sizes must agree. So with
     * duplicates, [x, x] against [x, y] returns true.
     */
    static boolean trackListsMatchInAnyOrder(Set<UserLocationHistory> alist, Set<UserLocationHistory> blist) {
        boolean result = true;
        //check one part is null
        if(!(null==alist&&null==blist)) {
            if (!(null!=alist&&null!=blist)) {
                result = false;
            } else {
                // The size test comes first, so sets of different sizes fail without any element
                // comparison.
                if (alist.size() != blist.size()) {
                    result = false;
                } else {
                    //check for all items, one is missing, exit early
                    for (UserLocationHistory atrack : alist) {
                        boolean matches = false;
                        for (UserLocationHistory btrack : blist) {
                            if (userLocationHistoriesEqual(atrack, btrack)) {
                                matches = true;
                                break;
                            }
                        }
                        if (!matches) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compares two location histories. Crumbs are compared by position, selector ids in any order,
     * and then the deleted flag. Returning the still-false result exits early on any crumb
     * mismatch.
     */
    public static boolean userLocationHistoriesEqual(UserLocationHistory atrack, UserLocationHistory btrack) {
        boolean result = false;
        boolean a_present_crumbs = atrack.isSetCrumbs();
        boolean b_present_crumbs = btrack.isSetCrumbs();
        // When neither side has crumbs the crumb stage is skipped and comparison moves on to
        // selector ids. Crumbs set on only one side, or with different counts, fail immediately.
        if (!a_present_crumbs&&!b_present_crumbs) {
        } else {
            if (!(a_present_crumbs&&b_present_crumbs&&atrack.getCrumbsSize()==btrack.getCrumbsSize())) {
                return result;
            }
            // Crumb order matters here: index i of one list is compared only with index i of the
            // other. The same crumbs in a different order give false.
            for(int i=0;i<atrack.getCrumbsSize();++i) {
                Crumb acrumb = atrack.getCrumbs().get(i);
                Crumb bcrumb = btrack.getCrumbs().get(i);
                if (!crumbsEqual(acrumb, bcrumb)) {
                    return result;
                }
            }
        }
		
		// Selector ids are matched in any order; the deleted rule then decides the final result.
		if (longListsMatchInAnyOrder(atrack.getSelector_ids(), btrack.getSelector_ids())) {
			boolean adeleted;
			adeleted = atrack.isSetDeleted() && atrack.getDeleted() > 0;
			if(adeleted == (btrack.isSetDeleted() && btrack.getDeleted() > 0)) {
				result = true;
			}
		}
        return result;
    }

    /**
     * Compares every crumb getter with ==, including deleted. Unlike the other methods, this one
     * compares the deleted values themselves, so 0 against 3 fails here even though both are
     * non-zero-or-positive cases elsewhere.
     */
    public static boolean crumbsEqual(Crumb acrumb, Crumb bcrumb) {
        boolean result;
        result=(
            acrumb.getId()==bcrumb.getId()&&
            acrumb.getLate6()==bcrumb.getLate6()&&
            acrumb.getLone6()==bcrumb.getLone6()&&
            acrumb.getEleme2()==bcrumb.getEleme2()&&
            acrumb.getMainlinemileagee5()==bcrumb.getMainlinemileagee5()&&
            acrumb.getTime()==bcrumb.getTime()&&
            acrumb.getSpeed()==bcrumb.getSpeed()&&
            acrumb.getBearing()==bcrumb.getBearing()&&
            acrumb.getAccuracym()==bcrumb.getAccuracym()&&
            acrumb.getSatellites()==bcrumb.getSatellites()&&
            acrumb.getProvider()==bcrumb.getProvider()&&
            acrumb.getZlfo()==bcrumb.getZlfo()&&
            acrumb.getDeleted()==bcrumb.getDeleted()
        );
        return result;
    }

    /**
     * Compares tracks by id, owner, name and description. It then checks resources, tags and
     * selector ids in any order, path points in order, and the deleted flag.
     */
    public static boolean tracksEqual(Track atrack, Track btrack) {
        boolean result = false;
        if (atrack.getId() == btrack.getId()&&
            atrack.getOwner_id() == btrack.getOwner_id()&&
            atrack.getName().equals(btrack.getName())&&
            atrack.getDescription().equals(btrack.getDescription())) 
        {
            // The last two clauses together require that either both tracks have a path with path
            // points or neither does. The first fails when only b has them, the second when only a
            // has them.
            if (resourceListsMatchInAnyOrder(atrack.getResources(), btrack.getResources())
                    && tagListsMatchInAnyOrder(atrack.getTags(), btrack.getTags())
                    && longListsMatchInAnyOrder(atrack.getSelector_ids(), btrack.getSelector_ids())
                    && (atrack.isSetPath() && atrack.getPath().isSetPathpoints() || !btrack.isSetPath() || !btrack.getPath().isSetPathpoints())
                    && (!atrack.isSetPath() || !atrack.getPath().isSetPathpoints() || btrack.isSetPath() && btrack.getPath().isSetPathpoints())) {
                // This point is reached only when both have path points or neither does. In the
                // first case, counts must match and each point must equal the one at the same
                // index.
                if (atrack.isSetPath() && atrack.getPath().isSetPathpoints()&&btrack.isSetPath()&&btrack.getPath().isSetPathpoints()) {
                    if(!(atrack.getPath().getPathpointsSize()==btrack.getPath().getPathpointsSize())) {
                        return result;
                    }
                    for(int i=0;i<atrack.getPath().getPathpointsSize();i++) {
                        if (!atrack.getPath().getPathpoints().get(i).equals(btrack.getPath().getPathpoints().get(i))) {
                            return result;
                        }
                    }
                }
                
                boolean adeleted;
                adeleted = atrack.isSetDeleted() && atrack.getDeleted() > 0;
                if (adeleted == (btrack.isSetDeleted() && btrack.getDeleted() > 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Compares Relation objects by id and owner, then resources, tags and selector ids in any
     * order, then the deleted flag. Name, position and other town data stored as tags take part
     * only through the tag comparison.
     */
    public static boolean townsEqual(Relation arel, Relation brel) {
        boolean result = false;
        if (arel.getId() == brel.getId() && arel.getOwner_id() == brel.getOwner_id()) {
            if (resourceListsMatchInAnyOrder(arel.getResources(), brel.getResources()) &&
                    tagListsMatchInAnyOrder(arel.getTags(), brel.getTags())&&
                    longListsMatchInAnyOrder(arel.getSelector_ids(), brel.getSelector_ids())) {
                boolean adeleted;
                adeleted = arel.isSetDeleted() && arel.getDeleted() > 0;
                if (adeleted == (brel.isSetDeleted() && brel.getDeleted() > 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Votes are compared with the Vote type's own equals, with no special handling of the deleted
     * field.
     */
    private static boolean votesEqual(Vote avote, Vote bvote) {
        return avote.equals(bvote);
    }

    /**
     * Same null, size and one-way matching rules as the other list matchers, with Long.equals as
     * the element test. For example, [1, 2] against [2, 1] returns true, and [1] against []
     * returns false on size.
     */
    static boolean longListsMatchInAnyOrder(Collection<Long> alist, Collection<Long> blist) {
        boolean result = true;
        //check one part is null
        if (!(null==alist&&null==blist)) {

            if (!(null!=alist&&null!=blist)) {
                result = false;
            } else {
                //check if same size
                if (alist.size() != blist.size()) {
                    result = false;
                } else {
                    //check for all items, one is missing, exit early
                    for (Long ares : alist) {
                        boolean matches = false;
                        for (Long bres : blist) {
                            if (ares.equals(bres)) {
                                matches = true;
                                break;
                            }
                        }
                        if (!matches) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Vote version of the any-order matcher: both null matches, one null fails, sizes must agree,
     * and each vote in alist needs an equal vote in blist.
     */
    static boolean voteListsMatchInAnyOrder(Collection<Vote> alist, Collection<Vote> blist) {
        boolean result = true;
        //check one part is null
        if (!(null==alist&&null==blist)) {

            if (!(null!=alist&&null!=blist)) {
                result = false;
            } else {
                //check if same size
                if (alist.size() != blist.size()) {
                    result = false;
                } else {
                    //check for all items, one is missing, exit early
                    for (Vote avote : alist) {
                        boolean matches = false;
                        for (Vote bvote: blist) {
                            if (votesEqual(avote, bvote)) {
                                matches = true;
                                break;
                            }
                        }
                        if (!matches) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false if either point is null. Name and description use TextUtils.equals;
     * coordinates, id and owner use ==; elevation uses Integer.compare. Resources and tags are
     * matched in any order. Selector ids use the collection's own equals instead of
     * longListsMatchInAnyOrder.
     */
    public static boolean pointsEqual(@Nullable Point apoint, @Nullable Point bpoint) {
        boolean result = false;
        if (apoint != null && bpoint != null) {
            if (TextUtils.equals (apoint.getName(), bpoint.getName()) &&
                TextUtils.equals(apoint.getDescription(), bpoint.getDescription())&&
                apoint.getLate6() == bpoint.getLate6() &&
                apoint.getLone6() == bpoint.getLone6() &&
                Integer.compare(apoint.getEleme2(), bpoint.getEleme2()) == 0&&
                apoint.getId() == bpoint.getId() && 
                apoint.getOwner_id() == bpoint.getOwner_id() &&
                resourceListsMatchInAnyOrder(apoint.getResources(), bpoint.getResources()) && 
                tagListsMatchInAnyOrder(apoint.getTags(), bpoint.getTags())&&
                apoint.getSelector_ids().equals(bpoint.getSelector_ids())) {

                boolean adeleted;
                adeleted = apoint.isSetDeleted() && apoint.getDeleted() > 0;
                if (adeleted == (bpoint.isSetDeleted() && bpoint.getDeleted() > 0)) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns false if either selector is null. Otherwise it compares short and long names, id,
     * and resources and tags in any order, then applies the deleted rule.
     */
    public static boolean selectorsEqual(@Nullable Selector aselector, @Nullable Selector bselector) {
        boolean result = false;
        if (aselector != null && bselector != null) {
            if (TextUtils.equals(aselector.getShortname(), bselector.getShortname())&&
                TextUtils.equals(aselector.getLongname(), bselector.getLongname())&&
                aselector.getId() == bselector.getId()&&
                resourceListsMatchInAnyOrder(aselector.getResources(), bselector.getResources())&&
                tagListsMatchInAnyOrder(aselector.getTags(), bselector.getTags())) {
                boolean adeleted;
                adeleted = aselector.isSetDeleted() && aselector.getDeleted() > 0;
                if(adeleted == (bselector.isSetDeleted() && bselector.getDeleted() > 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Compares resources by id, changeset, owner, mime, pixel size, byte size and tags. Nested
     * resources are compared after the deleted check, which makes the comparison recursive through
     * resourceListsMatchInAnyOrder.
     */
    public static boolean resourcesEqual(Resource ares, Resource bres) {
        boolean result = false;
        // For preview and full data, the rule is: both present and equal, or both absent. A
        // preview on one side only gives false.
        if (ares.getId() == bres.getId() &&
            ares.getChangeset_id() == bres.getChangeset_id() &&
            ares.getOwner_id() == bres.getOwner_id() &&
            ares.getMime().equals(bres.getMime()) &&
            ares.getWidth_px() == bres.getWidth_px() && 
            ares.getHeight_px() == bres.getHeight_px() &&
            ares.getSizebytes() == bres.getSizebytes()&&
            tagListsMatchInAnyOrder(ares.getTags(), bres.getTags())&&
            ((ares.isSetPreview() && bres.isSetPreview()) ? 
                ares.getPreview().equals(bres.getPreview()) : 
                (!ares.isSetPreview() && !bres.isSetPreview()))&&
            ((ares.isSetFull() && bres.isSetFull()) ? ares.getFull().equals(bres.getFull()) : 
                (!ares.isSetFull() && !bres.isSetFull()))
        ) {
            boolean adeleted;
            adeleted = ares.isSetDeleted() && ares.getDeleted() > 0;
            // The nested-resource comparison runs only when the earlier fields and deleted flags
            // agree, so deep nesting is walked only for otherwise matching resources.
            if (adeleted == (
                    bres.isSetDeleted() &&
                    bres.getDeleted() > 0) &&
                resourceListsMatchInAnyOrder(ares.getResources(), bres.getResources())
            ) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Resource version of the any-order matcher. Its element test is resourcesEqual, which can
     * call back into this method for nested resources.
     */
    private static boolean resourceListsMatchInAnyOrder(Collection<Resource> alist, Collection<Resource> blist) {
        boolean result = true;
        //check one part is null
        if (!(null==alist&&null==blist)) {

            if (!(null!=alist&&null!=blist)) {
                result = false;
            } else {
                //check if same size
                if (alist.size() != blist.size()) {
                    result = false;
                } else {
                    //check for all items, one is missing, exit early
                    for (Resource ares : alist) {
                        boolean matches = false;
                        for (Resource bres : blist) {
                            if (resourcesEqual(ares, bres)) {
                                matches = true;
                                break;
                            }
                        }
                        if (!matches) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tag version of the any-order matcher. It uses tagsEqual, so tags match on key, value and the
     * deleted rule, and [k=a, k=a] against [k=a, k=b] still returns true.
     */
    private static boolean tagListsMatchInAnyOrder(Collection<Tag> alist, Collection<Tag> blist) {
        boolean result = true;
        //check one part is null
        if (!(null==alist&&null==blist)) {

            if (!(null!=alist&&null!=blist)) {
                result = false;
            } else {
                //check if same size
                if (alist.size() != blist.size()) {
                    result = false;
                } else {
                    //check for all items, one is missing, exit early
                    for (Tag atag : alist) {
                        boolean matches = false;
                        for (Tag btag : blist) {
                            if (tagsEqual(atag, btag)) {
                                matches = true;
                                break;
                            }
                        }
                        if (!matches) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Two tags are equal when key and value are equal and both or neither count as deleted under
     * the set-and-positive rule.
     */
    private static boolean tagsEqual(Tag atag, Tag btag) {
        boolean result = false;
        if (atag.getK().equals(btag.getK()) && atag.getV().equals(btag.getV())) {
            boolean adeleted;
            adeleted = atag.isSetDeleted() && atag.getDeleted() > 0;
            if (adeleted == (btag.isSetDeleted() && btag.getDeleted() > 0)) {
                result = true;
            }
        }
        return result;
    }

    // validators
    ////////////////////////////////////////////////////////
    public static void validateNewUser(User user) throws HAMPUserException, SQLException {
        // A new user must not carry id, version, changeset id or privilege map. Each one present
        // is rejected with PERMISSION_DENIED, checked in this order, so the first one found is the
        // field reported.
        if (user.isSetId()) {
            throw new HAMPUserException(HAMPErrorCode.PERMISSION_DENIED).setParameter("User.id");
        }

        if (user.isSetVersion()) {
            throw new HAMPUserException(HAMPErrorCode.PERMISSION_DENIED).setParameter("User.version");
        }

        if (user.isSetChangeset_id()) {
            throw new HAMPUserException(HAMPErrorCode.PERMISSION_DENIED).setParameter("User.changeset_id");
        }

        if (user.isSetPrivilege_map()) {
            throw new HAMPUserException(HAMPErrorCode.PERMISSION_DENIED).setParameter("User.privilege");
        }

        // An empty display name is rejected as DATA_REQUIRED here, before validateDisplayname runs
        // its length and character checks.
        if (TextUtils.isEmpty(user.getDisplayname())) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("User.displayname");
        }

        // Runs after the new-user checks, so a user passing them still has its display name,
        // resources and tags validated.
        validateUser(user);
    }

    /**
     * Shared content checks: display name format, every resource, and every tag. Null collections
     * are skipped by the helpers.
     */
    private static void validateUser(User user) throws HAMPUserException {
        validateDisplayname(user.getDisplayname());
        validateResources(user.getResources());
        validateTags(user.getTags());
    }

    /**
     * Accepts values from -90000000 to 90000000 inclusive. Either bound itself passes; 90000001
     * fails with BAD_DATA_FORMAT.
     */
    private static void validateLatE6(int latE6) throws HAMPUserException {
        if (latE6 < -90000000) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Point.late6");
        }
        if (latE6 > 90000000) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Point.late6");
        }
    }

    /**
     * Accepts values from -180000000 to 180000000 inclusive; anything outside fails with
     * BAD_DATA_FORMAT on Point.lone6.
     */
    private static void validateLonE6(int lonE6) throws HAMPUserException {
        if (lonE6 < -180000000) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Point.lone6");
        }
        if (lonE6 > 180000000) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Point.lone6");
        }
    }

    /**
     * Accepts values from -50000 to 900000 inclusive. The error parameter reported is Point.elem.
     */
    private static void validateEleMe2(int eleMe2) throws HAMPUserException {
        if (eleMe2 < -50000) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Point.elem");
        }
        if (eleMe2 > 900000) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Point.elem");
        }
    }

    /**
     * Point validation checks presence first: late6 and lone6 must be set and the name non-empty.
     * Then it checks ranges, the title rules, description length, resources and tags, throwing on
     * the first failure.
     */
    public static void validatePoint(Point point) throws HAMPUserException {
        if (!point.isSetLate6()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Point.late6");
        }
        if (!point.isSetLone6()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Point.lone6");
        }

        if (TextUtils.isEmpty(point.getName())) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Point.name");
        }
        
        validateLatE6(point.getLate6());
        validateLonE6(point.getLone6());
        // Elevation has no presence check; the range check applies to whatever getEleme2 returns.
        validateEleMe2(point.getEleme2());
        validatePointTitle(point.getName());
        validateStringText(point.getDescription(), "Point.description");
        validateResources(point.getResources());
        validateTags(point.getTags());
    }
    
    /**
     * Short and long names must be non-empty, but have no further length or character rules.
     * Resources and tags are then validated.
     */
    public static void validateSelector(Selector selector) throws HAMPUserException{
        if (TextUtils.isEmpty(selector.getShortname())) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Selector.shortname");
        }
        if (TextUtils.isEmpty(selector.getLongname())) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Selector.longname");
        }

        validateResources(selector.getResources());
        validateTags(selector.getTags());
    }

    /**
     * Name and description are required, and then checked for length. Unlike point names, track
     * names have no character-class check.
     */
    public static void validateTrack(Track track) throws HAMPUserException {

        if (TextUtils.isEmpty(track.getName())) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Track.name");
        }
        
        if (TextUtils.isEmpty(track.getDescription())) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Track.description");
        }

        // The name must be 3 to 240 characters. The description goes through validateStringText,
        // which limits only length.
        validateTrackTitle(track.getName());
        validateStringText(track.getDescription(), "Track.description");
        validateResources(track.getResources());
        validateTags(track.getTags());
    }

    /**
     * Town data lives in the Relation's tags. Six keys are looked up in a fixed order, and the
     * first one missing decides the error. For example, tags lacking both description and sizeMi
     * report Town.description.
     */
    public static void validateTown(Relation town) throws HAMPUserException {

        // TagUtils returns Optional values, so a missing key is detected with isPresent before any
        // value is used.
        Optional<String> name = TagUtils.getStringByKey(town.getTags(), "name");
        if (!name.isPresent()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Town.name");
        }
        
        Optional<String> description = TagUtils.getStringByKey(town.getTags(), "description");
        if (!description.isPresent()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Town.description");
        }

        Optional<Integer> late6 = TagUtils.getIntByKey(town.getTags(), "late6");
        if (!late6.isPresent()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Town.latitude");
        }

        Optional<Integer> lone6 = TagUtils.getIntByKey(town.getTags(), "lone6");
        if (!lone6.isPresent()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Town.longitude");
        }

        Optional<Float> sizeMi = TagUtils.getFloatByKey(town.getTags(), "sizeMi");
        if (!sizeMi.isPresent()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Town.size");
        }

        Optional<Float> mappriority = TagUtils.getFloatByKey(town.getTags(), "mappriority");
        if (!mappriority.isPresent()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Town.mappriority");
        }

        // After the presence checks, only name and description go through further rules: the name
        // must meet point-title limits, so 3 to 27 characters. The full tag set is then validated
        // like any other.
        validatePointTitle(name.get());
        validateStringText(description.get(), "Town.description");
        validateResources(town.getResources());
        validateTags(town.getTags());
    }

    /**
     * Comment text follows the general long-text rule of 1 to 30000 characters, reported under
     * Field Report.
     */
    public static void validateComment(String text) throws HAMPUserException {
        validateStringText(text, "Field Report");
    }

    /**
     * Length is checked before the pattern, so a two-character name reports LEN_TOO_SHORT rather
     * than BAD_DATA_FORMAT.
     */
    private static void validatePointTitle(String text) throws HAMPUserException {
        if (text.length() < 3) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_SHORT).setParameter("Point.name");
        }
        if (text.length() > 27) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("Point.name");
        }

        // Rejects any control character, line separator or paragraph separator anywhere in the
        // name. A name containing a newline fails here even at a valid length.
        if (!text.matches("^[^\\p{Cc}\\p{Zl}\\p{Zp}]{1,4096}$")) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Point.name");
        }
    }

    /**
     * Only the length is limited here, 3 to 240 characters. The text is not checked against a
     * pattern.
     */
    private static void validateTrackTitle(String text) throws HAMPUserException {

        if (text.length() < 3) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_SHORT).setParameter("Track.name");
        }
        if (text.length() > 240) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("Track.name");
        }
    }

    /**
     * Used for ordinary tag keys and values: 1 to 4096 characters with no control characters or
     * line or paragraph separators. The caller's parameter name is passed into the exception.
     */
    private static void validateStringAttribute(String text, String parameter) throws HAMPUserException {
        if (text.length() < 1) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_SHORT).setParameter(parameter);
        }
        if (text.length() > 4096) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter(parameter);
        }
        if (!text.matches("^[^\\p{Cc}\\p{Zl}\\p{Zp}]{1,4096}$")) {
            throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter(parameter);
        }
    }

    /**
     * Long-text rule: 1 to 30000 characters, with no character restrictions, so newlines are
     * allowed.
     */
    private static void validateStringText(String text, String parameter) throws HAMPUserException {

        if (text.length() < 1) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_SHORT).setParameter(parameter);
        }

        if (text.length() > 30000) {
            throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter(parameter);
        }
    }

    /**
     * A null tag collection is accepted; otherwise every tag is validated and the first bad one
     * throws.
     */
    private static void validateTags(Collection<Tag> tags) throws HAMPUserException {
        if (tags != null) {
            for (Tag tag : tags) {
                validateTag(tag);
            }
        }
    }

    /**
     * A tag keyed description gets the long-text limit. For example, a 5000-character value passes
     * under key description but fails as LEN_TOO_LONG on Tag.v under any other key.
     */
    private static void validateTag(Tag tag) throws HAMPUserException {
        if ("description".equals(tag.getK())) {
            validateStringText(tag.getV(), "Description");
        } else {
            validateStringAttribute(tag.getK(), "Tag.k");
            validateStringAttribute(tag.getV(), "Tag.v");
        }
    }

    /**
     * A null display name passes here; empty names are caught only in validateNewUser. Non-null
     * names need 2 to 255 characters and none of the excluded character classes.
     */
    private static void validateDisplayname(String displayname) throws HAMPUserException {
        if (displayname != null) {
            if (displayname.length() < 2) {
                throw new HAMPUserException(HAMPErrorCode.LEN_TOO_SHORT).setParameter("User.displayname");
            }
            if (displayname.length() > 255) {
                throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("User.displayname");
            }

            if (!displayname.matches("^[^\\p{Cc}\\p{Zl}\\p{Zp}]{1,255}$")) {
                throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("User.displayname");
            }
        }
    }

    /**
     * A null collection is accepted; otherwise each resource goes through validateResource in
     * order.
     */
    private static void validateResources(Collection<Resource> resources) throws HAMPUserException {
        if (resources != null) {
            for (Resource resource : resources) {
                validateResource(resource);
            }
        }
    }

    /**
     * A null resource is skipped. The mime type and both data blocks go through validateMIME and
     * validateData, and then the full and preview blocks get their own hash and body checks.
     */
    public static void validateResource(Resource resource) throws HAMPUserException {
        if (resource != null) {
            validateMIME(resource.getMime());
            validateData(resource.getFull());
            validateData(resource.getPreview());

            // The full block must have a 16-byte body hash whenever it exists, even without a
            // body.
            if (resource.getFull() != null) {
                if (resource.getFull().getBodyHash().length != 16) {
                    throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Resource.Full.BodyHash");
                }

                if (resource.getFull().getBody() != null && resource.getFull().getBody().length > 104857600) {
                    throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("Resource.Full.Body");
                }
            }

            // For the preview, the hash length is checked here only when a body is present. The
            // size limit also applies only to a present body.
            if (resource.getPreview() != null) {
                if (resource.getPreview().getBody() != null && resource.getPreview().getBodyHash().length != 16) {
                    throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Resource.Preview.BodyHash");
                }

                if (resource.getPreview().getBody() != null && resource.getPreview().getBody().length > 104857600) {
                    throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("Resource.Preview.Body");
                }
            }
        }
    }

    /**
     * A null mime passes. Otherwise it must be 3 to 255 characters and match the pattern below.
     */
    private static void validateMIME(String mime) throws HAMPUserException {
        if (mime != null) {
            if (mime.length() < 3) {
                throw new HAMPUserException(HAMPErrorCode.LEN_TOO_SHORT).setParameter("Resource.mime");
            }

            if (mime.length() > 255) {
                throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("Resource.mime");
            }

            // The type must be letters only, then a single slash, then a subtype of letters,
            // digits, dot, underscore, plus or hyphen. image/png passes, while image/svg xml fails
            // on the space.
            if (!mime.matches("^[A-Za-z]+/[A-Za-z0-9._+-]+$")) {
                throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Resource.mime");
            }
        }
    }

    /**
     * A null block passes. Otherwise the hash must be exactly 16 bytes, and both the actual body
     * length and the declared size must not exceed 104857600.
     */
    private static void validateData(Data data) throws HAMPUserException {
        if (data != null) {
            if (data.getBodyHash().length != 16) {
                throw new HAMPUserException(HAMPErrorCode.BAD_DATA_FORMAT).setParameter("Data.hash");
            }

            if (data.getBody() != null && data.getBody().length > 104857600) {
                throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("Data.data");
            }

            // The declared size is checked separately from the body, so a block with no body still
            // fails when getSize reports more than 104857600.
            if (data.getSize() > 104857600L) {
                throw new HAMPUserException(HAMPErrorCode.LEN_TOO_LONG).setParameter("Data.data");
            }
        }
    }
}
