/*
 * A token-entry text field for `Point` objects, built on the same base class as `ItemTokenView`
 * and repeating its filtering, click and token-list logic. Each token is drawn with a fixed layout
 * and an icon always taken from the point's tags. Unlike `ItemTokenView`, it has no
 * adapter-controlled icon switch, no `clearAllTokens` and no special touch handling while
 * unfocused.
 */
package com.taldatra.app.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Keyboard;
import com.taldatra.hamp.type.Point;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PointTokenView extends TokenCompleteTextView implements TokenCompleteTextView.TokenListener, View.OnClickListener {

    /**
     * Empty collection passed as the second argument when resolving a point's icon; it is never
     * filled here.
     */
    private static final Collection<Integer> EMPTY_LIST = new ArrayList<>();

    public PointTokenView(Context context) {
        super(context);
    }

    public PointTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointTokenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object defaultObject(String completionText) {
       return null;
    }

    /**
     * Matches by `getId()`, not `equals`, so a different `Point` instance with the same id is
     * reported as present.
     */
    public boolean contains(Point tgt) {
        for (Object item : getObjects()) {
            Point compare = (Point) item;
            if (compare.getId() == tgt.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected View getViewForObject(Object object) {

        Point point = (Point) object;

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is supplied only for layout params; `attachToRoot` is false because the base
        // class places the view. The icon is set for every point regardless of adapter.
        View view = l.inflate(R.layout.point_token_foredit, (ViewGroup)getParent(), false);
        ImageView iv = (ImageView) view.findViewById(R.id.token);
        int r = Attributes.getInstance().getSingleIconResourceLarge(point.getTags(), EMPTY_LIST);
        iv.setImageResource(r);

        TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(point.getName());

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
        // Opens the list and filters on the full text only if it is not already showing, then
        // raises the keyboard.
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
     * Fresh list on every call; a token that is not a `Point` makes the cast throw.
     */
    public List<Point> getCurrentTokens() {
        List<Point> ret = new ArrayList<>();
        for(Object o : getObjects()) {
            ret.add((Point) o);
        }
        return ret;
    }


}
