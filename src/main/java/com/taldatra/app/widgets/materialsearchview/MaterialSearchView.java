/*
 * Wraps an inflated layout of a text field, back and clear buttons, a tint backdrop and a
 * suggestions list. User edits flow from the TextWatcher to onQueryTextChange and to the adapter's
 * filter, whose completion shows or hides the tint. Editor actions call submitQuery. showSearch,
 * restorePassive, closeSearch and hideSearch move mIsSearchOpen and the visibility together.
 * mSilentTextChange lets code set the text without notifying listeners or filtering, and
 * mShowFilterResults lets a dismissal override a filter result that arrives later.
 */
package com.taldatra.app.widgets.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.Keyboard;

/**
 * The search bar that opens over the toolbar of the map, list and feed screens. As the user types,
 * the text goes to the suggestions adapter's filter and the matches show in a list below the bar,
 * on a dimmed backdrop (the tint). Enter submits the query to the OnQueryTextListener; back closes
 * the search, which tells the SearchViewListener so the screen can drop the query.
 */
public class MaterialSearchView extends FrameLayout implements Filter.FilterListener {

    /** Hears of the query as it is typed and when it is submitted */
    public interface OnQueryTextListener {
        /** @return true when the query was dealt with */
        boolean onQueryTextSubmit(String query);

        /** @return true when the change was dealt with */
        boolean onQueryTextChange(String newText);
    }

    /** Hears of the search bar opening and closing */
    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    /**
     * Milliseconds for the fade of the bar and of the tint.
     */
    private static final long ANIMATION_DURATION = 200;

    private final EditText mSearchSrcText;
    private final View mClearButton;
    private final View mTintView;
    private final ListView mSuggestionsListView;

    private ListAdapter mAdapter;
    private OnQueryTextListener mOnQueryTextListener;
    private SearchViewListener mSearchViewListener;

    /**
     * Tracks open or closed separately from visibility, because hideView's fade leaves the view
     * visible until it ends.
     */
    private boolean mIsSearchOpen = false;
    /** Set while the text is changed from code, which then tells nobody */
    private boolean mSilentTextChange = false;
    /** Whether the result of the running filter is to be shown; false once suggestions are dismissed */
    private boolean mShowFilterResults = false;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's children children of this FrameLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.widget_material_search_view, this, true);
        mSearchSrcText = (EditText) findViewById(R.id.msv_search_src_text);
        mClearButton = findViewById(R.id.msv_action_clear);
        mTintView = findViewById(R.id.msv_tint);
        mSuggestionsListView = (ListView) findViewById(R.id.msv_suggestion_list);

