/*
 * Base cursor adapter for the suggestion list under a SearchView. runQueryOnBackgroundThread asks
 * the subclass's getSuggestions for at most 50 rows, but only while the search view is visible.
 * changeCursor swaps the result in until close is called, and after that any arriving cursor is
 * closed instead. bindView takes a subclass-built ChildViewCache, shows one or two text lines with
 * the first match of the query underlined and bold, sets the icon, and wires a click that hands
 * the cache to onClickSearchResult. The first layout of a text view records a width in a static
 * field, and setViewText uses that width to decide when to trim long matches with leading dots.
 */
package com.taldatra.app.adapters.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Keyboard;

import java.util.Locale;

public abstract class AbstractSuggestionsAdapter extends ResourceCursorAdapter {
    private static final String LOG_TAG = "AbsSuggstAdptr";
    /**
     * This runs in the static initialiser, so the application instance must exist before this
     * class is loaded.
     */
    private final static boolean DBG = MyApplication.getInstance().debug();
    private static final int QUERY_LIMIT = 50;

    private final SearchView mSearchView;

    protected final Activity mContext;

    /**
     * The observer is shared by all instances and never reset. Once it is set, no adapter in the
     * process attaches the width listener again.
     */
    private static ViewTreeObserver sVto = null;
    /**
     * The width stays -1 until a layout measures a positive width. While it is -1, every measured
     * width counts as too wide, yet no trimmed candidate can be narrower, so the text is never
     * trimmed.
     */
    private static int sTextViewWidthPixels = -1;
    private TextView mObservedTextView = null;

    /**
     * Once this is true, changeCursor closes incoming cursors instead of showing them.
     */
    private boolean mClosed = false;

    AbstractSuggestionsAdapter(Activity context, SearchView searchView, @LayoutRes int layout) {
        super(context, layout, null, 0);
        mSearchView = searchView;
        mContext = context;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Nullable
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (DBG) Log.d(LOG_TAG, "runQueryOnBackgroundThread(" + constraint + ")");
        String query;
        if (constraint == null) {
            query = "";
        } else {
            query = constraint.toString();
        }
        
        Cursor cursor = null;
        // The query runs only when both the view and its window are visible. Otherwise null is
        // returned and the list stays empty.
        if (mSearchView.getVisibility() == View.VISIBLE && mSearchView.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = getSuggestions(query, QUERY_LIMIT);
                // trigger fill window while still on the background thread
                if (cursor != null) {
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }

        return cursor;
    }

    protected abstract Cursor getSuggestions(String query, int limit);

    public void close() {
        if (DBG) Log.d(LOG_TAG, "close()");
        // This must run before the flag is set. With the flag already true, changeCursor would
        // only log, and the current cursor would never be released by the superclass.
        changeCursor(null);
        mClosed = true;
    }

    @Override
    public void notifyDataSetChanged() {
        if (DBG) Log.d(LOG_TAG, "notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (DBG) Log.d(LOG_TAG, "notifyDataSetInvalidated");
        super.notifyDataSetInvalidated();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        if (DBG) Log.d(LOG_TAG, "changeCursor(" + cursor + ")");
        if (mClosed) {
            Log.w(LOG_TAG, "Tried to change cursor after adapter was closed.");
            if (cursor != null) {
                cursor.close();
            }
        } else {
            try {
                // The superclass closes the previous cursor when it swaps. Any exception is logged
                // and swallowed, so the adapter keeps its last state.
                super.changeCursor(cursor);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error changing cursor and caching columns", e);
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The cache is rebuilt on every bind and stored as the row's tag, so it always reflects
        // the current cursor row.
        final ChildViewCache viewcache = getChildCache(view, cursor);

        view.setTag(viewcache);

        final CharSequence t1 = viewcache.getText1();
        final CharSequence t2 = viewcache.getText2();

        // With no second line, the single-line view is used. Otherwise text1 goes to the upper
        // line of the two-line pair and text2 to the lower.
        if (TextUtils.isEmpty(t2)) {
            viewcache.mTextView1.setVisibility(View.VISIBLE);
            viewcache.mTextView2a.setVisibility(View.GONE);
            viewcache.mTextView2b.setVisibility(View.GONE);
            setViewText(viewcache.mTextView1, t1);
        } else {
            viewcache.mTextView1.setVisibility(View.GONE);
            viewcache.mTextView2a.setVisibility(View.VISIBLE);
            viewcache.mTextView2b.setVisibility(View.VISIBLE);
            setViewText(viewcache.mTextView2a, t1);
            setViewText(viewcache.mTextView2b, t2);
        }
        
        if (viewcache.mIvIcon1 != null) {
            // A missing icon makes the view INVISIBLE, not GONE, so rows keep the same text
            // alignment.
            setViewDrawable(viewcache.mIvIcon1, getIcon1drawable(cursor), View.INVISIBLE);
        }

        // attach a global layout listener to the proper TextView so that
        // ellipsized strings can be determined if they will fit into the
        // layout reasonably well
        if (sVto == null && sTextViewWidthPixels < 0) {
            if (TextUtils.isEmpty(t2)) {
                mObservedTextView = viewcache.mTextView1;
            } else {
                mObservedTextView = viewcache.mTextView2a;
            }
            sVto = mObservedTextView.getViewTreeObserver();
            sVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A zero width is ignored, but the listener is still removed. If the first
                    // layout measures zero, the width stays -1 for good, because sVto is no longer
                    // null.
                    if (mObservedTextView.getMeasuredWidth() > 0) {
                        sTextViewWidthPixels = mObservedTextView.getMeasuredWidth();
                    }

                    mObservedTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // The listener is replaced on each bind. A click reports the row, collapses the search
        // view and hides the keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearchResult(viewcache);
                mSearchView.onActionViewCollapsed();
                Keyboard.close(mContext);
            }
        });
    }

    private void setViewText(TextView v, CharSequence text) {
        // Empty text hides the view entirely.
        if (TextUtils.isEmpty(text)) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);

            // underline and bold the first occurrence of the query in the suggested text
            
            CharSequence query = mSearchView.getQuery();

            String dbResultLC = text.toString().toLowerCase(Locale.US);
            String queryLC = query.toString().toLowerCase(Locale.US);

            // The match ignores case by lowercasing both strings with the US locale, and only the
            // first occurrence is used.
            int start = dbResultLC.indexOf(queryLC);
            if (start >= 0) {

                // If the text up to the end of the matched word is too wide, drop leading
                // words and prefix "..." so the match stays visible

                int end = start + queryLC.length();
                int endOfWord = end;
                
                // Finds where the matched word ends. For "north wales coast" and the query "wal",
                // start is 6 and end is 9. The space at index 11 sets endOfWord to 10, the index
                // of the "s". With no later whitespace, endOfWord stays at end.
                for (int i = end + 1; i < text.length(); i++) {
                    if (Character.isWhitespace(text.charAt(i)) ) {
                        endOfWord = i - 1;
                        break;
                    }
                }

                Paint p = new Paint();
                p.setTextSize(v.getTextSize());
                p.setTypeface(v.getTypeface());
                // Measures the first endOfWord+3 characters of the text followed by dots, using
                // the view's own size and typeface. In the example that is 13 characters.
                float widthPixelsToEnd = p.measureText(text + "...", 0, endOfWord + 3);

                if (widthPixelsToEnd > sTextViewWidthPixels) {
                    // Tries each space left of the match in turn and keeps the first candidate
                    // narrower than the view. In the example the space at 5 gives "...wale...",
                    // because subSequence stops before endOfWord.
                    for (int i = 0; i < start; i++) {
                        if (Character.isWhitespace(text.charAt(i)) ) {
                            String t = "..." + text.subSequence(i+1, endOfWord) + "...";
                            widthPixelsToEnd = p.measureText(t, 0, t.length());
                            if (widthPixelsToEnd < sTextViewWidthPixels) {
                                // t and the new text both begin with "..." followed by the same
                                // characters, so an index found in t also marks the match in the
                                // new text.
                                int s = t.toLowerCase(Locale.US).indexOf(queryLC);
                                if (s >= 0) {
                                    start = s;
                                    end = start + queryLC.length();
                                    text = "..." + text.subSequence(i+1, text.length());
                                }
                                // The scan stops at the first candidate that fits, even if the
                                // query was not found in it.
                                break;
                            }
                        }
                    }
                }

                // The spans cover start up to end, exclusive, over the possibly trimmed text.
                SpannableString underlined = new SpannableString(text);
                underlined.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                underlined.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                v.setText(underlined);
            } else {
                v.setText(text);
            }
        }
    }

