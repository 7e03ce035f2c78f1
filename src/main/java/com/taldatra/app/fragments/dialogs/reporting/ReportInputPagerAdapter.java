/*
 * Builds one card page per reportable attribute, with a layout holding five option buttons when
 * the attribute has exactly five options and three otherwise. Tapping an option animates it to
 * full strength and marks it selected in a view tag, then collapses any other selected button on
 * the card. At most one option per card looks selected, and the choice lives only in those button
 * tags.
 */
package com.taldatra.app.fragments.dialogs.reporting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.Events.EventCrouton;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>
 * The {@link android.support.v4.view.PagerAdapter} that relays views for the
 * report input
 * </p>
 */
public class ReportInputPagerAdapter extends PagerAdapter {

	/**
	 * Replaced by the constructor argument; getCount treats a null list as zero pages.
	 */
	private List<ReportableAttribute> mReportableAttributeList = new ArrayList<>();




    private final ViewPager mViewPager;

	public ReportInputPagerAdapter(final List<ReportableAttribute> reportableAttributeList,  ViewPager viewPager) {
		this.mReportableAttributeList = reportableAttributeList;
        mViewPager = viewPager;

	}

    /**
     * POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged, so
     * re-created pages start with no option selected.
     */
    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }

    public ReportableAttribute getItem(int position){
        return mReportableAttributeList.get(position);
    }


	@Override
	public int getCount() {
		return mReportableAttributeList == null ? 0 : mReportableAttributeList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so identity comparison
		// is enough.
		return view == object;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ReportableAttribute ra = mReportableAttributeList.get(position);


        int card_layout_res;
        // Exactly five options selects the five-button layout; any other count, such as four,
        // selects the three-button one. The loop below fetches one Button child of prl for each
        // option.
        if (ra.getAvailableOptions().size() == 5){
            card_layout_res = R.layout.report_pageritem_5;
        }else{
            card_layout_res = R.layout.report_pageritem_3;
        }
        final View view = inflater.inflate(card_layout_res, container, false);
        CardView cardView = (CardView) view.findViewById(R.id.card_view);
	    // getCardColor holds a color resource id, resolved to a color here.
	    cardView.setCardBackgroundColor(cardView.getResources().getColor(ra.getCardColor()));
		TextView tv1 = (TextView) view.findViewById(R.id.tv1);
		tv1.setText(ra.getTitle());
		ImageView iv1 = (ImageView)   view.findViewById(R.id.info1);

		// The info icon posts the attribute's description as an INFO crouton.
		iv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new EventCrouton(ra.getDescription(), Style.INFO));
			}
		});


		ViewGroup prl = (ViewGroup) view.findViewById(R.id.prl);

		// Option i is bound to child i of prl, so option order decides button order.
		for (int i = 0; i < ra.getAvailableOptions().size(); i++){


			final PickableOption pa = ra.getAvailableOptions().get(i);
			final Button button = (Button) prl.getChildAt(i);
			// Every button starts tagged false, because collapseAllButtonsExceptIfExpanded unboxes
			// this tag on each sibling.
			button.setTag(R.id.REPORT_CHOICE_SELECTED_TAG, false);
			button.setCompoundDrawablesWithIntrinsicBounds(0,  pa.getImageResource(), 0, 0);
            // Index 1 is the top drawable. A LIGHTEN tint of white at alpha 100, with black text
            // at alpha 100, gives the washed-out look of an unselected option.
            button.getCompoundDrawables()[1].setTintMode(PorterDuff.Mode.LIGHTEN);
			button.getCompoundDrawables()[1].setTint(Color.argb(100, 255, 255, 255));
			button.setText(pa.getTitle());
			button.setTextColor(Color.argb(100, 0, 0, 0));
			button.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    // Expand, then mark selected, then collapse the others; the collapse loop
                    // skips v itself, so tapping the selected button again only replays its expand
                    // animation.
                    expandButton(v);
                    button.setTag(R.id.REPORT_CHOICE_SELECTED_TAG, true);
                    collapseAllButtonsExceptIfExpanded(v);

    			}
    		});

		}
		container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return view;
	}


    private void expandButton(final View v){
        // Over 600 ms the icon tint fades from white at alpha 100 to alpha 0, removing the
        // lightening, while a second animator takes the text from alpha 100 to full black.
        ValueAnimator anim1 = ValueAnimator.ofArgb(Color.argb(100, 255, 255, 255), Color.argb(0, 255, 255, 255));
        anim1.setInterpolator(new LinearInterpolator());
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ((Button)v).getCompoundDrawables()[1].setTint(((int) valueAnimator.getAnimatedValue()));
            }
        });
        anim1.setDuration(600);
        anim1.start();
        anim1 = ValueAnimator.ofArgb(Color.argb(100, 0, 0, 0), Color.argb(255, 0, 0, 0));
        anim1.setInterpolator(new LinearInterpolator());
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ((Button)v).setTextColor(((int) valueAnimator.getAnimatedValue()));
            }
        });
        anim1.setDuration(600);
        anim1.start();
        // The grow_a animation with fill-after keeps the button at its final enlarged state.
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.grow_a);
        v.startAnimation(hyperspaceJumpAnimation);
        hyperspaceJumpAnimation.setFillAfter(true);
    }
	
	private void collapseButton(final View v){
        // The reverse of expandButton over 200 ms: the tint returns to white at alpha 100, the
        // text to alpha 100, and shrink_a keeps its end state.
        ValueAnimator anim1 = ValueAnimator.ofArgb(Color.argb(0, 255, 255, 255), Color.argb(100, 255, 255, 255));
        anim1.setInterpolator(new LinearInterpolator());
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ((Button)v).getCompoundDrawables()[1].setTint((int)valueAnimator.getAnimatedValue());
            }
        });
        anim1.setDuration(200);
        anim1.start();
        anim1 = ValueAnimator.ofArgb(Color.argb(255, 0, 0, 0), Color.argb(100, 0, 0, 0));
        anim1.setInterpolator(new LinearInterpolator());
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ((Button)v).setTextColor(((int) valueAnimator.getAnimatedValue()));
            }
        });
        anim1.setDuration(200);
        anim1.start();
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.shrink_a);
		v.startAnimation(hyperspaceJumpAnimation);
		hyperspaceJumpAnimation.setFillAfter(true);
	}

    private void collapseAllButtonsExceptIfExpanded(View v){
        // Walks the siblings in the tapped button's parent, so every child there must carry the
        // selection tag.
        ViewGroup prl = (ViewGroup) v.getParent();
        for (int i = 0; i < prl.getChildCount(); i++){
            View child = prl.getChildAt(i);
            if (v != child && (boolean) child.getTag(R.id.REPORT_CHOICE_SELECTED_TAG)){
                child.setTag(R.id.REPORT_CHOICE_SELECTED_TAG, false);
                collapseButton(child);
            }
        }


    }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view returned by instantiateItem.
		container.removeView((View) object);
	}
}
