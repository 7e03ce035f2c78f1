/*
 * Builds the rows of a search suggestion dropdown as a cursor adapter. Each time the filter runs,
 * runQueryOnBackgroundThread calls getSuggestions. That method merges the newest matching recent
 * searches for this screen's fragment number with words pulled from the col1 and col2 text of the
 * subclass's suggestions URI. Words that differ only in case are merged into one Token that counts
 * each spelling, and a TreeSet ordered by sSortOrder puts recent searches first, then other words
 * by how often they appeared. The first 10 become a MatrixCursor with _id, icon and text columns,
 * which bindView shows and wires to a click that posts a sticky EventSearchSuggestionClicked.
 */
package com.taldatra.app.adapters.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Events.EventSearchSuggestionClicked;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.format.Strings;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractSuggestionsAdapter2 extends ResourceCursorAdapter {

    private static final String LOG_TAG = "AbsSuggstAdptr";
    /**
     * Read once when the class loads, from the application instance, so that instance must exist
     * before this class is first used.
     */
    private static final boolean DBG = MyApplication.getInstance().debug();
    private static final int MINTOKENCHARS = 3;// we don't care about short words
    /**
     * Caps both the recent-search SQL LIMIT and the number of rows in the returned cursor.
     */
    private static final int NRESULTS = 10;

    final Activity mActivityContext;

    /**
     * Set by close; once true, changeCursor closes and drops every cursor it receives.
     */
    private boolean mClosed = false;

    AbstractSuggestionsAdapter2(Activity context) {
        super(context, R.layout.search_dropdown_item_material, null, 0);
        this.mActivityContext = context;
    }

    @Override
    public boolean hasStableIds() {
        // Row ids are positions 0 to 9 that are reassigned on each query, so they do not identify
        // a suggestion across queries.
        return false;
    }

    @Nullable
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (DBG) {
            Log.d(LOG_TAG, "runQueryOnBackgroundThread(" + constraint + ")");
        }
        // A null constraint becomes an empty query, which matches all recent searches and skips
        // the provider lookup in getSuggestions.
        String constraintStr = (constraint == null) ? "" : constraint.toString();
        Cursor c;

        try {
            c = getSuggestions(constraintStr);

            if (c != null) {
                // Asking for the count makes a lazily filled cursor do its loading here, on the
                // background thread.
                c.getCount();
                return c;
            } else {
                return null;
            }
        } catch (RuntimeException ex) {
            // Any runtime failure, such as a missing column from getColumnIndexOrThrow, yields no
            // cursor instead of propagating out of the filter.
            Log.w(LOG_TAG, "Search suggestions query threw an exception.", ex);
            return null;
        }
    }

    /**
     * Linear search for the token already holding a spelling equal to capnalt ignoring case; a set
     * with a token for "Apple" returns that token for "apple". A null or empty set or null text
     * gives null.
     */
    private Token findTokenInSet(Set<Token> list, String capnalt) {
        if (list == null || list.isEmpty() || capnalt == null) {
            return null;
        }

        Token merge = null;

        for (Token t : list) {
            for (String s : t.capitalizationAlts.keySet()) {
                if (s.equalsIgnoreCase(capnalt)) {
                    merge = t;
                    break;
                }
            }
            if (null != merge) {
                break;
            }
        }
        return merge;
    }

    private void addOrUpdateTokenSet(Set<Token> tokens, String token, boolean isRecent, Optional<Integer> recentOrder) {
        // Words under 3 characters are dropped, so no two-letter token is ever kept.
        if (token.length() < AbstractSuggestionsAdapter2.MINTOKENCHARS) {
            return;
        }

        Token merge = findTokenInSet(tokens, token);

        // A token takes its recent flag and order only when created; merging just adds a spelling,
        // so the source that first adds a word decides whether it counts as recent, and recent
        // searches are always added first.
        if (merge == null) {
            Token t = new Token();
            t.isRecent = isRecent;

            if (isRecent) {
                // get throws on an absent Optional, so callers must pass a present order whenever
                // isRecent is true.
                t.recentOrder = recentOrder.get();
            }
            t.addAlt(token);
            tokens.add(t);
        } else {
            merge.addAlt(token);
        }
    }

    /**
     * Collects suggestions from recent searches and from the suggestions provider.
     *
     * @param query the text typed so far
     * @return up to 10 suggestions, each a word or phrase containing the query.
     */
    private Cursor getSuggestions(String query) {
        Set<Token> tokens = new HashSet<>();// We're storing strings and counts.

        // single quotes are doubled so the query stays inside the SQL string literal
        String sql = "SELECT DISTINCT query" + " FROM recent_searches" + " WHERE search_fragment=" + getFragmentNumber() + " AND query" + " LIKE '%" + query.trim().replace("'", "''") + "%'" + " ORDER BY tm DESC" + " LIMIT " + AbstractSuggestionsAdapter2.NRESULTS;
        // The statement is passed as the rawquery parameter of the base content URI rather than as
        // selection arguments.
        Uri rawUri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
        try (Cursor matrixCursor = MyApplication.getInstance().getContentResolver().query(rawUri, null, null, null, null)) {
            if (matrixCursor != null && matrixCursor.moveToFirst()) {
                int count = 0;
                // count numbers the rows in the SQL's newest-first order, so recentOrder 0 is the
                // most recent match and sorts to the top.
                do {
                    String s = matrixCursor.getString(matrixCursor.getColumnIndexOrThrow("query"));
                    String capnalt = s.trim();
                    addOrUpdateTokenSet(tokens, capnalt, true, Optional.of(count));
                    count++;
                } while (matrixCursor.moveToNext());
            }
        }

        // The provider is asked only once the query has at least 2 characters, one fewer than the
        // minimum token length.
        if (!TextUtils.isEmpty(query) && query.length() >= AbstractSuggestionsAdapter2.MINTOKENCHARS - 1) {
            // Suggest words from names and descriptions that contain the search term
            Uri uri = getSuggestionsUri(query.trim());

            try (Cursor matrixCursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                // For query "app" and text "Red Apple pie", the scan finds "Apple pie" as group 1
                // and "Apple" as group 2, and both become tokens; for "Apple is" the following
                // word is under 3 characters, so group 1 is just "Apple".
                final String matchRegex = "(([A-Za-z0-9]*?" + Pattern.quote(query.trim()) + "[A-Za-z0-9]*)(?: [A-Za-z0-9]{" + MINTOKENCHARS + ",})?)(?:[^A-Za-z0-9]|$)";
                Pattern pattern = Pattern.compile(matchRegex, Pattern.CASE_INSENSITIVE);
                // group 1 is the word containing the search term, optionally followed by
                // one more word of at least MINTOKENCHARS characters
                // group 2 is the word containing the search term alone
                if (matrixCursor != null && matrixCursor.moveToFirst()) {
                    do {
                        String col1 = matrixCursor.getString(matrixCursor.getColumnIndexOrThrow("col1"));
                        String col2 = matrixCursor.getString(matrixCursor.getColumnIndexOrThrow("col2"));
                        // Null or empty columns become empty strings so the matcher always has
                        // text to scan.
                        col1 = TextUtils.isEmpty(col1) ? "" : col1;
                        col2 = TextUtils.isEmpty(col2) ? "" : col2;

                        Matcher matcher = pattern.matcher(col1);

                        while (matcher.find()) {
                            String token = matcher.group(1).trim();
                            addOrUpdateTokenSet(tokens, token, false, Optional.<Integer>absent());
                            // groupCount is the number of capturing groups in the pattern, two
                            // here, so the single word is added next to the phrase; when the
                            // phrase is one word, its spelling is counted twice.
                            if (matcher.groupCount() == 2) {
                                token = matcher.group(2).trim();
                                addOrUpdateTokenSet(tokens, token, false, Optional.<Integer>absent());
                            }

                        }
                        // col2 goes through the same matching, so a word found in both columns
                        // gains a count from each.
                        Matcher matcher2 = pattern.matcher(col2);
                        while (matcher2.find()) {
                            String token = matcher2.group(1).trim();
                            addOrUpdateTokenSet(tokens, token, false, Optional.<Integer>absent());
                            if (matcher2.groupCount() == 2) {
                                token = matcher2.group(2).trim();
                                addOrUpdateTokenSet(tokens, token, false, Optional.<Integer>absent());
                            }

                        }

                    } while (matrixCursor.moveToNext());
                }
            }
        }
        // The TreeSet orders by sSortOrder, not equals, so two tokens the comparator reports as 0
        // collapse into one entry.
        SortedSet<Token> sortedSet = new TreeSet<>(sSortOrder);
        sortedSet.addAll(tokens);

        String[] columns = {"_id", "icon", "text",};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        int count = 0;

        for (Token t : sortedSet) {
            // Only the first 10 sorted tokens are emitted, and their position becomes the _id.
            if (count >= AbstractSuggestionsAdapter2.NRESULTS) {
                break;
            }
            // Icon 0 marks a provider word; bindView passes it to setImageResource, which leaves
            // the image empty.
            int icon = 0;
            if (t.isRecent) {
                icon = R.drawable.ic_history_grey600_24dp;
            }
            matrixCursor.addRow(new Object[]{count++, icon, t.mostCommonAlt()});
        }

        return matrixCursor;
    }

    /**
     * Recent tokens come before all others, ordered by ascending recentOrder; other tokens go by
     * higher totalCount, then shorter mostCommonAlt, then case-insensitive alphabetical. For
     * example "apple" counted 3 times precedes "apples" counted once, and with equal counts
     * "apple" precedes "applet" by length.
     */
    private static Comparator<Token> sSortOrder = new Comparator<Token>() {
        @Override
        public int compare(Token t1, Token t2) {
            //if one is a recent search, we go by the order: 0, 1, 2, 3,
            //if we find that only one is in the recent searches, we sort it on top
            int ret = -1;
            // ret keeps its starting -1 in each empty branch, which puts t1 first.
            if (t1.isRecent && !t2.isRecent) {
            } else if (!t1.isRecent && t2.isRecent) {
                ret = 1;
            } else {
                if (t1.isRecent && t2.isRecent) {
                    ret = Integer.compare(t1.recentOrder, t2.recentOrder);
                } else {
                    int t1count = t1.totalCount();
                    int t2count = t2.totalCount();
                    if (t1count > t2count) {
                    } else if (t1count < t2count) {
                        ret = 1;
                    } else {
                        String t1text = t1.mostCommonAlt();
                        String t2text = t2.mostCommonAlt();
                        if (TextUtils.isEmpty(t1text) || TextUtils.isEmpty(t2text)) {
                            // Missing texts, or texts equal ignoring case, compare as 0, so the
                            // TreeSet keeps only the first of the pair.
                            ret = 0;
                        } else if (t1text.equalsIgnoreCase(t2text)) {
                            ret = 0; //should not happen
                        } else if (t1text.length() < t2text.length()) {
                        } else if (t1text.length() > t2text.length()) {
                            ret = 1;
                        } else {
                            ret = t1text.compareToIgnoreCase(t2text);
                        }
                    }
                }
            }
            return ret;
        }
    };

    /**
     * Groups every spelling of one word that differ only in case, with a count per spelling.
     */
    private class Token {

        Map<String, Integer> capitalizationAlts;
        boolean isRecent;
        int recentOrder; //this is used if this is a recent search - we keep the order it came in and so we can favour more recent searches by sorting in acsending order of this

        Token() {
            capitalizationAlts = new HashMap<>();
        }

        /**
         * Counts one more sighting of this exact spelling, starting at 1 for a new one.
         */
        public void addAlt(String alt) {
            if (capitalizationAlts.containsKey(alt)) {
                Integer old = capitalizationAlts.get(alt);
                capitalizationAlts.put(alt, old + 1);
            } else {
                capitalizationAlts.put(alt, 1);
            }
        }

        /**
         * Sum of all spelling counts, used to rank provider words; {"Apple"=2, "apple"=1} gives 3.
         */
        public int totalCount() {
            int ret = 0;
            for (Integer i : capitalizationAlts.values()) {
                ret += i;
            }
            return ret;
        }

        /**
         * Returns the spelling with the highest count; on a tie the first in HashMap iteration
         * order wins, and that order is not fixed. Tokens built by addOrUpdateTokenSet always hold
         * one spelling, so they do not return null here.
         */
        public String mostCommonAlt() {
            String bestK = null;
            int bestV = -1;

            for (String key : capitalizationAlts.keySet()) {
                int thisV = capitalizationAlts.get(key);
                if (thisV > bestV) {
                    bestK = key;
                    bestV = thisV;
                }
            }
            return bestK;
        }

        @Override
        public String toString() {
            String ret = "";
            for (String key : capitalizationAlts.keySet()) {
                ret += key + "=" + capitalizationAlts.get(key) + " ";
            }
            return ret;
        }
    }

    /**
     * The cursor is cleared before mClosed is set, since afterwards changeCursor would refuse the
     * null and leave the old cursor in place.
     */
    public void close() {
        if (DBG) {
            Log.d(LOG_TAG, "close()");
        }
        changeCursor(null);
        mClosed = true;
    }

    @Override
    public void notifyDataSetChanged() {
        if (DBG) {
            Log.d(LOG_TAG, "notifyDataSetChanged");
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (DBG) {
            Log.d(LOG_TAG, "notifyDataSetInvalidated");
        }
        super.notifyDataSetInvalidated();
    }

    @Override
    public void changeCursor(Cursor c) {
        if (DBG) {
            Log.d(LOG_TAG, "changeCursor(" + c + ")");
        }
        // A cursor arriving after close, for example from a filter still running, is closed at
        // once instead of being shown.
        if (mClosed) {
            Log.w(LOG_TAG, "Tried to change cursor after adapter was closed.");
            if (c != null) {
                c.close();
            }
            return;
        }

        // Errors from the base adapter while swapping cursors are logged rather than thrown.
        try {
            super.changeCursor(c);
        } catch (Exception e) {
            Log.e(LOG_TAG, "error changing cursor and caching columns", e);
        }
    }

    /**
     * Subclasses can override this to build their own cache for a row.
     */
    protected ChildViewCache getChildCache(View v, Cursor cursor) {
        return new ChildViewCache(v, cursor);
    }

    /**
     * Snapshot of one row's position, icon and text plus its icon and text views, taken when the
     * row is bound and stored as the view's tag.
     */
    protected static class ChildViewCache {

        public final int mCursorPosition;
        public final int mIcon;
        public final String mText;
        public final ImageView mIvIcon;
        public final TextView mTextView;

        public ChildViewCache(View v, Cursor cursor) {
            mCursorPosition = cursor.getPosition();
            mIcon = cursor.getInt(cursor.getColumnIndexOrThrow("icon"));
            mText = cursor.getString(cursor.getColumnIndexOrThrow("text"));

            // Set up the ImageView,
            mIvIcon = (ImageView) v.findViewById(R.id.icon);
            mTextView = (TextView) v.findViewById(R.id.text);
        }

        public int getIcon() {
            return mIcon;
        }

        public String getText() {
            return mText;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh cache is made on each bind, so the click listener below acts on this binding's
        // text even when the view is recycled.
        final ChildViewCache viewcache = getChildCache(view, cursor);
        view.setTag(viewcache);

        int icon = viewcache.getIcon();
        CharSequence text = viewcache.getText();

        viewcache.mIvIcon.setImageResource(icon);
        viewcache.mTextView.setText(text);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearchResult(viewcache);
                // The keyboard is closed after the event is posted, using the activity given to
                // the constructor.
                Keyboard.close(mActivityContext);
            }
        });
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Let ResourceCursorAdapter handle all the normal work.
        View v;
        try {
            v = super.getView(position, convertView, parent);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Search suggestions cursor threw exception.", e);
            // Put exception string in item title
            v = newView(mActivityContext, super.getCursor(), parent);
            if (v != null) {
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(e.toString());
            }
        }
        return v;
    }

    /**
     * Subclasses give the content URI whose rows carry col1 and col2 text to mine for words; the
     * trimmed query is passed in.
     */
    abstract protected Uri getSuggestionsUri(String query);

    /**
     * Selects which screen's rows of recent_searches are read and is carried in the click event.
     */
    abstract public int getFragmentNumber();

    private void onClickSearchResult(ChildViewCache cache) {
        String query = cache.getText();
        query = Strings.sanitizeSearchQuery(query);
        // Posted as sticky, so a subscriber that registers later still receives the latest click.
        EventBus.getDefault().postSticky(new EventSearchSuggestionClicked(getFragmentNumber(), query));
    }
}
