/*
 * Keeps the catalogue of map point attributes and turns the key/value strings or Tag lists
 * attached to a point into sets of (attribute, flag) pairs. A true flag means the attribute's
 * positive value was found and false means its negative value was found. Those sets are ordered by
 * flag and then by priority or name, and the first pair, optionally narrowed by a list of hash
 * codes, picks a single small or large icon, with strike variants for negative pairs. Icons are
 * rendered into bitmaps and map descriptors held in static concurrent caches, with a water overlay
 * layered on when a point has a positive water attribute but a non-water icon. The single instance
 * built at class load fills the shared lists, and the string parsers share static FastSplitter
 * cursors and a helper set guarded by locks.
 */
package com.taldatra.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.androidmapsextensions.impl.DelegatingMarker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.hamp.type.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Used only through getInstance(); every instance method reads the same static lists, so there is
 * one shared catalogue per process no matter how it is reached.
 */
public final class Attributes
{
    /**
     * Short category keys. Each equals the short key passed to the matching Attribute entries in
     * reLoadAttributes, such as "a" for every accommodation entry, and hasWater and
     * isTownDoNotShow compare attribute or tag keys against them.
     */
    public static final String ACCOMMODATION = "a";
    public static final String AMENITY = "e";
	public static final String BARRIER = "b";
    public static final String FOOD = "f";
    public static final String HEALTH = "h";
    public static final String MONEY = "m";
    public static final String NAVIGATION = "n";
    public static final String POI = "p";
    public static final String POWER = "r";
    public static final String SHOPPING = "s";
    public static final String TRANSPORT = "t";
    public static final String WATER = "w";
    public static final String JUNCTION = "jx";
    public static final String TOWN_ACCESS = "ta";
    public static final String TOWN_ACCESS_DIRECTIONS = "td";

    /**
     * Map descriptors keyed by drawable resource id, filled by getBitmapDescriptor on a cache miss
     * together with the bitmap they were built from.
     */
    public static final ConcurrentHashMap<Integer, BitmapDescriptor> sPointDescriptorCache = new ConcurrentHashMap<Integer, BitmapDescriptor>();
    /**
     * Descriptors for icons drawn with the water overlay, keyed by the id of the base drawable
     * rather than of the overlay.
     */
    public static final ConcurrentHashMap<Integer, BitmapDescriptor> sPointDescriptorCacheWithWater = new ConcurrentHashMap<Integer, BitmapDescriptor>();
    /**
     * Rendered bitmaps keyed by resource id, or by res * 37 + size when getBitmap is asked for a
     * fixed size; getBitmapDescriptor also stores its unscaled bitmaps here under the plain id.
     */
    public static final ConcurrentHashMap<Integer, Bitmap> sPointBitmapCache = new ConcurrentHashMap<Integer, Bitmap>();
    /**
     * Bitmaps of icons composed with the water overlay, keyed by base resource id and written
     * alongside sPointDescriptorCacheWithWater.
     */
    public static final ConcurrentHashMap<Integer, Bitmap> sPointBitmapCacheWithWater = new ConcurrentHashMap<Integer, Bitmap>();

    public static final ConcurrentHashMap<Long, BitmapDescriptor> sUserDescriptorCache = new ConcurrentHashMap<Long, BitmapDescriptor>();
    public static final ConcurrentHashMap<Long, Bitmap> sUserBitmapCache = new ConcurrentHashMap<Long, Bitmap>();
	
	/**
	 * One "All" entry per category, each with value "all" and priority 1; cleared and rebuilt by
	 * reLoadAttributes.
	 */
	private static final List<Attribute> sGroupList     = new ArrayList<Attribute>();
	/**
	 * Catalogue of concrete attributes in declaration order. Order matters: the first-match loops
	 * in getSingleIconResourceSmall(String, String, Collection) and the getAttributeSet overloads
	 * stop at the first attribute in this list whose key and value fit.
	 */
	private static final List<Attribute> sAttrList      = new ArrayList<Attribute>();
    /**
     * Orders pairs with a true flag before pairs with a false flag, then by ascending priority, so
     * the first element of a set built with it is the lowest-priority positive attribute.
     */
    private static Comparator<Pair<Attribute, Boolean>> sSortAttrPairOnPriority = new Comparator<Pair<Attribute, Boolean>>()
    {
        @Override
        public int compare(Pair<Attribute, Boolean> a1, Pair<Attribute, Boolean> a2)
        {
            int ret;
            // The flags are compared by reference; the pairs built in this class use the literals
            // true and false, which autobox to the shared Boolean constants, so reference equality
            // matches value equality for them.
            if (a1.second == a2.second)
            {
                // Lower priority values sort first. For example Water: Spring (52) and Amenity:
                // Shower (61), both positive, give Spring first. A result of 0 makes a TreeSet
                // treat the second pair as already present and leave it out.
                ret = Float.compare(a1.first.getPriority(), a2.first.getPriority());
            }
            else if (a1.second && !a2.second)
            {
                // A positive pair always precedes a negative one regardless of priority: Food:
                // Restaurant/Cafe (10, false) sorts after Amenity: Shower (61, true).
                ret = -1;
            }
            else if (!a1.second && a2.second)
            {
                ret = 1;
            }
            else
            {
                throw new IllegalStateException();
            }
            return ret;
        }
    };

    /**
     * Same flag-first rule as the priority comparator, but ties are broken by the attribute name,
     * ignoring case; used by getAlphaSortedAttributeSetForTags.
     */
    public static Comparator<Pair<Attribute, Boolean>> sSortAttrPairOnAlpha = new Comparator<Pair<Attribute, Boolean>>()
    {
        @Override
        public int compare(Pair<Attribute, Boolean> a1, Pair<Attribute, Boolean> a2)
        {
            int ret;
            if (a1.second == a2.second)
            {
                // Two pairs with the same flag and names equal apart from case compare as 0, so a
                // TreeSet keeps only the first of them.
                ret = a1.first.getName().compareToIgnoreCase(a2.first.getName());
            }
            else if (a1.second && !a2.second)
            {
                ret = -1;
            }
            else if (!a1.second && a2.second)
            {
                ret = 1;
            }
            else
            {
                throw new IllegalStateException();
            }
            return ret;
        }
    };
    /**
     * Every attribute of sAttrList paired with true, in the same order, rebuilt at the end of
     * reLoadAttributes.
     */
    private static final List<Pair<Attribute, Boolean>> sAttrPairList      = new ArrayList<Pair<Attribute, Boolean>>();

    /**
     * Returns the live list, not a copy; reLoadAttributes clears and refills this same object, so
     * a caller holding it sees the rebuilt contents after a reload.
     */
    public List<Pair<Attribute, Boolean>> getAttributeList()
    {
        return sAttrPairList;
    }


    /**
     * Read from preferences on each reload; selects whether isTownDoNotShow compares long words
     * such as "barrier" or short codes such as "b".
     */
    private boolean sTranslated = true;

    Pattern p2 = Pattern.compile("<a href=\"([a-zA-Z0-9:.\\-_/]+)\" class=\"photo-license-url\" rel=\"license cc:license\" target=\"_newtab\">[\\s\\n]*<i class=\"ui-icon-tiny-0cc\"></i>[\\s\\n]*<i class=\"ui-icon-tiny-copyright\"></i>[\\s\\n]*<span>[\\s\\n]*([a-zA-Z ]+)[\\s\\n]*</span>",
            Pattern.DOTALL);

    /**
     * Must stay declared after sGroupList, sAttrList, sAttrPairList and the priority comparator:
     * the constructor runs during static initialisation and calls reLoadAttributes, which would
     * find any static field declared below this line still null. The splitters and helper set
     * below are not touched by the constructor.
     */
    private static Attributes sInstance = new Attributes();

    public static Attributes getInstance()
    {
        return sInstance;
    }

	/**
	 * Private so that sInstance is the only instance; building it fills the static catalogue once
	 * at class load.
	 */
	private Attributes()
	{
        reLoadAttributes();
	}