    private void setViewDrawable(ImageView v, Drawable drawable, int nullVisibility) {
        // Set the icon even if the drawable is null, since we need to clear any
        // previous icon.
        v.setImageDrawable(drawable);

        if (drawable == null) {
            // The caller chooses what an absent drawable means. bindView passes INVISIBLE.
            v.setVisibility(nullVisibility);
        } else {
            v.setVisibility(View.VISIBLE);
            // This is a hack to get any animated drawables to start animating.
            drawable.setVisible(false, false);
            drawable.setVisible(true, false);
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Returning null means no text is derived from a chosen suggestion row.
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        try {
            // If binding throws, a fresh row is built and the exception text is placed in its
            // android.R.id.text1 view. If the layout has no view with that id, the row stays
            // blank.
            v = super.getView(position, convertView, parent);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Search suggestions cursor threw exception.", e);
            // Put exception string in item title
            v = newView(mContext, super.getCursor(), parent);
            if (v != null) {
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                if (tv != null) {
                    tv.setText(e.toString());
                }
            }
        }
        return v;
    }

    protected abstract void onClickSearchResult(ChildViewCache cache);

    protected abstract Drawable getIcon1drawable(Cursor cursor);
    
    protected abstract ChildViewCache getChildCache(View v, Cursor cursor);

    /**
     * The cache captures a row's views and its cursor position when it is built. Subclasses decide
     * the text, and the click handler receives the cache later, after the shared cursor has moved
     * on to other rows.
     */
    protected abstract static class ChildViewCache {
        public final TextView mTextView1;
        public final TextView mTextView2a;
        public final TextView mTextView2b;
        public final ImageView mIvIcon1;
        public final int mCursorPosition;

        public ChildViewCache(View v, Cursor cursor) {
            mTextView1 = (TextView) v.findViewById(R.id.text1);
            mTextView2a = (TextView) v.findViewById(R.id.text2a);
            mTextView2b = (TextView) v.findViewById(R.id.text2b);
            mIvIcon1 = (ImageView) v.findViewById(android.R.id.icon1);
            mCursorPosition = cursor.getPosition();
        }

        public abstract CharSequence getText1();

        public abstract CharSequence getText2();
    }
}
