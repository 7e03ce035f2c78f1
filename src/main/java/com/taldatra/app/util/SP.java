/*
 * Wraps the default SharedPreferences so the whole app shares one typed view. Plain getters and
 * the Editor's plain puts pass straight through. Each typed put in Editor encodes its value to one
 * string, and the matching getter here decodes it, so the two formats must change together. A
 * typed reader never returns null for a missing or unreadable string. It gives an empty map, list
 * or filter set, or an absent Optional, and logs the parse failure. Nothing reaches storage until
 * the caller applies or commits the Editor, so typed and plain puts can share one edit.
 */
package com.taldatra.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Optional;
import com.taldatra.app.activity.CustomAttributeFilters;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.activity.backstack.BackStackEntry;
import com.taldatra.app.mapping.tiles.GoogleMapLayer;
import com.taldatra.app.mapping.tiles.MapLayer;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EnumConverter;
import com.taldatra.hamp.type.PrivilegeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The app's default SharedPreferences with typed readers and writers for the values that are not
 * plain preferences: maps, map layers, the back stack, rendering orders, the privilege map and
 * byte blobs. Each of those is kept as one string (JSON, or Base64 for blobs) under its own key,
 * so a change listener sees the key that was written.
 */
public final class SP implements SharedPreferences {

    /** Key of the signed-in user's privilege map; MainActivity removes it on logout. */
    public static final String ME_PRIVILEGE_TYPE_MAP = "me_privilege_type_map";

    /**
     * Cached instance, rebuilt whenever the application context it was made with is not the
     * current one.
     */
    private static SP sDef;

    /**
     * Kept only to compare by identity in getDef, so a new application instance gets a new
     * wrapper.
     */
    private final Context mApp;
    /**
     * Every read, write and listener registration is delegated to these platform preferences.
     */
    private final SharedPreferences mPrefs;

    private SP(Context app) {
        mApp = app;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The default preferences of the running application. MyApplication sets its instance in
     * attachBaseContext before the first call; a new application instance (as in tests) gets
     * preferences of its own rather than those of an earlier one.
     */
    public static synchronized SP getDef() {
        Context app = MyApplication.getInstance();
        // Synchronized, so two threads calling first do not build two wrappers.
        if (sDef == null || sDef.mApp != app) {
            sDef = new SP(app);
        }
        return sDef;
    }

    /** The same default preferences, reached through the given context's application. */
    public static synchronized SP getDef(Context context) {
        // Any context works, since only its application context is kept. An activity therefore
        // never ends up held by the static field.
        Context app = context.getApplicationContext();
        if (sDef == null || sDef.mApp != app) {
            sDef = new SP(app);
        }
        return sDef;
    }

    @Override
    public SP.Editor edit() {
        // A fresh Editor per call, wrapping a fresh platform editor, so separate edits do not
        // share pending changes.
        return new Editor(mPrefs.edit());
    }

    // plain preferences

    @Override
    public Map<String, ?> getAll() {
        return mPrefs.getAll();
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        return mPrefs.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return mPrefs.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    /**
     * Enums are stored as their convert() code, so the default is the code of the given constant.
     */
    public int getInt(String key, EnumConverter<?> defValue) {
        return mPrefs.getInt(key, defValue.convert());
    }

    @Override
    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return mPrefs.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // typed values kept as strings

    /** Bytes stored with Editor.putBlob, or defValue when the key is absent. */
    @Nullable
    public byte[] getBlob(String key, @Nullable byte[] defValue) {
        String s = mPrefs.getString(key, null);
        // NO_WRAP matches putBlob's encoding, so the stored string has no line breaks to strip.
        return s == null ? defValue : Base64.decode(s, Base64.NO_WRAP);
    }

    /** A new mutable map, empty when nothing is stored; callers change it and put it back. */
    public Map<Long, Boolean> getLongBooleanMap(String key) {
        Map<Long, Boolean> ret = new HashMap<>();
        JSONObject jo = readObject(key);
        // Keys are decimal ids written by putLongBooleanMap. A key that is not a number makes
        // Long.valueOf throw. optBoolean gives false for a value that is not a boolean.
        for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
            String k = it.next();
            ret.put(Long.valueOf(k), jo.optBoolean(k));
        }
        return ret;
    }

    /**
     * Same format as putLongLongMap. optLong gives 0 for a value it cannot read as a number.
     */
    public Map<Long, Long> getLongLongMap(String key) {
        Map<Long, Long> ret = new HashMap<>();
        JSONObject jo = readObject(key);
        for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
            String k = it.next();
            ret.put(Long.valueOf(k), jo.optLong(k));
        }
        return ret;
    }