	/**
	 * Rebuilds the whole catalogue from scratch: reads the translation flag, then refills the
	 * group list, the attribute list and the pair list in that order. The lists are cleared in
	 * place, so readers holding references see the new content.
	 */
	public void reLoadAttributes()
    {
        // Looks up the boolean stored under "TAGS_TRANSLATED", defaulting to true when nothing is
        // stored; the value is passed into every Attribute built below.
        sTranslated = SP.getDef().getBoolean("TAGS_TRANSLATED", true);
		// Clearing before adding keeps a second reload from doubling every group entry.
		sGroupList.clear();
        // Arguments after the name are the large, large strike, small and small strike icons, then
        // the long key and value, the short key and value, the priority and the translation flag.
        sGroupList.add(new Attribute("Accommodation: All", R.drawable.accommodation_tent2_large, R.drawable.accommodation_tent2_large_strike,
                R.drawable.accommodation_tent2_small, R.drawable.accommodation_tent2_small_strike, "accommodation", "all", "a", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Amenity: All", R.drawable.amenity_bench_large, R.drawable.amenity_bench_large_strike,
                R.drawable.amenity_bench_small, R.drawable.amenity_bench_small_strike, "amenity", "all", "e", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Barrier: All", R.drawable.barrier_barbed_wire_large, R.drawable.barrier_barbed_wire_large_strike,
                R.drawable.barrier_barbed_wire_small, R.drawable.barrier_barbed_wire_small_strike, "barrier", "all", "b", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Food: All", R.drawable.food_biergarten_large, R.drawable.food_biergarten_large_strike,
                R.drawable.food_biergarten_small, R.drawable.food_biergarten_small_strike, "food", "all", "f", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Health: All", R.drawable.health_dentist_large, R.drawable.health_dentist_large_strike,
                R.drawable.health_dentist_small, R.drawable.health_dentist_small_strike, "health", "all", "h", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Money: All", R.drawable.money_atm_large, R.drawable.money_atm_large_strike,
                R.drawable.money_atm_small, R.drawable.money_atm_small_strike, "money", "all", "m", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Navigation: All", R.drawable.navigation_place_hamlet_large, R.drawable.navigation_place_hamlet_large_strike,
                R.drawable.navigation_place_hamlet_small, R.drawable.navigation_place_hamlet_small_strike, "navigation", "all", "n", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Poi: All", R.drawable.poi_public_building_large, R.drawable.poi_public_building_large_strike,
                R.drawable.poi_public_building_small, R.drawable.poi_public_building_small_strike, "poi", "all", "p", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Power: All", R.drawable.power_tower_high2_large, R.drawable.power_tower_high2_large_strike,
                R.drawable.power_tower_high2_small, R.drawable.power_tower_high2_small_strike, "power", "all", "r", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Shopping: All", R.drawable.shopping_convenience_large, R.drawable.shopping_convenience_large_strike,
                R.drawable.shopping_convenience_small, R.drawable.shopping_convenience_small_strike, "shopping", "all", "s", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Transport: All", R.drawable.transport_airport_large, R.drawable.transport_airport_large_strike,
                R.drawable.transport_airport_small, R.drawable.transport_airport_small_strike, "transport", "all", "t", "all", 1, sTranslated));
        sGroupList.add(new Attribute("Water: All", R.drawable.water_weir_large, R.drawable.water_weir_large_strike,
                R.drawable.water_weir_small, R.drawable.water_weir_small_strike, "water", "all", "w", "all", 1, sTranslated));

        // Cleared in place for the same reason as the group list; the pair list built from it
        // afterwards depends on this list being complete.
        sAttrList.clear();
        // The four camping entries share the key "a" and differ in value ("c", "cr", "cf", "crf")
        // and priority (46 to 49), so in a priority-sorted set the plain free campsite wins over
        // the others.
        sAttrList.add(new Attribute("Accommodation: Camping (Free)", R.drawable.accommodation_tent2_large, R.drawable.accommodation_tent2_large_strike,
                R.drawable.accommodation_tent2_small, R.drawable.accommodation_tent2_small_strike, "accommodation", "campsite", "a", "c", 46, sTranslated));
        sAttrList.add(new Attribute("Accommodation: Camping (Reservations)", R.drawable.accommodation_tent2_res_large, R.drawable.accommodation_tent2_res_large_strike,
                R.drawable.accommodation_tent2_res_small, R.drawable.accommodation_tent2_res_small_strike, "accommodation", "campsite_res", "a", "cr", 47, sTranslated));
        sAttrList.add(new Attribute("Accommodation: Camping (Fee)", R.drawable.accommodation_tent2_fee_large, R.drawable.accommodation_tent2_fee_large_strike,
                R.drawable.accommodation_tent2_fee_small, R.drawable.accommodation_tent2_fee_small_strike, "accommodation", "campsite_fee", "a", "cf", 48, sTranslated));
        sAttrList.add(new Attribute("Accommodation: Camping (Reservations,Fee)", R.drawable.accommodation_tent2_res_fee_large, R.drawable.accommodation_tent2_res_fee_large_strike,
                R.drawable.accommodation_tent2_res_fee_small, R.drawable.accommodation_tent2_res_fee_small_strike, "accommodation", "campsite_res_fee", "a", "crf", 49, sTranslated));
        sAttrList.add(new Attribute("Accommodation: Shelter/Lean-to", R.drawable.accommodation_shelter2_large, R.drawable.accommodation_shelter2_large_strike,
                R.drawable.accommodation_shelter2_small, R.drawable.accommodation_shelter2_small_strike, "accommodation", "shelter", "a", "s", 44, sTranslated));
        sAttrList.add(new Attribute("Accommodation: Cabin/Hut", R.drawable.accommodation_alpinehut_large, R.drawable.accommodation_alpinehut_large_strike,
                R.drawable.accommodation_alpinehut_small, R.drawable.accommodation_alpinehut_small_strike, "accommodation", "hut", "a", "t", 43, sTranslated));
        sAttrList.add(new Attribute("Accommodation: RV Park", R.drawable.accommodation_caravan_park_large, R.drawable.accommodation_caravan_park_large_strike,
                R.drawable.accommodation_caravan_park_small, R.drawable.accommodation_caravan_park_small_strike, "accommodation", "rv_park", "a", "r", 42, sTranslated));
        sAttrList.add(new Attribute("Accommodation: Hostel/Lodge", R.drawable.accommodation_hostel_large, R.drawable.accommodation_hostel_large_strike,
                R.drawable.accommodation_hostel_small, R.drawable.accommodation_hostel_small_strike, "accommodation", "hostel", "a", "h", 40, sTranslated));
        sAttrList.add(new Attribute("Accommodation: Motel/Hotel", R.drawable.accommodation_hotel2_large, R.drawable.accommodation_hotel2_large_strike,
                R.drawable.accommodation_hotel2_small, R.drawable.accommodation_hotel2_small_strike, "accommodation", "motel", "a", "m", 41, sTranslated));
        sAttrList.add(new Attribute("Amenity: Post Office", R.drawable.amenity_post_box_large, R.drawable.amenity_post_box_large_strike,
                R.drawable.amenity_post_box_small, R.drawable.amenity_post_box_small_strike, "amenity", "post_office", "e", "p", 2, sTranslated));
        sAttrList.add(new Attribute("Amenity: Library", R.drawable.amenity_library_large, R.drawable.amenity_library_large_strike,
                R.drawable.amenity_library_small, R.drawable.amenity_library_small_strike, "amenity", "library", "e", "l", 2, sTranslated));
        sAttrList.add(new Attribute("Amenity: Laundry/Laundromat", R.drawable.amenity_laundromat_large, R.drawable.amenity_laundromat_large_strike,
                R.drawable.amenity_laundromat_small, R.drawable.amenity_laundromat_small_strike, "amenity", "laundry", "e", "y", 2, sTranslated));
        sAttrList.add(new Attribute("Amenity: Movie Theater", R.drawable.amenity_cinema2_large, R.drawable.amenity_cinema2_large_strike,
                R.drawable.amenity_cinema2_small, R.drawable.amenity_cinema2_small_strike, "amenity", "movie_theater", "e", "c", 2, sTranslated));
        sAttrList.add(new Attribute("Amenity: Shower", R.drawable.amenity_shower_large, R.drawable.amenity_shower_large_strike,
                R.drawable.amenity_shower_small, R.drawable.amenity_shower_small_strike, "amenity", "shower", "e", "s", 61, sTranslated));
        sAttrList.add(new Attribute("Amenity: Outhouse/Restroom/Toilet/Privy", R.drawable.amenity_toilets_large, R.drawable.amenity_toilets_large_strike,
                R.drawable.amenity_toilets_small, R.drawable.amenity_toilets_small_strike, "amenity", "restroom", "e", "r", 62, sTranslated));
        sAttrList.add(new Attribute("Amenity: Trash/Garbage/Dumpster", R.drawable.amenity_waste_bin_large, R.drawable.amenity_waste_bin_large_strike,
                R.drawable.amenity_waste_bin_small, R.drawable.amenity_waste_bin_small_strike, "amenity", "trash", "e", "t", 68, sTranslated));
        sAttrList.add(new Attribute("Amenity: Picnic Tables", R.drawable.amenity_picnic_large, R.drawable.amenity_picnic_large_strike,
                R.drawable.amenity_picnic_small, R.drawable.amenity_picnic_small_strike, "amenity", "picnic_tables", "e", "i", 65, sTranslated));
        sAttrList.add(new Attribute("Amenity: Bench", R.drawable.amenity_bench_large, R.drawable.amenity_bench_large_strike,
                R.drawable.amenity_bench_small, R.drawable.amenity_bench_small_strike, "amenity", "bench", "e", "e", 66, sTranslated));
        sAttrList.add(new Attribute("Amenity: Bear Box/Bear Hanger", R.drawable.amenity_bear_box_large, R.drawable.amenity_bear_box_large_strike,
                R.drawable.amenity_bear_box_small, R.drawable.amenity_bear_box_small_strike, "amenity", "bear_box", "e", "b", 72, sTranslated));
        sAttrList.add(new Attribute("Amenity: Fire Ring", R.drawable.amenity_fire_ring_large, R.drawable.amenity_fire_ring_large_strike,
                R.drawable.amenity_fire_ring_small, R.drawable.amenity_fire_ring_small_strike, "amenity", "fire_ring", "e", "f", 81, sTranslated));
        sAttrList.add(new Attribute("Amenity: Accepts Resupply Packages", R.drawable.amenity_accepts_ressuply_large, R.drawable.amenity_accepts_ressuply_large_strike,
                R.drawable.amenity_accepts_ressuply_small, R.drawable.amenity_accepts_ressuply_small_strike, "amenity", "accepts_mail", "e", "m", 79, sTranslated));
        sAttrList.add(new Attribute("Amenity: Hiker Box", R.drawable.amenity_hiker_box_large, R.drawable.amenity_hiker_box_large_strike,
                R.drawable.amenity_hiker_box_small, R.drawable.amenity_hiker_box_small_strike, "amenity", "hiker_box", "e", "x", 78, sTranslated));
        // Outlet and Pay Phone both carry priority 70; two positive pairs for them compare as
        // equal under the priority comparator, so a priority-sorted set keeps only whichever was
        // added first.
        sAttrList.add(new Attribute("Amenity: Outlet/Power/Plug", R.drawable.amenity_outlet_large, R.drawable.amenity_outlet_large_strike,
                R.drawable.amenity_outlet_small, R.drawable.amenity_outlet_small_strike, "amenity", "outlet", "e", "z", 70, sTranslated));
        sAttrList.add(new Attribute("Amenity: Pay Phone", R.drawable.amenity_payphone_large, R.drawable.amenity_payphone_large_strike,
                R.drawable.amenity_payphone_small, R.drawable.amenity_payphone_small_strike, "amenity", "pay_phone", "e", "h", 70, sTranslated));
        sAttrList.add(new Attribute("Amenity: Pets Allowed", R.drawable.amenity_pets_allowed_large, R.drawable.amenity_pets_allowed_large_strike,
                R.drawable.amenity_pets_allowed_small, R.drawable.amenity_pets_allowed_small_strike, "amenity", "pets_allowed", "e", "d", 82, sTranslated));
        sAttrList.add(new Attribute("Amenity: Pool/Hot Springs", R.drawable.amenity_swimming_outdoor_large, R.drawable.amenity_swimming_outdoor_large_strike,
                R.drawable.amenity_swimming_outdoor_small, R.drawable.amenity_swimming_outdoor_small_strike, "amenity", "pool", "e", "o", 69, sTranslated));
        // Pool/Hot Springs and Hot Tub share priority 69, with the same one-survivor effect in
        // priority-sorted sets when both are positive.
        sAttrList.add(new Attribute("Amenity: Hot Tub", R.drawable.amenity_hot_tub_large, R.drawable.amenity_hot_tub_large_strike,
                R.drawable.amenity_hot_tub_small, R.drawable.amenity_hot_tub_small_strike, "amenity", "hot_tub", "e", "u", 69, sTranslated));
        sAttrList.add(new Attribute("Amenity: Shade", R.drawable.amenity_deciduous_large, R.drawable.amenity_deciduous_large_strike,
                R.drawable.amenity_deciduous_small, R.drawable.amenity_deciduous_small_strike, "amenity", "shade", "e", "a", 67, sTranslated));
        sAttrList.add(new Attribute("Amenity: WiFi", R.drawable.amenity_wifi_large, R.drawable.amenity_wifi_large_strike,
                R.drawable.amenity_wifi_small, R.drawable.amenity_wifi_small_strike, "amenity", "wifi", "e", "w", 74, sTranslated));
        sAttrList.add(new Attribute("Amenity: AT&T Reception", R.drawable.amenity_reception_att_large, R.drawable.amenity_reception_att_large_strike,
                R.drawable.amenity_reception_att_small, R.drawable.amenity_reception_att_small_strike, "amenity", "att", "e", "ra", 75, sTranslated));
        sAttrList.add(new Attribute("Amenity: Verizon Reception", R.drawable.amenity_reception_verizon_large, R.drawable.amenity_reception_verizon_large_strike,
                R.drawable.amenity_reception_verizon_small, R.drawable.amenity_reception_verizon_small_strike, "amenity", "verizon", "e", "rv", 76, sTranslated));
        sAttrList.add(new Attribute("Amenity: T-Mobile Reception", R.drawable.amenity_reception_tmobile_large, R.drawable.amenity_reception_tmobile_large_strike,
                R.drawable.amenity_reception_tmobile_small, R.drawable.amenity_reception_tmobile_small_strike, "amenity", "tmobile", "e", "rt", 77, sTranslated));
        sAttrList.add(new Attribute("Amenity: US Cellular Reception", R.drawable.amenity_reception_uscellular_large, R.drawable.amenity_reception_uscellular_large_strike,
                R.drawable.amenity_reception_uscellular_small, R.drawable.amenity_reception_uscellular_small_strike, "amenity", "uscellular", "e", "ru", 78, sTranslated));
		sAttrList.add(new Attribute("Barrier: Trail Obstruction/Damage", R.drawable.barrier_work_needed_large, R.drawable.barrier_work_needed_large_strike, 
				R.drawable.barrier_work_needed_small, R.drawable.barrier_work_needed_small_strike, "barrier", "trail_damage", "b", "d", 140, sTranslated));
		sAttrList.add(new Attribute("Barrier: Cattle Guard", R.drawable.barrier_cattle_guard2_large, R.drawable.barrier_cattle_guard2_large_strike, 
				R.drawable.barrier_cattle_guard2_small, R.drawable.barrier_cattle_guard2_small_strike, "barrier", "cattle_guard", "b", "t", 141, sTranslated));
        sAttrList.add(new Attribute("Barrier: Gate", R.drawable.barrier_kissing_gate_large, R.drawable.barrier_kissing_gate_large_strike,
           		R.drawable.barrier_kissing_gate_small, R.drawable.barrier_kissing_gate_small_strike, "barrier", "gate", "b", "g", 142, sTranslated));
		sAttrList.add(new Attribute("Barrier: Fence", R.drawable.barrier_barbed_wire_large, R.drawable.barrier_barbed_wire_large_strike, 
				R.drawable.barrier_barbed_wire_small, R.drawable.barrier_barbed_wire_small_strike, "barrier", "fence", "b", "f", 143, sTranslated));
		sAttrList.add(new Attribute("Barrier: Horse Corral", R.drawable.barrier_corral_large, R.drawable.barrier_corral_large_strike, 
				R.drawable.barrier_corral_small, R.drawable.barrier_corral_small_strike, "barrier", "corral", "b", "c", 144, sTranslated));
		sAttrList.add(new Attribute("Barrier: Toll Booth", R.drawable.barrier_toll_booth_large, R.drawable.barrier_toll_booth_large_strike, 
				R.drawable.barrier_toll_booth_small, R.drawable.barrier_toll_booth_small_strike, "barrier", "toll_booth", "b", "o", 145, sTranslated));		
		sAttrList.add(new Attribute("Barrier: Leash Pets", R.drawable.barrier_pets_on_leash_large, R.drawable.barrier_pets_on_leash_large_strike, 
				R.drawable.barrier_pets_on_leash_small, R.drawable.barrier_pets_on_leash_small_strike, "barrier", "pets_on_leash", "b", "p", 146, sTranslated));
		sAttrList.add(new Attribute("Barrier: No Dogs", R.drawable.barrier_no_dogs_large, R.drawable.barrier_no_dogs_large_strike, 
				R.drawable.barrier_no_dogs_small, R.drawable.barrier_no_dogs_small_strike, "barrier", "no_dogs", "b", "n", 146, sTranslated));
        sAttrList.add(new Attribute("Food: Bar/Pub", R.drawable.food_biergarten_large, R.drawable.food_biergarten_large_strike,
                R.drawable.food_biergarten_small, R.drawable.food_biergarten_small_strike, "food", "pub", "f", "p", 12, sTranslated));
        sAttrList.add(new Attribute("Food: Coffee Shop", R.drawable.food_cafe_large, R.drawable.food_cafe_large_strike,
                R.drawable.food_cafe_small, R.drawable.food_cafe_small_strike, "food", "cafe", "f", "c", 11, sTranslated));
        sAttrList.add(new Attribute("Food: Restaurant/Cafe", R.drawable.food_restaurant_large, R.drawable.food_restaurant_large_strike,
                R.drawable.food_restaurant_small, R.drawable.food_restaurant_small_strike, "food", "restaurant", "f", "r", 10, sTranslated));
		sAttrList.add(new Attribute("Health: Dispensary", R.drawable.health_cannabis_large, R.drawable.health_cannabis_large_strike, 
				R.drawable.health_cannabis_small, R.drawable.health_cannabis_small_strike, "health", "cannabis", "h", "c", 84, sTranslated));
		sAttrList.add(new Attribute("Health: Dentist", R.drawable.health_dentist_large, R.drawable.health_dentist_large_strike, 
				R.drawable.health_dentist_small, R.drawable.health_dentist_small_strike, "health", "dentist", "h", "d", 82, sTranslated));
        sAttrList.add(new Attribute("Health: Doctor", R.drawable.health_doctors_large, R.drawable.health_doctors_large_strike,
                R.drawable.health_doctors_small, R.drawable.health_doctors_small_strike, "health", "doctor", "h", "m", 80, sTranslated));
        sAttrList.add(new Attribute("Health: Pharmacy", R.drawable.health_pharmacy_large, R.drawable.health_pharmacy_large_strike,
                R.drawable.health_pharmacy_small, R.drawable.health_pharmacy_small_strike, "health", "pharmacy", "h", "p", 81, sTranslated));
        sAttrList.add(new Attribute("Health: Veterinarian", R.drawable.health_vet_large, R.drawable.health_vet_large_strike,
                R.drawable.health_vet_small, R.drawable.health_vet_small_strike, "health", "vet", "h", "v", 83, sTranslated));
        sAttrList.add(new Attribute("Money: ATM", R.drawable.money_atm_large, R.drawable.money_atm_large_strike,
                R.drawable.money_atm_small, R.drawable.money_atm_small_strike, "money", "atm", "m", "a", 90, sTranslated));
        sAttrList.add(new Attribute("Money: Bank", R.drawable.money_bank_large, R.drawable.money_bank_large_strike,
                R.drawable.money_bank_small, R.drawable.money_bank_small_strike, "money", "bank", "m", "b", 91, sTranslated));
		sAttrList.add(new Attribute("Money: Credit Cards Accepted", R.drawable.money_accepts_cards_large, R.drawable.money_accepts_cards_large_strike, 
				R.drawable.money_accepts_cards_small, R.drawable.money_accepts_cards_small_strike, "money", "accepts_cards", "m", "c", 200, sTranslated));
		sAttrList.add(new Attribute("Navigation: Trailhead", R.drawable.navigation_place_hamlet_large, R.drawable.navigation_place_hamlet_large_strike, 
				R.drawable.navigation_place_hamlet_small, R.drawable.navigation_place_hamlet_small_strike, "navigation", "trailhead", "n", "h", 138, sTranslated));
		sAttrList.add(new Attribute("Navigation: Trail Junction", R.drawable.navigation_place_city_large, R.drawable.navigation_place_city_large_strike, 
				R.drawable.navigation_place_city_small, R.drawable.navigation_place_city_small_strike, "navigation", "trail_junction", "n", "x", 134, sTranslated));
		sAttrList.add(new Attribute("Navigation: Trail Sign", R.drawable.navigation_guidepost_large, R.drawable.navigation_guidepost_large_strike, 
				R.drawable.navigation_guidepost_small, R.drawable.navigation_guidepost_small_strike, "navigation", "trail_sign", "n", "s", 133, sTranslated));
		sAttrList.add(new Attribute("Navigation: Trail Register", R.drawable.navigation_trail_register_large, R.drawable.navigation_trail_register_large_strike, 
				R.drawable.navigation_trail_register_small, R.drawable.navigation_trail_register_small_strike, "navigation", "register", "n", "g", 132, sTranslated));
		sAttrList.add(new Attribute("Navigation: Visitor Center", R.drawable.navigation_information_large, R.drawable.navigation_information_large_strike, 
				R.drawable.navigation_information_small, R.drawable.navigation_information_small_strike, "navigation", "visitor_center", "n", "v", 130, sTranslated));
		sAttrList.add(new Attribute("Navigation: Map", R.drawable.navigation_map_large, R.drawable.navigation_map_large_strike, 
				R.drawable.navigation_map_small, R.drawable.navigation_map_small_strike, "navigation", "map", "n", "m", 131, sTranslated));
		// Bridge, Overpass, Cairn, Ford and Tunnel all use priority 135; in a priority-sorted set,
		// positive pairs for several of them collapse to the first one added.
		sAttrList.add(new Attribute("Navigation: Bridge", R.drawable.navigation_bridge_large, R.drawable.navigation_bridge_large_strike, 
				R.drawable.navigation_bridge_small, R.drawable.navigation_bridge_small_strike, "navigation", "bridge", "n", "b", 135, sTranslated));	
		sAttrList.add(new Attribute("Navigation: Overpass", R.drawable.navigation_overpass_large, R.drawable.navigation_overpass_large_strike, 
				R.drawable.navigation_overpass_small, R.drawable.navigation_overpass_small_strike, "navigation", "overpass", "n", "o", 135, sTranslated));
		sAttrList.add(new Attribute("Navigation: Cairn", R.drawable.navigation_cairn_large, R.drawable.navigation_cairn_large_strike, 
				R.drawable.navigation_cairn_small, R.drawable.navigation_cairn_small_strike, "navigation", "cairn", "n", "c", 135, sTranslated));	
		sAttrList.add(new Attribute("Navigation: Ford", R.drawable.navigation_ford_large, R.drawable.navigation_ford_large_strike, 
				R.drawable.navigation_ford_small, R.drawable.navigation_ford_small_strike, "navigation", "ford", "n", "f", 135, sTranslated));
		sAttrList.add(new Attribute("Navigation: Tunnel", R.drawable.navigation_tunnel_large, R.drawable.navigation_tunnel_large_strike,
				R.drawable.navigation_tunnel_small, R.drawable.navigation_tunnel_small_strike, "navigation", "tunnel", "n", "t", 135, sTranslated));
		sAttrList.add(new Attribute("Navigation: Road Crossing", R.drawable.navigation_road1_large, R.drawable.navigation_road1_large_strike, 
				R.drawable.navigation_road1_small, R.drawable.navigation_road1_small_strike, "navigation", "road_crossing", "n", "r", 136, sTranslated));
		sAttrList.add(new Attribute("Navigation: Railroad Tracks", R.drawable.navigation_railroad_tracks_large, R.drawable.navigation_railroad_tracks_large_strike, 
				R.drawable.navigation_railroad_tracks_small, R.drawable.navigation_railroad_tracks_small_strike, "navigation", "rr_tracks", "n", "k", 137, sTranslated));
		sAttrList.add(new Attribute("Navigation: Boundary Line", R.drawable.navigation_boundary_line2_large, R.drawable.navigation_boundary_line2_large_strike, 
				R.drawable.navigation_boundary_line2_small, R.drawable.navigation_boundary_line2_small_strike, "navigation", "boundary_line", "n", "l", 139, sTranslated));
		sAttrList.add(new Attribute("Poi: Beach", R.drawable.poi_beach_large, R.drawable.poi_beach_large_strike, 
				R.drawable.poi_beach_small, R.drawable.poi_beach_small_strike, "poi", "beach", "p", "b", 119, sTranslated));
		sAttrList.add(new Attribute("Poi: Cave", R.drawable.poi_cave_large, R.drawable.poi_cave_large_strike, 
				R.drawable.poi_cave_small, R.drawable.poi_cave_small_strike, "poi", "cave", "p", "e", 118, sTranslated));
		sAttrList.add(new Attribute("Poi: Church", R.drawable.poi_christian_large, R.drawable.poi_christian_large_strike, 
				R.drawable.poi_christian_small, R.drawable.poi_christian_small_strike, "poi", "church", "p", "h", 116, sTranslated));
		sAttrList.add(new Attribute("Poi: House", R.drawable.poi_public_building_large, R.drawable.poi_public_building_large_strike, 
				R.drawable.poi_public_building_small, R.drawable.poi_public_building_small_strike, "poi", "house", "p", "u", 117, sTranslated));
		// Priority 1 is the lowest value in this list, so a positive Town pair sorts ahead of
		// every other positive attribute.
		sAttrList.add(new Attribute("Poi: Town", R.drawable.poi_estateagent3_large, R.drawable.poi_estateagent3_large_strike, 
				R.drawable.poi_estateagent3_small, R.drawable.poi_estateagent3_small_strike, "poi", "town", "p", "t", 1, sTranslated));
		sAttrList.add(new Attribute("Poi: City Hall", R.drawable.poi_town_hall2_large, R.drawable.poi_town_hall2_large_strike, 
				R.drawable.poi_town_hall2_small, R.drawable.poi_town_hall2_small_strike, "poi", "city_hall", "p", "i", 114,  sTranslated));
		sAttrList.add(new Attribute("Poi: Fire Tower", R.drawable.poi_tower_lookout_large, R.drawable.poi_tower_lookout_large_strike, 
				R.drawable.poi_tower_lookout_small, R.drawable.poi_tower_lookout_small_strike, "poi", "fire_tower", "p", "f", 115, sTranslated));
		sAttrList.add(new Attribute("Poi: Meadow", R.drawable.poi_meadow_large, R.drawable.poi_meadow_large_strike,
				R.drawable.poi_meadow_small, R.drawable.poi_meadow_small_strike, "poi", "meadow", "p", "w", 120, sTranslated));
		sAttrList.add(new Attribute("Poi: Mine", R.drawable.poi_mine_large, R.drawable.poi_mine_large_strike, 
				R.drawable.poi_mine_small, R.drawable.poi_mine_small_strike, "poi", "mine", "p", "m", 120, sTranslated));
		
        // Monument and Summit share priority 3, while Pass/Saddle at 2 sorts ahead of both.
        sAttrList.add(new Attribute("Poi: Monument", R.drawable.poi_monument_large, R.drawable.poi_monument_large_strike,
                R.drawable.poi_monument_small, R.drawable.poi_monument_small_strike, "poi", "monument", "p", "n", 3, sTranslated));
        sAttrList.add(new Attribute("Poi: Pass/Saddle", R.drawable.poi_mountain_pass_large, R.drawable.poi_mountain_pass_large_strike,
                R.drawable.poi_mountain_pass_small, R.drawable.poi_mountain_pass_small_strike, "poi", "pass", "p", "p", 2, sTranslated));
        sAttrList.add(new Attribute("Poi: Ranger Station", R.drawable.poi_estateagent2_large, R.drawable.poi_estateagent2_large_strike,
                R.drawable.poi_estateagent2_small, R.drawable.poi_estateagent2_small_strike, "poi", "ranger_station", "p", "r", 44, sTranslated));

        sAttrList.add(new Attribute("Poi: Chairlift", R.drawable.poi_chairlift_large, R.drawable.poi_chairlift_large_strike,
                R.drawable.poi_chairlift_small, R.drawable.poi_chairlift_small_strike, "poi", "chairlift", "p", "z", 113, sTranslated));
        sAttrList.add(new Attribute("Poi: Ski Resort", R.drawable.poi_skiing_downhill_large, R.drawable.poi_skiing_downhill_large_strike,
                R.drawable.poi_skiing_downhill_small, R.drawable.poi_skiing_downhill_small_strike, "poi", "ski_resort", "p", "k", 113, sTranslated));
		sAttrList.add(new Attribute("Poi: Summit", R.drawable.poi_peak2_large, R.drawable.poi_peak2_large_strike,
				R.drawable.poi_peak2_small, R.drawable.poi_peak2_small_strike, "poi", "summit", "p", "s", 3, sTranslated));	
        sAttrList.add(new Attribute("Poi: Tourist Attraction", R.drawable.poi_attraction_large, R.drawable.poi_attraction_large_strike,
                R.drawable.poi_attraction_small, R.drawable.poi_attraction_small_strike, "poi", "attraction", "p", "c", 121, sTranslated));
        sAttrList.add(new Attribute("Poi: Trail Angel", R.drawable.poi_trail_angel_large, R.drawable.poi_trail_angel_large_strike,
                R.drawable.poi_trail_angel_small, R.drawable.poi_trail_angel_small_strike, "poi", "trail_angel", "p", "a", 111, sTranslated));
        sAttrList.add(new Attribute("Poi: Trail Magic", R.drawable.poi_confectionery_large, R.drawable.poi_confectionery_large_strike,
                R.drawable.poi_confectionery_small, R.drawable.poi_confectionery_small_strike, "poi", "trail_magic", "p", "g", 4, sTranslated));
        sAttrList.add(new Attribute("Poi: View", R.drawable.poi_camera_large, R.drawable.poi_camera_large_strike,
                R.drawable.poi_camera_small, R.drawable.poi_camera_small_strike, "poi", "view", "p", "v", 123, sTranslated));
        sAttrList.add(new Attribute("Poi: Other", R.drawable.poi_point_of_interest_large, R.drawable.poi_point_of_interest_large_strike,
                R.drawable.poi_point_of_interest_small, R.drawable.poi_point_of_interest_small_strike, "poi", "other", "p", "o", 124, sTranslated));

        sAttrList.add(new Attribute("Poi: Dry Wash", R.drawable.poi_dry_wash_large, R.drawable.poi_dry_wash_large_strike,
                R.drawable.poi_dry_wash_small, R.drawable.poi_dry_wash_small_strike, "poi", "dry_wash", "p", "d", 125, sTranslated));
        sAttrList.add(new Attribute("Poi: Windmill", R.drawable.poi_windmill_large, R.drawable.poi_windmill_large_strike,
                R.drawable.poi_windmill_small, R.drawable.poi_windmill_small_strike, "poi", "windmill", "p", "l", 126, sTranslated));
        sAttrList.add(new Attribute("Poi: Canyon", R.drawable.poi_canyon_large, R.drawable.poi_canyon_large_strike,
                R.drawable.poi_canyon_small, R.drawable.poi_canyon_small_strike, "poi", "canyon", "p", "y", 127, sTranslated));
        sAttrList.add(new Attribute("Poi: Arch", R.drawable.poi_arch_large, R.drawable.poi_arch_large_strike,
                R.drawable.poi_arch_small, R.drawable.poi_arch_small_strike, "poi", "arch", "p", "x", 128, sTranslated));
        sAttrList.add(new Attribute("Poi: Danger", R.drawable.poi_danger_large, R.drawable.poi_danger_large_strike,
                R.drawable.poi_danger_small, R.drawable.poi_danger_small_strike, "poi", "danger", "p", "j", 129, sTranslated));


		sAttrList.add(new Attribute("Power: High Power Line", R.drawable.power_tower_high2_large, R.drawable.power_tower_high2_large_strike, 
				R.drawable.power_tower_high2_small, R.drawable.power_tower_high2_small_strike, "power", "line_high", "r", "h", 150, sTranslated));
		sAttrList.add(new Attribute("Power: Low Power Line", R.drawable.power_tower_low_large, R.drawable.power_tower_low_large_strike, 
				R.drawable.power_tower_low_small, R.drawable.power_tower_low_small_strike, "power", "line_low", "r", "l", 151, sTranslated));
		sAttrList.add(new Attribute("Power: Pipeline", R.drawable.power_pipeline_large, R.drawable.power_pipeline_large_strike, 
				R.drawable.power_pipeline_small, R.drawable.power_pipeline_small_strike, "power", "pipeline", "r", "p", 154, sTranslated));
		sAttrList.add(new Attribute("Power: Radio Antenna", R.drawable.power_radio_antenna_large, R.drawable.power_radio_antenna_large_strike, 
				R.drawable.power_radio_antenna_small, R.drawable.power_radio_antenna_small_strike, "power", "antenna", "r", "a", 152, sTranslated));
		sAttrList.add(new Attribute("Power: Substation", R.drawable.power_substation_large, R.drawable.power_substation_large_strike, 
				R.drawable.power_substation_small, R.drawable.power_substation_small_strike, "power", "substation", "r", "s", 153, sTranslated));
        sAttrList.add(new Attribute("Shopping: Vending Machine", R.drawable.shopping_vending_machine_large, R.drawable.shopping_vending_machine_large_strike,
		   		R.drawable.shopping_vending_machine_small, R.drawable.shopping_vending_machine_small_strike, "shopping", "vending", "s", "v", 28, sTranslated));
        sAttrList.add(new Attribute("Shopping: Gas Station", R.drawable.shopping_fuel_large, R.drawable.shopping_fuel_large_strike,
                R.drawable.shopping_fuel_small, R.drawable.shopping_fuel_small_strike, "shopping", "gas_station", "s", "g", 25, sTranslated));
        sAttrList.add(new Attribute("Shopping: Convenience Store", R.drawable.shopping_convenience_large, R.drawable.shopping_convenience_large_strike,
                R.drawable.shopping_convenience_small, R.drawable.shopping_convenience_small_strike, "shopping", "convenience", "s", "o", 24, sTranslated));
        sAttrList.add(new Attribute("Shopping: Grocery Store", R.drawable.shopping_supermarket_large, R.drawable.shopping_supermarket_large_strike,
                R.drawable.shopping_supermarket_small, R.drawable.shopping_supermarket_small_strike, "shopping", "grocery_store", "s", "r", 21, sTranslated));
        sAttrList.add(new Attribute("Shopping: Supermarket", R.drawable.shopping_department_store_large, R.drawable.shopping_department_store_large_strike,
                R.drawable.shopping_department_store_small, R.drawable.shopping_department_store_small_strike, "shopping", "supermarket", "s", "s", 22, sTranslated));
        sAttrList.add(new Attribute("Shopping: Bakery", R.drawable.shopping_bakery_large, R.drawable.shopping_bakery_large_strike,
                R.drawable.shopping_bakery_small, R.drawable.shopping_bakery_small_strike, "shopping", "bakery", "s", "b", 26, sTranslated));
        sAttrList.add(new Attribute("Shopping: Liquor Store", R.drawable.shopping_liquor_store2_large, R.drawable.shopping_liquor_store2_large_strike,
                R.drawable.shopping_liquor_store2_small, R.drawable.shopping_liquor_store2_small_strike, "shopping", "liquor", "s", "q", 27, sTranslated));
        sAttrList.add(new Attribute("Shopping: Auto Parts", R.drawable.shopping_car_repair_large, R.drawable.shopping_car_repair_large_strike,
                R.drawable.shopping_car_repair_small, R.drawable.shopping_car_repair_small_strike, "shopping", "car_parts", "s", "c", 31, sTranslated));
        sAttrList.add(new Attribute("Shopping: Hardware Store", R.drawable.shopping_hardware_store_large, R.drawable.shopping_hardware_store_large_strike,
                R.drawable.shopping_hardware_store_small, R.drawable.shopping_hardware_store_small_strike, "shopping", "hardware", "s", "h", 29, sTranslated));
        sAttrList.add(new Attribute("Shopping: Bookstore", R.drawable.shopping_book_large, R.drawable.shopping_book_large_strike,
                R.drawable.shopping_book_small, R.drawable.shopping_book_small_strike, "shopping", "bookstore", "s", "k", 30, sTranslated));
        sAttrList.add(new Attribute("Shopping: Bike Shop", R.drawable.shopping_bicycle_large, R.drawable.shopping_bicycle_large_strike,
                R.drawable.shopping_bicycle_small, R.drawable.shopping_bicycle_small_strike, "shopping", "bike", "s", "i", 32, sTranslated));
        sAttrList.add(new Attribute("Shopping: Outfitter", R.drawable.shopping_clothes_large, R.drawable.shopping_clothes_large_strike,
                R.drawable.shopping_clothes_small, R.drawable.shopping_clothes_small_strike, "shopping", "outfitter", "s", "f", 23, sTranslated));
        sAttrList.add(new Attribute("Shopping: Fuel Canisters Available", R.drawable.shopping_canister_large, R.drawable.shopping_canister_large_strike,
                R.drawable.shopping_canister_small, R.drawable.shopping_canister_small_strike, "shopping", "canister", "s", "n", 33, sTranslated));
        sAttrList.add(new Attribute("Shopping: Heet Available", R.drawable.shopping_heet_large, R.drawable.shopping_heet_large_strike,
                R.drawable.shopping_heet_small, R.drawable.shopping_heet_small_strike, "shopping", "heet", "s", "e", 34, sTranslated));
        sAttrList.add(new Attribute("Shopping: Feed & Tack", R.drawable.shopping_feed_tack_large, R.drawable.shopping_feed_tack_large_strike,
                R.drawable.shopping_feed_tack_small, R.drawable.shopping_feed_tack_small_strike, "shopping", "feed_tack", "s", "t", 34, sTranslated));
        sAttrList.add(new Attribute("Transport: Airport", R.drawable.transport_airport_large, R.drawable.transport_airport_large_strike,
                R.drawable.transport_airport_small, R.drawable.transport_airport_small_strike, "transport", "airport", "t", "a", 100, sTranslated));
        sAttrList.add(new Attribute("Transport: Airstrip", R.drawable.transport_airstrip_large, R.drawable.transport_airstrip_large_strike,
                R.drawable.transport_airstrip_small, R.drawable.transport_airstrip_small_strike, "transport", "airstrip", "t", "i", 100, sTranslated));
        sAttrList.add(new Attribute("Transport: Boat Launch", R.drawable.transport_boat_launch_large, R.drawable.transport_boat_launch_large_strike,
                R.drawable.transport_boat_launch_small, R.drawable.transport_boat_launch_small_strike, "transport", "boat_launch", "t", "o", 100, sTranslated));
        sAttrList.add(new Attribute("Transport: Bus Stop/Shuttle", R.drawable.transport_bus_stop_large, R.drawable.transport_bus_stop_large_strike,
                R.drawable.transport_bus_stop_small, R.drawable.transport_bus_stop_small_strike, "transport", "bus_stop", "t", "s", 102, sTranslated));
        sAttrList.add(new Attribute("Transport: Water Taxi", R.drawable.transport_marina_large, R.drawable.transport_marina_large_strike,
                R.drawable.transport_marina_small, R.drawable.transport_marina_small_strike, "transport", "water_taxi", "t", "w", 103, sTranslated));
        sAttrList.add(new Attribute("Transport: Parking Lot", R.drawable.transport_parking_car_large, R.drawable.transport_parking_car_large_strike,
                R.drawable.transport_parking_car_small, R.drawable.transport_parking_car_small_strike, "transport", "parking_lot", "t", "p", 106, sTranslated));
        sAttrList.add(new Attribute("Transport: Bike Rental", R.drawable.transport_rental_bicycle_large, R.drawable.transport_rental_bicycle_large_strike,
                R.drawable.transport_rental_bicycle_small, R.drawable.transport_rental_bicycle_small_strike, "transport", "bike_rental", "t", "b", 105, sTranslated));
        sAttrList.add(new Attribute("Transport: Car Rental", R.drawable.transport_rental_car_large, R.drawable.transport_rental_car_large_strike,
                R.drawable.transport_rental_car_small, R.drawable.transport_rental_car_small_strike, "transport", "car_rental", "t", "c", 104, sTranslated));
        sAttrList.add(new Attribute("Transport: Train Station", R.drawable.transport_train_station2_large, R.drawable.transport_train_station2_large_strike,
                R.drawable.transport_train_station2_small, R.drawable.transport_train_station2_small_strike, "transport", "train_station", "t", "t", 101, sTranslated));
        // Every water entry uses the short key "w", which hasWater and setIconAndMapPriority test
        // to decide on the water overlay.
        sAttrList.add(new Attribute("Water: Spring", R.drawable.water_unknown3_large, R.drawable.water_unknown3_large_strike,
                R.drawable.water_unknown3_small, R.drawable.water_unknown3_small_strike, "water", "spring", "w", "p", 52, sTranslated));
        sAttrList.add(new Attribute("Water: Creek/Stream", R.drawable.water_weir_large, R.drawable.water_weir_large_strike,
                R.drawable.water_weir_small, R.drawable.water_weir_small_strike, "water", "stream", "w", "s", 53, sTranslated));
        sAttrList.add(new Attribute("Water: River", R.drawable.water_stream_large, R.drawable.water_stream_large_strike,
                R.drawable.water_stream_small, R.drawable.water_stream_small_strike, "water", "river", "w", "r", 54, sTranslated));
        sAttrList.add(new Attribute("Water: Waterfall", R.drawable.water_waterfall_large, R.drawable.water_waterfall_large_strike,
                R.drawable.water_waterfall_small, R.drawable.water_waterfall_small_strike, "water", "waterfall", "w", "f", 57, sTranslated));
        sAttrList.add(new Attribute("Water: Dam", R.drawable.water_dam_large, R.drawable.water_dam_large_strike,
                R.drawable.water_dam_small, R.drawable.water_dam_small_strike, "water", "dam", "w", "d", 58, sTranslated));
        sAttrList.add(new Attribute("Water: Lake/Pond", R.drawable.water_lake_large, R.drawable.water_lake_large_strike,
                R.drawable.water_lake_small, R.drawable.water_lake_small_strike, "water", "lake", "w", "l", 58, sTranslated));
        sAttrList.add(new Attribute("Water: Cache", R.drawable.water_pub_large, R.drawable.water_pub_large_strike,
                R.drawable.water_pub_small, R.drawable.water_pub_small_strike, "water", "cache", "w", "c", 55, sTranslated));
        sAttrList.add(new Attribute("Water: Tank/Guzzler", R.drawable.water_tower_large, R.drawable.water_tower_large_strike,
                R.drawable.water_tower_small, R.drawable.water_tower_small_strike, "water", "tank", "w", "t", 56, sTranslated));
        sAttrList.add(new Attribute("Water: Spigot/Tap/Fountain/Faucet", R.drawable.water_drinkingtap_large, R.drawable.water_drinkingtap_large_strike,
                R.drawable.water_drinkingtap_small, R.drawable.water_drinkingtap_small_strike, "water", "spigot", "w", "g", 51, sTranslated));
        sAttrList.add(new Attribute("Water: Riffle/Rapid", R.drawable.water_riffle_large, R.drawable.water_riffle_large_strike,
                R.drawable.water_riffle_small, R.drawable.water_riffle_small_strike, "water", "riffle", "w", "i", 59, sTranslated));

		// Rebuilt last so that it mirrors the freshly filled sAttrList.
		sAttrPairList.clear();
        // Holds only the (mNewK, mNewV) pairs seen so far and exists to spot repeats.
        List<Pair<String, String>> newPairList = new ArrayList<Pair<String, String>>();
		for (Attribute a : sAttrList)
		{
            Pair<String,String> pnew = new Pair<String, String>(a.mNewK, a.mNewV);

            // List.contains makes this check quadratic in the catalogue size, which stays small
            // here; a repeated pair is logged with its two strings.
            if (newPairList.contains(pnew))
            {
                Log.e("e", "dupe:" + pnew.first + " " + pnew.second);
                Log.e("e", (String)null);
            }
            newPairList.add(pnew);
            // Each attribute is offered as positive; the flag in this list does not come from any
            // tag.
            sAttrPairList.add(new Pair<Attribute, Boolean>(a, true));
		}
	}

