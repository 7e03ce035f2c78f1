/*
 * A token-entry text field whose tokens are `Item` objects; concrete subclasses choose the layout
 * used to draw each token. Each chosen `Item` is drawn as an inflated view with its name and, when
 * the adapter allows it, an icon that depends on the item's offer type. Filtering starts as soon
 * as one character follows the last token. Tapping the field opens the suggestion list and the
 * keyboard. While the field is unfocused, touches on tokens are handled here: they set the pressed
 * state and report clicks to `unfocusedTokenClickListener`.
 */
package com.taldatra.app.autocomplete;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.adapters.autocomplete.ItemCompletionViewAdapter;
import com.taldatra.app.adapters.lists.TracksAdapter;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.widgets.treecards.junctions.FeedThumbnail;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ItemTokenView extends TokenCompleteTextView implements TokenCompleteTextView.TokenListener, View.OnClickListener {

    /**
     * Shared empty collection passed as the second argument to `getSingleIconResourceLarge`;
     * nothing here adds to it.
     */
    private static final Collection<Integer> EMPTY_LIST = new ArrayList<>();

    public ItemTokenView(Context context) {
        super(context);
    }

    public ItemTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemTokenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object defaultObject(String completionText) {
        return null;
    }

    /**
     * Linear scan that matches by `getId()` rather than `equals`, so another `Item` instance with
     * the same id counts as present. Any token that is not an `Item` makes the cast throw
     * `ClassCastException`.
     */
    public boolean contains(Item tgt) {
        for (Object item : getObjects()) {
            Item compare = (Item) item;
            if (compare.getId() == tgt.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected View getViewForObject(Object object) {

        Item item = (Item) object;

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the inflated root gets layout params; `attachToRoot` is
        // false because the base class places the view inside a span. The layout must contain
        // `R.id.text` and `R.id.token`.
        View view = l.inflate(getEditLayoutRes(), (ViewGroup)getParent(), false);

        TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(item.getName());

        ImageView iv = (ImageView) view.findViewById(R.id.token);

        // The icon logic runs only when an adapter is set and reports `showIcon()`; otherwise the
        // `ImageView` keeps whatever visibility the layout gives it. A non-null adapter of another
        // type makes the cast throw.
        if (getAdapter()!=null && ((ItemCompletionViewAdapter) getAdapter()).showIcon()) {
            if (item.getFilterableOfferTypeEnum() == FilterableOfferTypeEnum.POINTS) {
                iv.setVisibility(View.VISIBLE);
                int r = Attributes.getInstance().getSingleIconResourceLarge(item.getTags(), EMPTY_LIST);
                iv.setImageResource(r);
            } else if (item.getFilterableOfferTypeEnum() == FilterableOfferTypeEnum.TRACKS) {
                iv.setVisibility(VISIBLE);
                iv.setImageDrawable(TracksAdapter.getIconForTrack(item.getName()));
            } else if (item.getFilterableOfferTypeEnum() == FilterableOfferTypeEnum.TOWNS) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.ic_store_grey600_24dp);
            } else if (item.getFilterableOfferTypeEnum() == FilterableOfferTypeEnum.USERS) {
                iv.setVisibility(View.VISIBLE);
                // User thumbnails are looked up by the item id and loaded with
                // `LOAD_ON_THREAD.THIS`.
                new FeedThumbnail().loadImage(iv, item.getId(), FeedThumbnail.LOAD_ON_THREAD.THIS);
            } else {
                // `INVISIBLE` rather than `GONE`, so unknown types still reserve the icon's space.
                iv.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    @Override
    public int getThreshold() {
        return 1;
    }

    @Override
    public boolean enoughToFilter() {
        boolean result = false;
        Editable text = getText();
        int end = getSelectionEnd();
        if (end >= 0 && tokenizer != null) {
            int start = tokenizer.findTokenStart(text, end);
            if (start < prefix.length()) {
                start = prefix.length();
            }
            if ((end - start) >= getThreshold()) {
                result = true;
            }
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        // The popup check stops repeated taps from refiltering while the list is open.
        // `performFiltering` with key code 0 filters on the whole current text.
        if (isFocusable() && !isPopupShowing()) {
            showDropDown();
            performFiltering(getText(), 0);
            Keyboard.open(this);
        }
    }

    @Override
    public void onTokenAdded(Object token) {

    }

    @Override
    public void onTokenRemoved(Object token) {

    }

    /**
     * Returns a new list, so adding to or removing from it does not change the tokens in the
     * field.
     */
    public List<Item> getCurrentTokens() {
        List<Item> ret = new ArrayList<>();
        for(Object o : getObjects()) {
            ret.add((Item) o);
        }
        return ret;
    }

    public void clearAllTokens() {
        Editable text = this.getText();
        if(text != null) {
            TokenImageSpan[] spans = text.getSpans(0, text.length(), TokenImageSpan.class);
            int length = spans.length;

            for(int i = 0; i < length; ++i) {
                TokenImageSpan token = spans[i];
                // Each span's range is read just before its own deletion, so earlier deletions do
                // not shift it. The `+ 1` also removes the one character that follows the token;
                // `clear()` then drops any remaining typed text.
                text.delete(text.getSpanStart(token), text.getSpanEnd(token) + 1);
            }

            text.clear();
        }
    }

    /**
     * Layout inflated for every token by `getViewForObject`; it must provide the `text` and
     * `token` views.
     */
    @LayoutRes
    public abstract int getEditLayoutRes();

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean result = true;
        final int action = event.getActionMasked();
        // While unfocused, the event is handled here and `true` is returned without calling super.
        // Every token's pressed state is reset first, so only the token under the finger can
        // appear pressed.
        if (!isFocused()) {
            TokenImageSpan[] links = getText().getSpans(0, getText().length(), TokenImageSpan.class);
            for (TokenImageSpan tokenSpan : links) {
                tokenSpan.view.setPressed(false);
            }

            TokenImageSpan touchedTokenSpan = null;

            // −1 means no text position maps to the touch point. A zero-width `getSpans` at the
            // offset finds the token span covering that character.
            int offset = getOffsetForPosition(event.getX(), event.getY());
            if (offset != -1) {
                TokenImageSpan[] link = getText().getSpans(offset, offset, TokenImageSpan.class);
                if (link.length > 0) {
                    touchedTokenSpan = link[0];
                }
            }

            if (touchedTokenSpan != null) {
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        if (unfocusedTokenClickListener != null) {
                            unfocusedTokenClickListener.onClick(this, (Object) touchedTokenSpan.getToken());
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        touchedTokenSpan.view.setPressed(true);
                }
            }

            // Redraws the field so the pressed-state changes made above become visible.
            invalidate();
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }

}
