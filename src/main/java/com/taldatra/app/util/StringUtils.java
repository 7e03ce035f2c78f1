/*
 * Allocation-free field splitting for record-separated strings. A FastSplitter keeps only the
 * string and the bounds of its current field, and each next() finds the following separator and
 * narrows the bounds in place.
 */
package com.taldatra.app.util;

/**
 * String helpers for hot paths.
 */
public final class StringUtils {

    private StringUtils() {}

    /**
     * Steps through the fields of a string joined with Constants.RECORD_SEPARATOR (as the
     * group_concat columns ks, vs and ksvs are) without allocating: setStr, then next() moves to
     * each field and matches() compares it. Whitespace around a field is ignored, as in
     * Attributes.getTags. One instance holds one position, so it is not for concurrent use.
     */
    public static final class FastSplitter {

        private String mStr;
        private int mStart;
        private int mEnd;
        /** Where the next field begins; past the end when there is none. */
        private int mNext;

        public void setStr(String str) {
            mStr = str;
            mStart = 0;
            mEnd = 0;
            mNext = 0;
        }

        /** Moves to the next field; false when there is none left. */
        public boolean next() {
            // mNext equal to the length still yields one empty field. For the string "a" followed
            // by a separator, next() gives "a", then "", then false. An empty string gives one
            // empty field, and null gives none.
            if (mStr == null || mNext > mStr.length()) {
                return false;
            }
            int sep = mStr.indexOf(Constants.RECORD_SEPARATOR, mNext);
            int end = sep < 0 ? mStr.length() : sep;
            int start = mNext;
            // The next start is set from the untrimmed end, so trimming never moves where the
            // following search begins.
            mNext = end + 1;
            while (start < end && Character.isWhitespace(mStr.charAt(start))) {
                start++;
            }
            while (end > start && Character.isWhitespace(mStr.charAt(end - 1))) {
                end--;
            }
            mStart = start;
            mEnd = end;
            return true;
        }

        /** True when the current field is exactly s. */
        public boolean matches(String s) {
            int len = mEnd - mStart;
            // regionMatches compares in place without building a substring. Before the first
            // next(), the bounds are 0 and 0, so only "" matches.
            return s != null && s.length() == len && mStr.regionMatches(mStart, s, 0, len);
        }
    }
}