    /**
     * Convenience form without the verbose flag; the result is the same as the three-argument
     * form.
     */
    public boolean isTownDoNotShow(String ks, String vs)
    {
        return isTownDoNotShow(ks, vs, false);
    }

    /**
     * Walks the key and value chunks in step and returns false as soon as one chunk falls in a
     * town-visible category; when no chunk does, or when ks or vs is null, it returns true.
     * Example in translated mode: keys "w" then "e" return false on the second chunk because
     * AMENITY matches; keys "w" then "b" return true.
     */
    public boolean isTownDoNotShow(String ks, String vs, boolean verbose)
    {
        boolean result = false;
        // FAST_SPLITTER_KS is the lock for both shared splitters, so every method that moves
        // either one must hold it.
        synchronized (FAST_SPLITTER_KS)
        {
            if (ks != null && vs != null)
            {
                // Both splitters are reset here; leftover positions from an earlier call would
                // otherwise skew the chunk boundaries.
                FAST_SPLITTER_KS.setStr(ks);
                FAST_SPLITTER_VS.setStr(vs);                  
                while (FAST_SPLITTER_KS.next())
                {
                    // A key chunk without a value chunk is rejected; extra value chunks after the
                    // last key are never read and cause no error.
                    if (!FAST_SPLITTER_VS.next())
                    {
                        throw new IllegalStateException("ks and vs length does not match! ks=" + ks + " vs=" + vs);
                    }

                    // Untranslated strings use the long category words and value strings with a
                    // ":1" suffix, for example "visitor_center:1".
                    if (!sTranslated)
                    {
                        if (FAST_SPLITTER_KS.matches("accommodation") ||
                                FAST_SPLITTER_KS.matches("amenity") ||
                                FAST_SPLITTER_KS.matches("food") ||
                                FAST_SPLITTER_KS.matches("health") ||
                                FAST_SPLITTER_KS.matches("money") ||
                                (FAST_SPLITTER_KS.matches("navigation") && FAST_SPLITTER_VS.matches("visitor_center:1")) ||
                                (FAST_SPLITTER_KS.matches("poi") && !FAST_SPLITTER_VS.matches("summit:1") && !FAST_SPLITTER_VS.matches("pass:1")) ||
                                FAST_SPLITTER_KS.matches("shopping") ||
                                (FAST_SPLITTER_KS.matches("transport") && !FAST_SPLITTER_VS.matches("parking_lot:1")))
                        {
                            // result is still false here, so the method reports that the point is
                            // shown.
                            return result;
                        }
                    }
                    else
                    {
                        // Same categories as the untranslated branch, written with the short
                        // constants; because && binds tighter than ||, the navigation test needs
                        // both the key and the "v:1" value.
                        if (FAST_SPLITTER_KS.matches(ACCOMMODATION) || //Accommodation: All
                                FAST_SPLITTER_KS.matches(AMENITY) || //Amenity: All
                                FAST_SPLITTER_KS.matches(FOOD) || //Food: All
                                FAST_SPLITTER_KS.matches(HEALTH) || //Health: All
                                FAST_SPLITTER_KS.matches(MONEY) || //Money: All
                                (FAST_SPLITTER_KS.matches(NAVIGATION)) && FAST_SPLITTER_VS.matches("v:1") || //Navigation: Visitor Center only
                                (FAST_SPLITTER_KS.matches(POI) && (!(FAST_SPLITTER_VS.matches("s:1") || FAST_SPLITTER_VS.matches("p:1")))) || //POI: All except Summit and Pass
                                FAST_SPLITTER_KS.matches(SHOPPING) || //Shopping: All
                                (FAST_SPLITTER_KS.matches(TRANSPORT) && (!FAST_SPLITTER_VS.matches("p:1"))) //Transport: All except Parking Lot
                                )
                        {
                            return result;
                        }
                    }
                }
            }
            // Reached when no chunk matched or when either input was null.
            return true;
        }

    }

