/*
 * Shows a sorted set of attributes as large icons. Each attribute is paired with a flag saying
 * whether it applies (true) or is negated (false). Binding and item ids walk the set's iterator up
 * to the requested position, because a SortedSet has no index access, so the set's iteration order
 * defines the positions. Icons load through Glide, and a negated attribute gets the positive icon
 * with a strike-through layer on top. Tapping an icon posts a sticky EventCrouton with the
 * attribute's name, prefixed with "No " when it is negated.
 */
package com.taldatra.app.adapters.autocomplete;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.util.Events.EventCrouton;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Iterator;
import java.util.SortedSet;

import org.greenrobot.eventbus.EventBus;

public class AttributeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;

    /**
     * The adapter only reads this set and never changes it. getItemCount reports its size.
     */
    private SortedSet<Pair<Attribute, Boolean>> mAttributes;

    public AttributeRecyclerViewAdapter(final Context context, final SortedSet<Pair<Attribute, Boolean>> attributes) {
        super();
        mContext = context;
        mAttributes = attributes;
    }

    @Override
    public AttributeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.attribute_token_forstatic, parent, false);
        return new AttributeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final AttributeViewHolder hViewHolder = (AttributeViewHolder) holder;
        final ImageView iv = hViewHolder.getImageView();
        final Iterator<Pair<Attribute, Boolean>> iterator = mAttributes.iterator();
        // Skips as many elements as the position. Position 2, for example, calls next twice and
        // binds the third pair, so the cost grows linearly with the position.
        for (int ct=0; ct<position; ct++) {
            iterator.next();
        }
        final Pair<Attribute, Boolean> attr = iterator.next();

        // For an attribute that applies, both callbacks return false, which lets Glide place the
        // loaded image itself. On success only the large background is added, and on failure the
        // icon resource is set directly on the view.
        if (attr.second) {
            Glide.with(mContext)
                    .load(attr.first.getIconResourceLargeAppropriate(attr.second))
                    .dontAnimate()
                    .listener(new RequestListener<Integer, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            Drawable d = ContextCompat.getDrawable(mContext, R.drawable.attribute_background_large);
                            iv.setBackground(d);
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                            iv.setImageResource(attr.first.getIconResourceLargeAppropriate(attr.second));
                            return false;
                        }
                    })
                    .into(iv);
        } else {
            // A negated attribute loads the icon for the applying state, so that the
            // strike-through can be drawn over it.
            Glide.with(mContext)
                    .load(attr.first.getIconResourceLargeAppropriate(true))
                    .dontAnimate()
                    .listener(new RequestListener<Integer, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            Drawable d = ContextCompat.getDrawable(mContext, R.drawable.attribute_background_large);
                            iv.setBackground(d);

                            Drawable[] layers = new Drawable[2];
                            // The loaded image forms the bottom layer and the strike-through the
                            // top layer, so the line is drawn over the icon.
                            layers[0] = resource;
                            layers[1] = ContextCompat.getDrawable(mContext, R.drawable.attribute_strike_through_large);
                            LayerDrawable ld = new LayerDrawable(layers);

                            iv.setImageDrawable(ld);

                            // Returning true tells Glide the target is already handled, so Glide
                            // does not replace the layered drawable with the plain image.
                            return true;
                        }

                        @Override
                        public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide, and no fallback
                            // icon is set for a negated attribute.
                            return false;
                        }
                    })
                    .into(iv);
        }

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String prefix = "";
                if (!attr.second) {
                    prefix = "No ";
                }
                // A sticky post keeps the event for subscribers that register later. The display
                // time comes from an integer resource.
                EventBus.getDefault().postSticky(new EventCrouton(prefix + attr.first.getName(), Style.INFO, MyApplication.getInstance().getResources().getInteger(R.integer.crouton_duration_attribute_msec)));
            }
        });

    }

    @Override
    public int getItemCount() {
        return mAttributes.size();
    }

    /**
     * Walks the set the same way as onBindViewHolder, then picks the attribute's positive or
     * negative hash code according to the pair's flag.
     */
    @Override
    public long getItemId(final int position) {
        final Iterator<Pair<Attribute, Boolean>> iterator = mAttributes.iterator();
        for (int ct=0; ct<position; ct++) {
            iterator.next();
        }
        final Pair<Attribute, Boolean> attr = iterator.next();

        if (attr.second) {
            return attr.first.getHashCodePositive();
        } else {
            return attr.first.getHashCodeNegative();
        }

    }

    /**
     * Holds the token ImageView, which is looked up once per inflated row.
     */
    class AttributeViewHolder extends RecyclerView.ViewHolder {
        private ImageView pImageView;

        public AttributeViewHolder(final View v) {
            super(v);

            pImageView = (ImageView) v.findViewById(R.id.token);
        }

        ImageView getImageView() {
            return pImageView;
        }

    }
}