    public SortedMap<Long, Integer> getLongIntegerSortedMap(String key) {
        // The TreeMap orders the ids ascending, whatever order the JSON object yields its keys in.
        SortedMap<Long, Integer> ret = new TreeMap<>();
        JSONObject jo = readObject(key);
        for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
            String k = it.next();
            ret.put(Long.valueOf(k), jo.optInt(k));
        }
        return ret;
    }

    /** The saved attribute filters; an empty set of filters when none are stored. */
    public CustomAttributeFilters getCustomAttributeFilters() {
        String s = mPrefs.getString(Constants.CUSTOM_ATTRIBUTE_FILTERS, null);
        if (s != null) {
            // Any exception is caught, so broken saved filters fall back to an empty set instead
            // of failing the caller.
            try {
                return new CustomAttributeFilters().fromJson(s);
            } catch (Exception e) {
                Log.e("SP", "unreadable " + Constants.CUSTOM_ATTRIBUTE_FILTERS, e);
            }
        }
        return new CustomAttributeFilters();
    }

    /**
     * The map layers in the order they were saved. Each entry records whether it is a Google or
     * an offline layer, since each kind reads its own JSON.
     */
    public List<MapLayer> getMapLayerList() {
        List<MapLayer> ret = new ArrayList<>();
        JSONArray ja = readArray(Constants.MAP_LAYERS);
        for (int i = 0; i < ja.length(); i++) {
            // The try is per entry. An entry missing "json" or "type" is logged and skipped, and
            // the other layers still load in order.
            try {
                JSONObject entry = ja.getJSONObject(i);
                String json = entry.getString("json");
                // Only the exact "offline" tag picks OfflineMapLayer. Any other type string is
                // read as a Google layer.
                if ("offline".equals(entry.getString("type"))) {
                    ret.add(new OfflineMapLayer().fromJson(json));
                } else {
                    ret.add(new GoogleMapLayer().fromJson(json));
                }
            } catch (JSONException e) {
                Log.e("SP", "unreadable map layer " + i, e);
            }
        }
        return ret;
    }

    /** The saved back stack, bottom entry first, so addAll onto a Stack restores its order. */
    public List<BackStackEntry> getBackstack(String key) {
        List<BackStackEntry> ret = new ArrayList<>();
        JSONArray ja = readArray(key);
        for (int i = 0; i < ja.length(); i++) {
            // Elements that are not objects are skipped rather than failing the whole stack.
            JSONObject jo = ja.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            // fromNullable turns a null from findByValue into absent, so an unrecognised code
            // reads like a missing one.
            Optional<DetailTypeEnum> detailType = jo.has("detailType")
                    ? Optional.fromNullable(DetailTypeEnum.findByValue(jo.optInt("detailType")))
                    : Optional.<DetailTypeEnum>absent();
            // optInt gives 0 when whichFragment or fragmentLevel is missing. The id and version
            // are absent exactly when putBackstack left their keys out.
            ret.add(new BackStackEntry(
                    jo.optInt("whichFragment"),
                    jo.optInt("fragmentLevel"),
                    detailType,
                    jo.has("objectId") ? Optional.of(jo.optLong("objectId")) : Optional.<Long>absent(),
                    jo.has("objectVersion") ? Optional.of(jo.optLong("objectVersion")) : Optional.<Long>absent()));
        }
        return ret;
    }

    /**
     * The rendering order saved by RenderingOrder: per cluster group a pair of id to order maps.
     * An empty array when nothing is stored under the key.
     */
    public LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> getRenderingOrder(String key) {
        LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> ret = new LongSparseArray<>();
        JSONObject jo = readObject(key);
        for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
            String k = it.next();
            // A value that is not an array is skipped. Each pair is stored as a two-element array,
            // first map at index 0, second at 1.
            JSONArray pair = jo.optJSONArray(k);
            if (pair != null) {
                // A missing or non-object element gives a null member. For example,
                // {"7":[{"3":0},null]} reads back as key 7 mapping to the pair ({3→0}, null).
                ret.put(Long.parseLong(k), new Pair<>(
                        jsonToSparseArray(pair.optJSONObject(0)),
                        jsonToSparseArray(pair.optJSONObject(1))));
            }
        }
        return ret;
    }

    /**
     * The signed-in user's privileges per selector id, as stored by Editor.putPrivilegeTypeMap;
     * absent when none are stored.
     */
    public Optional<Map<Long, Set<PrivilegeType>>> getPrivilegeTypeMap() {
        String s = mPrefs.getString(ME_PRIVILEGE_TYPE_MAP, null);
        if (s == null) {
            return Optional.absent();
        }
        Map<Long, Set<PrivilegeType>> ret = new HashMap<>();
        try {
            JSONObject jo = new JSONObject(s);
            JSONArray selectors = jo.getJSONArray("selectors");
            JSONArray privilegesets = jo.getJSONArray("privilegesets");
            // Index i of selectors goes with index i of privilegesets, and unmatched trailing
            // entries in the longer array are dropped. For
            // {"selectors":[5,9],"privilegesets":[[1,2]]}, only selector 5 gets a set.
            for (int i = 0; i < selectors.length() && i < privilegesets.length(); i++) {
                JSONArray pset = privilegesets.getJSONArray(i);
                Set<PrivilegeType> set = new HashSet<>();
                for (int j = 0; j < pset.length(); j++) {
                    // Codes findByValue does not return a type for are dropped, so an unknown
                    // privilege simply is not granted.
                    PrivilegeType p = PrivilegeType.findByValue(pset.getInt(j));
                    if (p != null) {
                        set.add(p);
                    }
                }
                // If a selector id repeats, the later set replaces the earlier one.
                ret.put(selectors.getLong(i), set);
            }
        } catch (JSONException e) {
            Log.e("SP", "unreadable " + ME_PRIVILEGE_TYPE_MAP, e);
            return Optional.absent();
        }
        return Optional.of(ret);
    }

    /**
     * Never null. A missing or unparsable string yields an empty object, which is why the map
     * getters return empty maps.
     */
    private JSONObject readObject(String key) {
        String s = mPrefs.getString(key, null);
        if (s != null) {
            try {
                return new JSONObject(s);
            } catch (JSONException e) {
                Log.e("SP", "unreadable " + key, e);
            }
        }
        return new JSONObject();
    }

    /**
     * Never null. A missing or unparsable string yields an empty array, so list getters return
     * empty lists.
     */
    private JSONArray readArray(String key) {
        String s = mPrefs.getString(key, null);
        if (s != null) {
            try {
                return new JSONArray(s);
            } catch (JSONException e) {
                Log.e("SP", "unreadable " + key, e);
            }
        }
        return new JSONArray();
    }

    /**
     * Null in, null out, so a null member of a rendering-order pair stays null across a save and
     * load.
     */
    @Nullable
    private static LongSparseArray<Integer> jsonToSparseArray(@Nullable JSONObject jo) {
        if (jo == null) {
            return null;
        }
        LongSparseArray<Integer> ret = new LongSparseArray<>();
        for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
            String k = it.next();
            ret.put(Long.parseLong(k), jo.optInt(k));
        }
        return ret;
    }

    /**
     * Keys are written as decimal strings, the form jsonToSparseArray parses back with
     * Long.parseLong.
     */
    @Nullable
    private static JSONObject sparseArrayToJson(@Nullable LongSparseArray<Integer> a) throws JSONException {
        if (a == null) {
            return null;
        }
        JSONObject jo = new JSONObject();
        for (int i = 0; i < a.size(); i++) {
            jo.put(String.valueOf(a.keyAt(i)), a.valueAt(i));
        }
        return jo;
    }

    /**
     * Editor over the default preferences. Every put returns this editor, so the typed puts chain
     * with the standard ones; nothing is written before apply() or commit().
     */
    public static final class Editor implements SharedPreferences.Editor {

        /**
         * Platform editor that receives every change; this class only adds the encodings.
         */
        private final SharedPreferences.Editor mEditor;

        private Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        @Override
        public Editor putString(String key, @Nullable String value) {
            mEditor.putString(key, value);
            return this;
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            mEditor.putStringSet(key, values);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            return this;
        }

        /** Enums are stored as their convert() code. */
        public Editor putInt(String key, EnumConverter<?> value) {
            mEditor.putInt(key, value.convert());
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            mEditor.putLong(key, value);
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            mEditor.putFloat(key, value);
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor remove(String key) {
            mEditor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            mEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return mEditor.commit();
        }

        @Override
        public void apply() {
            mEditor.apply();
        }

        /** A null value removes the key, as getBlob then returns its default. */
        public Editor putBlob(String key, @Nullable byte[] value) {
            if (value == null) {
                mEditor.remove(key);
            } else {
                // NO_WRAP keeps the value on one line and matches the flag getBlob decodes with.
                mEditor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP));
            }
            return this;
        }

        public Editor putLongBooleanMap(String key, Map<Long, Boolean> map) {
            JSONObject jo = new JSONObject();
            try {
                for (Map.Entry<Long, Boolean> e : map.entrySet()) {
                    // Values must not be null, since unboxing a null throws. A JSONException
                    // becomes an unchecked IllegalArgumentException, so callers need no try.
                    jo.put(String.valueOf(e.getKey()), e.getValue().booleanValue());
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mEditor.putString(key, jo.toString());
            return this;
        }

        public Editor putLongLongMap(String key, Map<Long, Long> map) {
            JSONObject jo = new JSONObject();
            try {
                for (Map.Entry<Long, Long> e : map.entrySet()) {
                    // Values must not be null, since longValue on a null throws.
                    jo.put(String.valueOf(e.getKey()), e.getValue().longValue());
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mEditor.putString(key, jo.toString());
            return this;
        }

        public Editor putLongIntegerSortedMap(String key, SortedMap<Long, Integer> map) {
            JSONObject jo = new JSONObject();
            try {
                for (Map.Entry<Long, Integer> e : map.entrySet()) {
                    // Written in the map's ascending key order, though getLongIntegerSortedMap
                    // sorts again on read anyway.
                    jo.put(String.valueOf(e.getKey()), e.getValue().intValue());
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mEditor.putString(key, jo.toString());
            return this;
        }

        public Editor putCustomAttributeFilters(CustomAttributeFilters filters) {
            try {
                // If toJson throws, the exception is rethrown unchecked and nothing is put for the
                // filters key.
                mEditor.putString(Constants.CUSTOM_ATTRIBUTE_FILTERS, filters.toJson());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Editor putMapLayerList(List<? extends MapLayer> layers) {
            JSONArray ja = new JSONArray();
            try {
                for (MapLayer ml : layers) {
                    JSONObject entry = new JSONObject();
                    // Any layer that is not an OfflineMapLayer is cast to GoogleMapLayer, so
                    // another MapLayer subtype throws ClassCastException. The "type" strings must
                    // match the check in getMapLayerList.
                    if (ml instanceof OfflineMapLayer) {
                        entry.put("type", "offline");
                        entry.put("json", ((OfflineMapLayer) ml).toJson());
                    } else {
                        entry.put("type", "google");
                        entry.put("json", ((GoogleMapLayer) ml).toJson());
                    }
                    ja.put(entry);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mEditor.putString(Constants.MAP_LAYERS, ja.toString());
            return this;
        }

        public Editor putBackstack(String key, Collection<BackStackEntry> backStack) {
            JSONArray ja = new JSONArray();
            try {
                // Entries are written in the collection's iteration order. For a java.util.Stack
                // that is bottom first, the order getBackstack returns.
                for (BackStackEntry e : backStack) {
                    JSONObject jo = new JSONObject();
                    jo.put("whichFragment", e.whichFragment());
                    jo.put("fragmentLevel", e.fragmentLevel());
                    // Absent values leave their key out, and getBackstack's has() checks turn a
                    // missing key back into absent.
                    if (e.detailType().isPresent()) {
                        jo.put("detailType", e.detailType().get().convert());
                    }
                    if (e.object_id().isPresent()) {
                        jo.put("objectId", e.object_id().get().longValue());
                    }
                    if (e.object_version().isPresent()) {
                        jo.put("objectVersion", e.object_version().get().longValue());
                    }
                    ja.put(jo);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mEditor.putString(key, ja.toString());
            return this;
        }

        public Editor putRenderingOrder(String key, LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> order) {
            JSONObject jo = new JSONObject();
            try {
                for (int i = 0; i < order.size(); i++) {
                    Pair<LongSparseArray<Integer>, LongSparseArray<Integer>> p = order.valueAt(i);
                    JSONArray pair = new JSONArray();
                    // A null pair is stored as [null,null], so it reads back as a pair of two
                    // nulls rather than as a null pair.
                    pair.put(p == null ? JSONObject.NULL : jsonOrNull(sparseArrayToJson(p.first)));
                    pair.put(p == null ? JSONObject.NULL : jsonOrNull(sparseArrayToJson(p.second)));
                    jo.put(String.valueOf(order.keyAt(i)), pair);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mEditor.putString(key, jo.toString());
            return this;
        }

        /**
         * Stores the privileges per selector id in the same two-array form the users table uses:
         * {"selectors":[5],"privilegesets":[[1,2]]}. A null map removes the stored one.
         */
        public Editor putPrivilegeTypeMap(@Nullable Map<Long, Set<PrivilegeType>> privilegeMap) {
            if (privilegeMap == null) {
                mEditor.remove(ME_PRIVILEGE_TYPE_MAP);
                return this;
            }
            JSONObject jo = new JSONObject();
            try {
                JSONArray selectors = new JSONArray();
                JSONArray privilegesets = new JSONArray();
                // Both arrays grow in the same iteration, so index i of selectors always pairs
                // with index i of privilegesets.
                for (Map.Entry<Long, Set<PrivilegeType>> e : privilegeMap.entrySet()) {
                    selectors.put(e.getKey().longValue());
                    JSONArray pset = new JSONArray();
                    // A null set is stored as an empty array. It reads back as an empty set,
                    // meaning no privileges on that trail, not the defaults.
                    if (e.getValue() != null) {
                        for (PrivilegeType p : e.getValue()) {
                            // Stored as getValue codes, which getPrivilegeTypeMap maps back with
                            // findByValue.
                            pset.put(p.getValue());
                        }
                    }
                    privilegesets.put(pset);
                }
                jo.put("selectors", selectors);
                jo.put("privilegesets", privilegesets);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mEditor.putString(ME_PRIVILEGE_TYPE_MAP, jo.toString());
            return this;
        }

        /**
         * Puts an explicit JSONObject.NULL in the slot, so the second map keeps index 1 even when
         * the first is null.
         */
        private static Object jsonOrNull(@Nullable JSONObject jo) {
            return jo == null ? JSONObject.NULL : jo;
        }
    }
}