    /**
     * Returns false for attributes shown in towns and true for the rest. True means the key is
     * barrier or power, a navigation value other than visitor center, or one of poi other,
     * transport parking lot, water spring or water stream. Example: Amenity: Shower gives false,
     * Water: Spring gives true.
     */
    public boolean isTownDoNotShow(Attribute attr)
    {
        boolean result = true;
        if (!sTranslated)
        {
            // Long-word comparisons, used when sTranslated is false.
            if ((!attr.getK().equals("barrier")) &&
                    (!attr.getK().equals("power")) &&
                    (!attr.getK().equals("navigation") || attr.getV().equals("visitor_center")) &&
                    (!attr.getK().equals("poi") || !attr.getV().equals("other")) &&
                    (!attr.getK().equals("transport") || !attr.getV().equals("parking_lot")) &&
                    (!attr.getK().equals("water") || !attr.getV().equals("spring")) &&
                    (!attr.getK().equals("water") || !attr.getV().equals("stream"))
                    )
            {
                result = false;
            }
        }
        else
        {
            // Short-code form of the same test, used when sTranslated is true; "p", "s" and "v"
            // here are attribute values, not keys.
            if ((!attr.getK().equals("b")) &&
                    (!attr.getK().equals("r")) &&
                    (!attr.getK().equals("n") || attr.getV().equals("v")) &&
                    (!attr.getK().equals("p") || !attr.getV().equals("o")) &&
                    (!attr.getK().equals("t") || !attr.getV().equals("p")) &&
                    (!attr.getK().equals("w") || !attr.getV().equals("p")) &&
                    (!attr.getK().equals("w") || !attr.getV().equals("s"))
                    )
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when at least one pair has a true flag and the water key "w"; a negative water
     * pair alone does not count, and an empty set gives false.
     */
    public boolean hasWater(Set<Pair<Attribute, Boolean>> attributes)
    {
        boolean hasWater = false;
        if (attributes.size() > 0)
        {
            for (Pair<Attribute, Boolean> p : attributes)
            {
                if (p.second && p.first.getK().equals(Attributes.WATER))
                {
                    hasWater = true;
                    break;
                }
            }
        }
        return hasWater;
    }

    /**
     * Picks one attribute from the marker's attribute set, optionally narrowed by tagList, and
     * sets the marker's icon and map priority from it. The small icon is used for a positive pair,
     * the strike icon for a negative one, and the default icon with an absent priority when
     * nothing is chosen.
     */
    public void setIconAndMapPriority(DelegatingMarker dm, Collection<Integer> tagList)
    {
        Optional<Pair<Attribute, Boolean>> attr = getInstance().getSingleIconAttribute(dm.getAttributeSet(), tagList);
        int iconRes = DEFAULT_ICON_SMALL;
        boolean waterAttr = false;
        Optional<Float> mapPriority = Optional.absent();
        if (attr.isPresent())
        {
            Attribute baseAttr = attr.get().first;
            // Remembers whether the chosen icon is itself a water icon so the overlay is not drawn
            // over it.
            waterAttr =  baseAttr.getK().equals("w");
            if (attr.get().second)
            {
                iconRes = baseAttr.getIconResourceSmall();
            }
            else
            {
                iconRes = baseAttr.getIconResourceSmallStrike();
            }
            mapPriority = Optional.of(attr.get().first.getPriority());
        }
        // Example: Restaurant (10, true) and Spring (52, true) choose the restaurant icon, and the
        // positive spring adds the water overlay; Spring with Shower (61, true) chooses the spring
        // icon, so no overlay is added.
        boolean useOverlay = hasWater(dm.getAttributeSet()) && !waterAttr;
        BitmapDescriptor icon = getInstance().getBitmapDescriptor(iconRes, useOverlay);
        dm.setIcon(icon);
        // Absent priority goes through when no attribute matched, alongside the default icon.
        dm.setMapPriority(mapPriority);
    }

    /**
     * Renders any Drawable into an ARGB_8888 bitmap at its intrinsic size; a BitmapDrawable that
     * already holds a bitmap returns that bitmap instead of drawing a new one.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null)
            {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables without an intrinsic size, such as a plain color drawable, report -1, and
        // createBitmap rejects sizes below 1, hence the 1x1 fallback.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
        {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        else
        {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); //Single color bitmap will be created of 1x1 pixel
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas or the drawable would paint at whatever bounds it had
        // before, possibly empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Removes, in place, every tag whose key and value equal an attribute's key and either its
     * positive or negative value, leaving only tags the catalogue does not cover. Null or empty
     * input returns at once; the collection's iterator must support remove, or the call fails on
     * the first match.
     */
    public void removeAttributesFromTags(@Nullable Collection<Tag> tags)
    {
        if (tags == null || tags.size() == 0)
        {
            return;
        }


        //TODO: maybe use map for better performance
        for (Iterator<Tag> iterator = tags.iterator(); iterator.hasNext(); )
        {
            Tag tag = iterator.next();
            // Tags with a null key or value are never compared and stay in the collection.
            if (tag.getK() != null && tag.getV() != null)
            {
                for (Attribute attr : sAttrList)
                {
                    if (attr.getK().equals(tag.getK()))
                    {
                        if (attr.getVPositive().equals(tag.getV()))
                        {
                            // Removing through the iterator is what keeps the loop valid while the
                            // collection changes; the break then skips the remaining attributes
                            // for the removed tag.
                            iterator.remove();
                            break; //we are done with this tag
                        }
                        else if (attr.getVNegative().equals(tag.getV()))
                        {
                            iterator.remove();
                            break; //we are done with this tag
                        }
                    }
                }
            }
        }
    }

    private static final Pattern SPLIT_ON_RS = Pattern.compile("\\s*\u001F\\s*");

    /**
     * Pairs the split key and value strings by index into Tag objects; a null ks or vs gives an
     * empty list.
     */
    public synchronized List<Tag> getTags(String ks, String vs)
    {
        List<Tag> tags = new ArrayList<Tag>();

        if (ks != null && vs != null)
        {
            String[] keys_l = SPLIT_ON_RS.split(ks);
            String[] values_l = SPLIT_ON_RS.split(vs);
            // Differing counts after splitting are rejected with both raw strings in the message.
            if (keys_l.length != values_l.length)
            {
                throw new IllegalStateException("ks and vs length does not match! keys_l=" + ks + " values_l=" + vs);
            }

            for (int i = 0; i < keys_l.length; ++i)
            {
                Tag tag = new Tag().setK(keys_l[i]).setV(values_l[i]);
                tags.add(tag);

            }

        }
        return tags;
    }


    /**
     * Builds the priority-sorted helper set from the tags, first every positive match and then
     * every negative match, and hands it to the SortedSet overload. Unlike the string-based
     * variants, every matching attribute is added, not only the first per tag. Returns absent for
     * null or empty tags.
     */
    @NonNull
    public synchronized Optional<Pair<Attribute, Boolean>> getSingleIconAttribute(@Nullable Collection<Tag> tags, @Nullable Collection<Integer> filterTagList)
    {
        // The helper set is shared static state; clearing it at entry and holding the instance
        // lock for the whole call keeps another call from mixing its pairs in.
        sHelperSortAttrPairOnPrioritySet.clear();

        if (tags != null && tags.size() > 0)
        {
            for (Tag tag : tags)
            {
                for (Attribute attr : sAttrList)
                {
                    // A tag whose key or value is unset is skipped rather than compared.
                    if (tag.isSetK() && tag.getK().equals(attr.getK()) &&
                            tag.isSetV() && tag.getV().equals(attr.getVPositive()))
                    {
                        sHelperSortAttrPairOnPrioritySet.add(new Pair<Attribute, Boolean>(attr, true));
                    }
                }
            }
        }

        if (tags != null && tags.size() > 0)
        {
            for (Tag tag : tags)
            {
                for (Attribute attr : sAttrList)
                {
                    if (tag.isSetK() && tag.getK().equals(attr.getK()) &&
                            tag.isSetV() && tag.getV().equals(attr.getVNegative()))
                    {
                        sHelperSortAttrPairOnPrioritySet.add(new Pair<Attribute, Boolean>(attr, false));
                    }

                }
            }
        }

        // The returned Optional holds a single pair, not the shared set, so later clears do not
        // affect it.
        Optional<Pair<Attribute, Boolean>> attr = getSingleIconAttribute(sHelperSortAttrPairOnPrioritySet, filterTagList);
        return attr;
    }


    /**
     * Chooses one pair from a set already sorted with positives first and lower priority first.
     * With a non-empty filter, it takes the first pair, in set order, whose positive hash (for a
     * true flag) or negative hash (for a false flag) is in the filter; otherwise it takes the
     * first pair. Null or empty sets give absent.
     */
    @NonNull
    public synchronized Optional<Pair<Attribute, Boolean>> getSingleIconAttribute(@Nullable SortedSet<Pair<Attribute, Boolean>> attributes, @Nullable Collection<Integer> filterTagList)
    {
        Optional<Pair<Attribute, Boolean>> result = Optional.absent();
        if (attributes == null || attributes.size() == 0)
        {
            result = Optional.absent();
        }
        else if (filterTagList != null && filterTagList.size() > 0)
        {
            // Example with set [Spring(52, true), Shower(61, true), Restaurant(10, false)]: a
            // filter holding Shower's positive hash returns Shower; a filter holding only
            // Restaurant's positive hash matches nothing, because Restaurant is negative here, and
            // Spring is returned.
            boolean found = false;
            for (Pair<Attribute, Boolean> p : attributes)
            {
                if (p.second && filterTagList.contains(p.first.getHashCodePositive()))
                {
                    result = Optional.of(p);
                    found = true;
                    break;
                }
                else if (!p.second && filterTagList.contains(p.first.getHashCodeNegative()))
                {
                    result = Optional.of(p);
                    found = true;
                    break;
                }
            }
            // Falling back to the first pair means a filter never removes every candidate; a
            // non-empty set always yields a present result.
            if (!found)
            {
                if (attributes.size() > 0)
                {
                    result = Optional.of(attributes.first());
                }
                else
                {
                    result = Optional.absent();
                }

            }
        }
        else
        {
            if (attributes.size() > 0)
            {
                result = Optional.of(attributes.first());
            }
            else
            {
                result = Optional.absent();
            }
        }
        return result;
    }

    /**
     * Fallback icons used whenever no attribute is chosen.
     */
    @DrawableRes
    private static final int DEFAULT_ICON_SMALL = R.drawable.poi_point_of_interest_small;
    @DrawableRes
    private static final int DEFAULT_ICON_LARGE = R.drawable.poi_point_of_interest_large;

    //Performance: Use FastSplitter
    private static final FastSplitter FAST_SPLITTER_KSVS = new FastSplitter();
    /**
     * Cursors reused across calls to avoid substring allocation; they hold position state, so the
     * key and value cursors must only be moved while holding the lock on FAST_SPLITTER_KS, and the
     * combined one under the lock on FAST_SPLITTER_KSVS.
     */
    private static final FastSplitter FAST_SPLITTER_KS = new FastSplitter();
    private static final FastSplitter FAST_SPLITTER_VS = new FastSplitter();


    /**
     * Scratch set reused by the synchronized icon lookups; every user clears it first.
     */
    private static final SortedSet<Pair<Attribute, Boolean>> sHelperSortAttrPairOnPrioritySet = new TreeSet<Pair<Attribute, Boolean>>(sSortAttrPairOnPriority);
    /**
     * Two-string form with no filter list.
     */
    @DrawableRes
    public synchronized int getSingleIconResourceSmall(String ks, String vs)
    {
        return getSingleIconResourceSmall(ks, vs, null);
    }

    @DrawableRes
    public synchronized int getSingleIconResourceSmall(Collection<Tag> tags)
    {
        return getSingleIconResourceSmall(tags, null);
    }

    /**
     * Parses the key and value strings chunk by chunk and records, for each chunk pair, only the
     * first attribute in sAttrList whose key and positive or negative value match. It then chooses
     * one pair as getSingleIconAttribute does and maps it to the small or small strike icon, or to
     * DEFAULT_ICON_SMALL when nothing matched.
     */
    @DrawableRes
    public synchronized int getSingleIconResourceSmall(String ks, String vs, Collection<Integer>  tagList)
    {
        // Held together with the instance lock, because this method uses both the shared splitters
        // and the shared helper set.
        synchronized (FAST_SPLITTER_KS)
        {
            sHelperSortAttrPairOnPrioritySet.clear();

            if (ks != null && vs != null)
            {
                FAST_SPLITTER_KS.setStr(ks);
                FAST_SPLITTER_VS.setStr(vs);
                while (FAST_SPLITTER_KS.next())
                {
                    if (!FAST_SPLITTER_VS.next())
                    {
                        throw new IllegalStateException("ks and vs length does not match! ks=" + ks + " vs=" + vs);
                    }
                    int size = sAttrList.size();
                    // The break after a hit means a chunk contributes at most one pair even if a
                    // later attribute would also match.
                    for (int j = 0; j < size; ++j)
                    {
                        Attribute attr = sAttrList.get(j);
                        if (FAST_SPLITTER_KS.matches(attr.getK()))
                        {
                            if (FAST_SPLITTER_VS.matches(attr.getVPositive()))
                            {
                                sHelperSortAttrPairOnPrioritySet.add(new Pair<Attribute, Boolean>(attr, true));
                                break;
                            }
                            else if (FAST_SPLITTER_VS.matches(attr.getVNegative()))
                            {
                                sHelperSortAttrPairOnPrioritySet.add(new Pair<Attribute, Boolean>(attr, false));
                                break;
                            }
                        }
                    }
                }
            }

            // The set is sorted by priority, so without a filter the lowest-priority positive
            // attribute decides the icon.
            Optional<Pair<Attribute, Boolean>> attr = getSingleIconAttribute(sHelperSortAttrPairOnPrioritySet, tagList);
            int res = DEFAULT_ICON_SMALL;
            if (!attr.isPresent())
            {
                res = DEFAULT_ICON_SMALL;
            }
            else if (attr.get().second)
            {
                res = attr.get().first.getIconResourceSmall();
            }
            else
            {
                res = attr.get().first.getIconResourceSmallStrike();
            }
            return res;
        }
    }

    /**
     * Tag-based form: like getSingleIconAttribute(Collection, Collection) it adds every positive
     * then every negative match, then maps the chosen pair to a small icon. Null or empty tags
     * give DEFAULT_ICON_SMALL.
     */
    @DrawableRes
    public synchronized int getSingleIconResourceSmall(Collection<Tag> tags, Collection<Integer>  tagList)
    {
        sHelperSortAttrPairOnPrioritySet.clear();

        if (tags != null && tags.size() > 0)
        {
            for (Tag tag : tags)
            {
                for (Attribute attr : sAttrList)
                {
                    if (tag.isSetK() && tag.getK().equals(attr.getK()) &&
                            tag.isSetV() && tag.getV().equals(attr.getVPositive()))
                    {
                        sHelperSortAttrPairOnPrioritySet.add(new Pair<Attribute, Boolean>(attr, true));
                    }
                }
            }
        }

        if (tags != null && tags.size() > 0)
        {
            for (Tag tag : tags)
            {
                for (Attribute attr : sAttrList)
                {
                    if (tag.isSetK() && tag.getK().equals(attr.getK()) &&
                            tag.isSetV() && tag.getV().equals(attr.getVNegative()))
                    {
                        sHelperSortAttrPairOnPrioritySet.add(new Pair<Attribute, Boolean>(attr, false));
                    }
                }
            }
        }

        Optional<Pair<Attribute, Boolean>> attr = getSingleIconAttribute(sHelperSortAttrPairOnPrioritySet, tagList);
        int res = DEFAULT_ICON_SMALL;
        if (!attr.isPresent())
        {
            res = DEFAULT_ICON_SMALL;
        }
        else if (attr.get().second)
        {
            res = attr.get().first.getIconResourceSmall();
        }
        else if (!attr.get().second)
        {
            res = attr.get().first.getIconResourceSmallStrike();
        }
        return res;
    }

    /**
     * Not synchronized itself; the locking happens inside getSingleIconAttribute, which fills the
     * shared helper set. The chosen pair maps to the large or large strike icon, or
     * DEFAULT_ICON_LARGE when none is chosen.
     */
    @DrawableRes
    public int getSingleIconResourceLarge(Collection<Tag> tags, Collection<Integer> tagList)
    {
        Optional<Pair<Attribute, Boolean>> attr = getSingleIconAttribute(tags, tagList);
        int res = DEFAULT_ICON_LARGE;
        if (!attr.isPresent())
        {
            res = DEFAULT_ICON_LARGE;
        }
        else if (attr.get().second)
        {
            res = attr.get().first.getIconResourceLarge();
        }
        else if (!attr.get().second)
        {
            res = attr.get().first.getIconResourceLargeStrike();
        }
        return res;
    }



	/**
	 * Unscaled form, cached under the plain resource id.
	 */
	public Bitmap getBitmap(int res)
    {
        return getBitmap(res, null);
    }

    /**
     * Returns a cached rendering of a drawable resource, optionally scaled to size
     * density-independent pixels. On a miss it draws into a new ARGB_8888 bitmap and caches it. No
     * lock spans the get and the put, so two concurrent misses may each render, and the later put
     * replaces the earlier.
     */
    public Bitmap getBitmap(int res, Integer size)
    {
        Bitmap ret;
        int key;
        if (size == null)
        {
            key = res;
        }
        else
        {
            // Example: res 100 with size 24 gives key 100 * 37 + 24 = 3724. The product is int
            // arithmetic and wraps silently for large resource ids, and the wrapped value is used
            // as the key as is.
            key = res * 37 + size;
        }
        ret = sPointBitmapCache.get(key);
        if (ret == null)
        {
            Drawable d = MyApplication.getInstance().getResources().getDrawable(res);
            if (size != null)
            {
                // Converts the size to pixels with truncation: size 24 at density 1.5 gives 36
                // pixels, and at density 2.0 gives 48.
                float density = MyApplication.getInstance().getResources().getDisplayMetrics().density;

                d.setBounds(0, 0, (int)(size * density), (int)(size * density));
                ret = Bitmap.createBitmap((int)(size * density), (int)(size * density), Bitmap.Config.ARGB_8888);
            }
            else
            {
                // A drawable without an intrinsic size reports -1 here, and createBitmap rejects
                // that size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ret = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !(d instanceof VectorDrawable))
            {
                Canvas canvas = new Canvas(ret);
                d.draw(canvas);
                sPointBitmapCache.put(key, ret);
            }
            else
            {
                Canvas canvas = new Canvas(ret);
                d.draw(canvas);
                sPointBitmapCache.put(key, ret);
            }
        }
        return ret;
    }

    /**
     * Returns a map descriptor for a drawable resource, creating and caching it on a miss. Without
     * the overlay, the rendering path depends on the drawable type; with it, the base icon is
     * layered under the water overlay drawable. Each path also stores the bitmap it built in the
     * matching bitmap cache.
     */
    public BitmapDescriptor getBitmapDescriptor(int res, boolean overlayWater)
    {
        BitmapDescriptor ret;
        if (!overlayWater)
        {
            ret = sPointDescriptorCache.get(res);
            if (ret == null)
            {
                Drawable d = MyApplication.getInstance().getResources().getDrawable(res);
                // Vector drawables only exist from API 21, so the version check must come before
                // the instanceof test on older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && d instanceof VectorDrawable)
                {
                        Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bm);
                        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        d.draw(canvas);
                        // Stored under the plain id, the same key getBitmap(res) reads, so a later
                        // unscaled getBitmap call for this resource finds it.
                        sPointBitmapCache.put(res, bm);
                        ret = BitmapDescriptorFactory.fromBitmap(bm);
                        sPointDescriptorCache.put(res, ret);
                }
                else if (d instanceof BitmapDrawable)
                {
                    // Decodes the resource straight from its file rather than drawing the already
                    // loaded drawable.
                    Bitmap bm = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), res);
                    sPointBitmapCache.put(res, bm);
                    ret = BitmapDescriptorFactory.fromBitmap(bm);
                    sPointDescriptorCache.put(res, ret);
                }
                else if (d instanceof LayerDrawable)
                {
                    // Layer lists are drawn at their own intrinsic size, which covers all their
                    // layers.
                    LayerDrawable ld = (LayerDrawable) d;
                    Bitmap bm = Bitmap.createBitmap(ld.getIntrinsicWidth(), ld.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    ld.setBounds(0, 0, ld.getIntrinsicWidth(), ld.getIntrinsicHeight());
                    ld.draw(new Canvas(bm));
                    sPointBitmapCache.put(res, bm);
                    ret = BitmapDescriptorFactory.fromBitmap(bm);
                    sPointDescriptorCache.put(res, ret);
                }
                else
                {
                    // Any other drawable type, such as a shape or state-list drawable, ends here
                    // with an IllegalStateException.
                    throw new IllegalStateException("");
                }
            }
        }
        else
        {
            ret = sPointDescriptorCacheWithWater.get(res);
            if (ret == null)
            {
                // Both drawables are loaded fresh for each miss; only the finished bitmap and
                // descriptor are cached.
                Drawable base = MyApplication.getInstance().getResources().getDrawable(res);
                Drawable waterOverlay = MyApplication.getInstance().getResources().getDrawable(R.drawable.attribute_water_overlay2);
                Drawable[] d = {base, waterOverlay};
                // The base icon is the first layer, so the overlay paints on top of it;
                // drawableToBitmap sizes the result to the layer drawable's intrinsic size and
                // stretches both layers to it.
                LayerDrawable ld = new LayerDrawable(d);
                Bitmap bm = drawableToBitmap(ld);
                BitmapDescriptorFactory.fromBitmap(bm);
                sPointBitmapCacheWithWater.put(res, bm);
                ret = BitmapDescriptorFactory.fromBitmap(bm);
                sPointDescriptorCacheWithWater.put(res, ret);
            }
        }


        return ret;
    }


    /**
     * Same icon choice as the other small overloads, but for a pair set the caller already built;
     * it does not use the shared helper set, and the locking happens inside
     * getSingleIconAttribute.
     */
    @DrawableRes
    public int getSingleIconResourceSmall(SortedSet<Pair<Attribute, Boolean>> attributeSet, Collection<Integer>  taglist)
    {
        Optional<Pair<Attribute, Boolean>> attr = getInstance().getSingleIconAttribute(attributeSet, taglist);
        int res = DEFAULT_ICON_SMALL;
        if (!attr.isPresent())
        {
            res = DEFAULT_ICON_SMALL;
        }
        else if (attr.get().second)
        {
            res = attr.get().first.getIconResourceSmall();
        }
        else
        {
            res = attr.get().first.getIconResourceSmallStrike();
        }
        return res;
    }

    /**
     * Small icon for a key/value string pair without a filter, with bounds set to the drawable's
     * intrinsic size so it can be drawn directly.
     */
    @NonNull
	public Drawable getSingleIconDrawableSmall(String ks, String vs)
	{
		int res = getSingleIconResourceSmall(ks, vs);
		Drawable d = MyApplication.getInstance().getResources().getDrawable(res);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}

    /**
     * Builds a fresh priority-sorted set from the strings instead of the shared helper set,
     * chooses one pair with the given filter, and loads the large, large strike or default large
     * drawable at its intrinsic bounds.
     */
    @NonNull
	public Drawable getSingleIconDrawableLarge(String ks, String vs, Collection<Integer> taglist)
	{
		Optional<Pair<Attribute, Boolean>> attr = getSingleIconAttribute(getAttributeSet(ks, vs), taglist);
		Drawable d;
		if (!attr.isPresent())
		{
            int res = DEFAULT_ICON_LARGE;
			d = MyApplication.getInstance().getResources().getDrawable(res);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		else if (attr.get().second)
		{
			int res = attr.get().first.getIconResourceLarge();
			d = MyApplication.getInstance().getResources().getDrawable(res);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		else if (!attr.get().second)
		{
			int res = attr.get().first.getIconResourceLargeStrike();
			d = MyApplication.getInstance().getResources().getDrawable(res);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		else
		{
            int res = DEFAULT_ICON_LARGE;
			d = MyApplication.getInstance().getResources().getDrawable(res);
		}
		return d;
	}

    /**
     * Turns a list of attribute hash codes back into pairs: a negative hash gives false and a
     * positive hash gives true. The list order follows HashMap iteration and is not tied to the
     * catalogue order.
     */
    @NonNull
    public List<Pair<Attribute, Boolean>> getAttributeSetForHashList(@NonNull List<Integer> hashlist)
    {
        Map<Attribute, Boolean> ret = new HashMap<Attribute, Boolean>();
        for (Attribute attr : sAttrList)
        {
            if (hashlist.contains(attr.getHashCodeNegative()))
            {
                ret.put(attr, false);
            }
            // Checked after the negative hash so that when both hashes of one attribute are
            // listed, the true flag overwrites the false one.
            if (hashlist.contains(attr.getHashCodePositive()))
            {
                ret.put(attr, true);
            }
        }

        List<Pair<Attribute, Boolean>> retList = new ArrayList<Pair<Attribute, Boolean>>();
        for (Map.Entry<Attribute, Boolean> e : ret.entrySet())
        {
            retList.add(new Pair(e.getKey(), e.getValue()));
        }
        return retList;
    }

    /**
     * Parses the strings with getTags, so a count mismatch throws, and null strings give an empty
     * set.
     */
    @NonNull
    public SortedSet<Pair<Attribute, Boolean>> getAlphaSortedAttributeSetForTags(@Nullable String ks, @Nullable String vs)
    {
        return getAlphaSortedAttributeSetForTags(getTags(ks, vs));
    }

    /**
     * Maps tags to attributes and returns them sorted by flag and then by name. When one attribute
     * is met both positive and negative, positive wins whatever the tag order: [neg, pos] and
     * [pos, neg] both end as true.
     */
    @NonNull
    public SortedSet<Pair<Attribute, Boolean>> getAlphaSortedAttributeSetForTags(@Nullable  Collection<Tag> tags)
    {
        SortedSet<Pair<Attribute, Boolean>> retSet = new TreeSet<Pair<Attribute, Boolean>>(sSortAttrPairOnAlpha);
        if (tags == null || tags.size() == 0)
        {
            return retSet;
        }

        Map<Attribute, Boolean> ret = new HashMap<Attribute, Boolean>();
        //TODO: maybe use map for better performance
        for (Tag tag : tags)
        {
            if (tag.getK() != null && tag.getV() != null)
            {
                for (Attribute attr : sAttrList)
                {
                    if (attr.getK().equals(tag.getK()) && attr.getVNegative().equals(tag.getV()))
                    {
                        // A negative match only records false when the attribute is absent or
                        // already false, so it never turns an earlier true back to false.
                        if (!ret.containsKey(attr) || !ret.get(attr))
                        {
                            ret.put(attr, false);
                        }

                    }
                    // A positive match always overwrites, which gives positive values the last
                    // word.
                    if (attr.getK().equals(tag.getK()) && attr.getVPositive().equals(tag.getV()))
                    {
                        ret.put(attr, true);
                    }
                }
            }
        }
        // The map keeps one flag per attribute before sorting, so the sorted set never holds the
        // same attribute twice.
        for (Map.Entry<Attribute, Boolean> e : ret.entrySet())
        {
            retSet.add(new Pair(e.getKey(), e.getValue()));
        }
        return retSet;
    }

    /**
     * Parses a single string whose chunks each combine key and value, and compares every chunk
     * with every attribute's negative and then positive combined string. A positive match always
     * wins, and the map is turned into a priority-sorted set. A null string gives an empty set.
     */
    @NonNull
    public SortedSet<Pair<Attribute, Boolean>> getAttributeSet(@Nullable String ksvs)
    {
        // Uses its own splitter and lock, so it does not wait on calls that hold the key/value
        // splitter lock.
        synchronized (FAST_SPLITTER_KSVS)
        {
            SortedSet<Pair<Attribute, Boolean>> retSet = new TreeSet<Pair<Attribute, Boolean>>(sSortAttrPairOnPriority);

            Map<Attribute, Boolean> ret = new HashMap<Attribute, Boolean>();

            if (ksvs != null)
            {
                FAST_SPLITTER_KSVS.setStr(ksvs);
                while (FAST_SPLITTER_KSVS.next())
                {
                    int size = sAttrList.size();
                    for (int j = 0; j < size; ++j)
                    {
                        Attribute attr = sAttrList.get(j);

                        if (FAST_SPLITTER_KSVS.matches(attr.getKVNegative())) //order is important because kvposKey included in kvNegKey (in case of true value)
                        {
                            // Same rule as in the tag-based alpha set: false is recorded only when
                            // no true flag is already stored for this attribute.
                            if (!ret.containsKey(attr) || !ret.get(attr))
                            {
                                ret.put(attr, false);
                            }
                        }
                        else if (FAST_SPLITTER_KSVS.matches(attr.getKVPositive()))
                        {
                            ret.put(attr, true);
                        }
                    }
                }
            }
            // Pairs tying on flag and priority, such as positive Outlet and Pay Phone, collapse to
            // one entry when added here.
            for (Map.Entry<Attribute, Boolean> e : ret.entrySet())
            {
                retSet.add(new Pair(e.getKey(), e.getValue()));
            }
            return retSet;
        }
    }


    /**
     * Key/value string form that records only the first matching attribute per chunk pair, builds
     * a new priority-sorted set, and throws when the key string has more chunks than the value
     * string.
     */
    @NonNull
    public SortedSet<Pair<Attribute, Boolean>> getAttributeSet(String ks, String vs)
    {
        synchronized (FAST_SPLITTER_KS)
        {
            SortedSet<Pair<Attribute, Boolean>> retSet = new TreeSet<Pair<Attribute, Boolean>>(sSortAttrPairOnPriority);

            if (ks != null && vs != null)
            {
                FAST_SPLITTER_KS.setStr(ks);
                FAST_SPLITTER_VS.setStr(vs);
                while (FAST_SPLITTER_KS.next())
                {
                    if (!FAST_SPLITTER_VS.next())
                    {
                        throw new IllegalStateException("ks and vs length does not match! ks=" + ks + " vs=" + vs);
                    }
                    int size = sAttrList.size();
                    for (int j = 0; j < size; ++j)
                    {
                        Attribute attr = sAttrList.get(j);
                        // Keys are compared first; the value tests run only for attributes of the
                        // same key, and either value ends the scan for this chunk.
                        if (FAST_SPLITTER_KS.matches(attr.getK()))
                        {
                            if (FAST_SPLITTER_VS.matches(attr.getVPositive()))
                            {
                                retSet.add(new Pair<Attribute, Boolean>(attr, true));
                                break;
                            }
                            else if (FAST_SPLITTER_VS.matches(attr.getVNegative()))
                            {
                                retSet.add(new Pair<Attribute, Boolean>(attr, false));
                                break;
                            }
                        }
                    }
                }
            }
            return retSet;
        }
    }

    /**
     * Tag form with first-match semantics per tag. Tags must be non-null and every tag must have a
     * non-null key and value, since both are dereferenced unconditionally.
     */
    @NonNull
    public SortedSet<Pair<Attribute, Boolean>> getAttributeSet(Collection<Tag> tags)
    {
        SortedSet<Pair<Attribute, Boolean>> retSet = new TreeSet<Pair<Attribute, Boolean>>(sSortAttrPairOnPriority);

        //TODO: maybe use map for better performance
        for (Tag tag : tags)
        {
            int size = sAttrList.size();
            for (int j = 0; j < size; ++j)
            {
                Attribute attr = sAttrList.get(j);
                // String.matches treats the attribute strings as regular expressions and requires
                // the whole tag string to match; for strings without regex metacharacters this
                // acts as plain equality.
                if (tag.getK().matches(attr.getK()))
                {
                    if (tag.getV().matches(attr.getVPositive()))
                    {
                        retSet.add(new Pair<Attribute, Boolean>(attr, true));
                        break;
                    }
                    else if (tag.getV().matches(attr.getVNegative()))
                    {
                        retSet.add(new Pair<Attribute, Boolean>(attr, false));
                        break;
                    }
                }
            }
        }
        return retSet;
    }



    /**
     * Steps through the chunks of a string separated by U+001F without creating substrings.
     * lastSepPos is the separator before the current chunk (-1 for the first) and nextSepPos the
     * separator after it, or the string length. One instance is not usable from two threads at
     * once.
     */
    private static class FastSplitter
    {
        private String str;

        private int chunk;
        private int lastSepPos;
        private int nextSepPos;

        FastSplitter() {}

        /**
         * Puts the cursor before the first chunk: chunk -1 tells next() that no chunk has been
         * read yet.
         */
        void setStr(String str)
        {
            this.str = str;

            this.chunk = -1;
            this.lastSepPos = -1;
            this.nextSepPos = 0;
        }

        boolean next()
        {
            // Only after the first chunk can the end be reached; this makes even an empty string
            // produce one chunk.
            if (chunk >= 0 && nextSepPos >= str.length())
            {
                return false;
            }

            // Moves past the separator that ended the previous chunk before scanning for the next
            // one.
            if (chunk >= 0)
            {
                lastSepPos = nextSepPos;
                nextSepPos++;
            }

            // Stops on the next separator or at the end of the string, so the last chunk needs no
            // trailing separator.
            while (nextSepPos < str.length() && str.charAt(nextSepPos) != '\u001F')
            {
                nextSepPos++;
            }

            chunk++;

            return true;
        }

        boolean matches(String other)
        {
            //Performance: compare in place with regionMatches() instead of creating a substring
            int len = nextSepPos - lastSepPos - 1;
            // The current chunk spans lastSepPos + 1 up to nextSepPos; for "ab" in the trace above
            // the length is 2 - (-1) - 1 = 2. The length check comes first, so a longer or shorter
            // string fails before any characters are compared.
            return other.length() == len && other.regionMatches(0, str, lastSepPos + 1, len);
        }

        /**
         * Returns the current chunk as a new String, the allocation that matches() avoids.
         */
        String curChunkStr()
        {
            return str.substring(lastSepPos + 1, nextSepPos); //Java creates new String object in substring() call
        }
    }



}
