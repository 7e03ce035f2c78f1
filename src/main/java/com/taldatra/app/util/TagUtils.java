/*
 * Reads and rewrites tags in any Collection<Tag>. Every typed getter goes through getStringByKey
 * and then parses the trimmed text, and any parse failure becomes absent rather than an exception.
 * The writers, removeTag and overwriteTag, change the given collection in place and need it
 * non-null, while the readers treat a null collection as having no tags.
 */
package com.taldatra.app.util;

import com.google.common.base.Optional;
import com.taldatra.hamp.type.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Typed access to the key/value tags of points, towns, tracks, selectors, users and resources. A
 * getter is absent when the key is missing or its value does not parse as the asked type; with
 * several tags of one key the first one found is used.
 */
public final class TagUtils {

    private TagUtils() {}

    public static Optional<String> getStringByKey(Collection<Tag> tags, String key) {
        if (tags != null) {
            for (Tag t : tags) {
                // The key must not be null, and a tag whose key is null never matches.
                if (key.equals(t.getK())) {
                    // The search stops at the first tag with the key. If that tag's value is null,
                    // the result is absent even when a later tag with the same key has a value.
                    return Optional.fromNullable(t.getV());
                }
            }
        }
        return Optional.absent();
    }

    public static Optional<Integer> getIntByKey(Collection<Tag> tags, String key) {
        Optional<String> v = getStringByKey(tags, key);
        if (v.isPresent()) {
            try {
                // Trimmed first, so " 42 " gives 42. Non-numeric text or an out-of-range value
                // gives absent.
                return Optional.of(Integer.valueOf(v.get().trim()));
            } catch (NumberFormatException e) {
                return Optional.absent();
            }
        }
        return Optional.absent();
    }

    public static Optional<Long> getLongByKey(Collection<Tag> tags, String key) {
        Optional<String> v = getStringByKey(tags, key);
        if (v.isPresent()) {
            try {
                // Values beyond the long range also throw NumberFormatException and so come back
                // absent.
                return Optional.of(Long.valueOf(v.get().trim()));
            } catch (NumberFormatException e) {
                return Optional.absent();
            }
        }
        return Optional.absent();
    }

    public static Optional<Float> getFloatByKey(Collection<Tag> tags, String key) {
        Optional<String> v = getStringByKey(tags, key);
        if (v.isPresent()) {
            try {
                // Float.valueOf also accepts forms such as "1e3" or "NaN", which come back
                // present.
                return Optional.of(Float.valueOf(v.get().trim()));
            } catch (NumberFormatException e) {
                return Optional.absent();
            }
        }
        return Optional.absent();
    }

    /** Tags keep booleans as "1"/"0"; "true"/"false" are read too. */
    public static Optional<Boolean> getBoolByKey(Collection<Tag> tags, String key) {
        Optional<String> v = getStringByKey(tags, key);
        if (v.isPresent()) {
            String s = v.get().trim();
            // "1" and "0" must match exactly after trimming, while true and false ignore case. Any
            // other text, such as "yes", gives absent.
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Optional.of(true);
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
                return Optional.of(false);
            }
        }
        return Optional.absent();
    }

    /** A comma separated list of ids, as "12,34,56"; absent when any part is not a number. */
    public static Optional<List<Long>> getLongListByKey(Collection<Tag> tags, String key) {
        Optional<String> v = getStringByKey(tags, key);
        if (!v.isPresent()) {
            return Optional.absent();
        }
        List<Long> ret = new ArrayList<>();
        // Empty pieces are skipped, so "12,,34" gives [12, 34] and an empty value gives a present
        // empty list. "12,x" gives absent.
        for (String part : v.get().split(",")) {
            if (!part.trim().isEmpty()) {
                try {
                    ret.add(Long.valueOf(part.trim()));
                } catch (NumberFormatException e) {
                    return Optional.absent();
                }
            }
        }
        return Optional.of(ret);
    }

    public static boolean containsKey(Collection<Tag> tags, String key) {
        // False when the first tag with the key has a null value, because getStringByKey returns
        // absent then.
        return getStringByKey(tags, key).isPresent();
    }

    public static boolean containsTag(Collection<Tag> tags, String key, String value) {
        if (tags != null) {
            for (Tag t : tags) {
                // Exact match on both key and value, without trimming. Both arguments must be
                // non-null.
                if (key.equals(t.getK()) && value.equals(t.getV())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Removes every tag with the key. */
    public static void removeTag(Collection<Tag> tags, String key) {
        // Goes through the iterator so removal during the walk does not throw
        // ConcurrentModificationException.
        for (Iterator<Tag> it = tags.iterator(); it.hasNext(); ) {
            if (key.equals(it.next().getK())) {
                it.remove();
            }
        }
    }

    /**
     * Replaces the tags of the key with one new tag. The old tags are removed rather than changed
     * in place, since tags are kept in hash sets keyed on their value.
     */
    public static void overwriteTag(Collection<Tag> tags, String key, String value) {
        overwriteTag(tags, new Tag().setK(key).setV(value));
    }

    public static void overwriteTag(Collection<Tag> tags, Tag tag) {
        // The old tags are removed before the add, so the new tag is not removed along with them.
        removeTag(tags, tag.getK());
        tags.add(tag);
    }
}
