// Stand-in for novoda sqlite-provider's UriUtils: reads the table and row id out of a content URI.
package novoda.lib.sqliteprovider.util;

import android.net.Uri;

import java.util.List;

/**
 * A content URI names a table by its first path segment; an item URI adds the row id as a
 * numeric last segment (content://authority/table/12).
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** True when the URI ends in a numeric row id after the table. */
    public static boolean isItem(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return false;
        }
        String last = segments.get(segments.size() - 1);
        if (last.isEmpty()) {
            return false;
        }
        for (int i = 0; i < last.length(); i++) {
            if (!Character.isDigit(last.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The table (directory) the URI points into, with or without a row id; null for a bare authority. */
    public static String getItemDirID(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(0);
    }
}