        findViewById(R.id.msv_action_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button always closes with the fade.
                closeSearch(true);
            }
        });
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is not a silent change, so the query listener hears "" and the filter runs
                // again.
                mSearchSrcText.setText("");
            }
        });
        mSearchSrcText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button follows the text even during silent changes, so it is hidden
                // whenever the field is empty.
                mClearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                // Silent changes skip both the query listener and the filter.
                if (!mSilentTextChange) {
                    onUserTextChanged(s.toString());
                }
            }
        });
        mSearchSrcText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||. A search action always submits, while IME_NULL submits
                // only on key-down or with no event, so Enter does not submit twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitQuery();
                    return true;
                }
                return false;
            }
        });

        // Closed until a screen opens it.
        setVisibility(GONE);
    }

    private void onUserTextChanged(String newText) {
        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryTextChange(newText);
        }
        // The listener is told before filtering starts.
        startFilter(newText);
    }

    private void startFilter(CharSequence text) {
        // With an adapter that is not Filterable, nothing is filtered and this path never shows
        // the tint.
        if (mAdapter instanceof Filterable) {
            // Set before filtering, so a dismiss made while the filter runs can clear it before
            // the result arrives.
            mShowFilterResults = true;
            ((Filterable) mAdapter).getFilter().filter(text, this);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // A count above zero shows the tint only if results are still wanted and the bar is open.
        // A count of zero hides it in any case. A count above zero with results unwanted leaves
        // the tint as it is.
        if (mShowFilterResults && mIsSearchOpen && count > 0) {
            mTintView.setVisibility(VISIBLE);
        } else if (count <= 0) {
            mTintView.setVisibility(GONE);
        }
    }

    private void submitQuery() {
        String query = mSearchSrcText.getText().toString();
        // Empty or whitespace-only queries are ignored. Other queries are passed on untrimmed.
        if (TextUtils.isEmpty(query.trim())) {
            return;
        }
        // A listener returning true keeps the suggestions. False, or no listener at all, fades
        // them away.
        if (mOnQueryTextListener == null || !mOnQueryTextListener.onQueryTextSubmit(query)) {
            dismissSuggestionsAndTint(true);
        }
        // The results are under the keyboard.
        Keyboard.close(mSearchSrcText);
    }

    /**
     * Opens the search bar with the keyboard up and the suggestions for the text it holds.
     */
    public void showSearch() {
        // Remembers whether the bar was already open and visible, so the listener hears
        // onSearchViewShown only once per opening.
        boolean wasOpen = mIsSearchOpen && isVisible();
        mIsSearchOpen = true;
        // Cancels a running fade-out whose end action would otherwise set the bar GONE after it
        // was reopened.
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        Keyboard.open(mSearchSrcText);
        // Filters the text the bar already holds, so reopening shows its suggestions straight
        // away.
        startFilter(mSearchSrcText.getText());
        if (!wasOpen && mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
    }

    /**
     * Shows the bar open with a query kept from before, as it was left: no keyboard, no
     * suggestions, and nobody told. A bar that is already open keeps what it holds.
     */
    public void restorePassive(String query) {
        // Only a closed bar takes the new query; null becomes the empty string.
        if (!mIsSearchOpen) {
            setTextSilently(query == null ? "" : query);
        }
        mIsSearchOpen = true;
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    /**
     * Closes the search bar and empties it, and tells the SearchViewListener.
     */
    public void closeSearch(boolean animate) {
        // Closing twice does nothing and notifies no one the second time.
        if (!mIsSearchOpen) {
            return;
        }
        mIsSearchOpen = false;
        // Dismissing first clears mShowFilterResults. The silent clear that follows starts no new
        // filter and sends no onQueryTextChange("").
        dismissSuggestionsAndTint(false);
        setTextSilently("");
        mSearchSrcText.clearFocus();
        Keyboard.close(mSearchSrcText);
        // The listener is told after the text, focus and keyboard have been reset.
        hideView(animate);
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
    }

    /**
     * Takes the bar off the screen at once, keeping its text and telling nobody, for a screen that
     * has no search.
     */
    public void hideSearch() {
        // The listener is not called, and the text stays, so a later showSearch filters that same
        // text again.
        mIsSearchOpen = false;
        dismissSuggestionsAndTint(false);
        // The keyboard is closed only when the field had focus.
        if (mSearchSrcText.hasFocus()) {
            mSearchSrcText.clearFocus();
            Keyboard.close(mSearchSrcText);
        }
        hideView(false);
    }

    private void hideView(boolean animate) {
        animate().cancel();
        // Fades only when currently visible. The end action restores alpha 1, so the next show
        // starts opaque.
        if (animate && getVisibility() == VISIBLE) {
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                    setAlpha(1f);
                }
            }).start();
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Hides the suggestions and their backdrop, including those of a filter still running.
     */
    public void dismissSuggestionsAndTint(boolean animate) {
        mShowFilterResults = false;
        // The flag is already cleared at this point, so a filter still running cannot bring the
        // tint back even when it is hidden now.
        if (mTintView.getVisibility() != VISIBLE) {
            return;
        }
        // Cancels an earlier tint fade so two end actions do not overlap.
        mTintView.animate().cancel();
        if (animate) {
            mTintView.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mTintView.setVisibility(GONE);
                    mTintView.setAlpha(1f);
                }
            }).start();
        } else {
            mTintView.setVisibility(GONE);
        }
    }

    /**
     * Puts the query in the bar without showing suggestions for it; submit as if Enter were
     * pressed.
     */
    public void setQuery(CharSequence query, boolean submit) {
        // The text is set silently, so no filter runs and no suggestions show. The listener is
        // then told directly, once.
        setTextSilently(query);
        if (mOnQueryTextListener != null) {
            // A null query is reported as "".
            mOnQueryTextListener.onQueryTextChange(query == null ? "" : query.toString());
        }
        if (submit) {
            submitQuery();
        }
    }

    private void setTextSilently(CharSequence text) {
        // The TextWatcher runs synchronously inside setText, so it sees the flag as true and stays
        // quiet.
        mSilentTextChange = true;
        mSearchSrcText.setText(text);
        // Puts the cursor at the end of the new text.
        mSearchSrcText.setSelection(mSearchSrcText.length());
        mSilentTextChange = false;
    }

    public boolean isSearchOpen() {
        return mIsSearchOpen;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The suggestions; a Filterable adapter is filtered with the text as it is typed.
     */
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // The list shows every row of the adapter; a Filterable adapter's filter narrows its rows.
        mSuggestionsListView.setAdapter(adapter);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }
}
