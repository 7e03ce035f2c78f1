/*
 * Pages through the reportable attributes that apply to one point. showDialog takes the point from
 * the selected bottom sheet page and stores it in a static field. onCreateDialog then fetches the
 * attributes matching the point's tags and gives them to a ReportInputPagerAdapter, with circle
 * and arrow indicators bound to the same pager. DONE dismisses the dialog and posts a thank-you
 * crouton on the default EventBus.
 */
package com.taldatra.app.fragments.dialogs.reporting;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.API;

import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.taldatra.app.R;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.animation.ZoomOutPageTransformer;
import com.taldatra.app.loaders.FullPointDetail;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.widgets.viewpagerarrowindicator.ViewPagerArrowIndicator;
import com.taldatra.hamp.type.Point;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ReportInputDialog extends DialogFragment {

    /**
     * Static and set by showDialog before the fragment is created, so onCreateDialog reads
     * whatever point was stored last.
     */
    private static Point mPoint = null;
    private ViewPager mViewPager;

    public ReportInputDialog() {
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View rootView = inflater.inflate(R.layout.dialog_report_input, null);
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Stops the pager from saving and restoring its own state, so a re-created dialog starts
        // on the first page.
        mViewPager.setSaveEnabled(false);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Needs mPoint to be set, so showDialog must run before this; the returned list decides
        // how many pages there are.
        List<ReportableAttribute> ras = ReportableAttributes.getInstance().getsReportableAttrListForTags(mPoint.getTags());
        Log.e("e", "Adapter items: " +  ras);
        mViewPager.setAdapter(new ReportInputPagerAdapter(ras, mViewPager));
        CirclePageIndicator indicator = (CirclePageIndicator) rootView
                .findViewById(R.id.circle_indicator);
        indicator.setViewPager(mViewPager);
        ViewPagerArrowIndicator vpai = (ViewPagerArrowIndicator) rootView.findViewById(R.id.viewPagerArrowIndicator);
        // The pager is bound first and the arrow drawables are set after it.
        vpai.bind(mViewPager);
        final int leftArrowRes = R.drawable.play_button_left;
        final int rightArrowRes = R.drawable.play_button_right;
        vpai.setArrowIndicatorRes(leftArrowRes, rightArrowRes);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogAnimatedReport)
                .setView(rootView)
                .setCancelable(true)
                .setPositiveButton("DONE", null)
                .create();


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then posts the confirmation event on the default
                        // EventBus.
                        dismiss();
                        EventBus.getDefault().post(new EventCrouton("Thank you!", Style.CONFIRM));

                    }
                });
            }

        });
        return dialog;
    }


    public static void showDialog(final Activity activity, @SuppressWarnings("rawtypes") API api) {
        // The selected page must be a MyBottomSheetPageBase whose detail is a FullPointDetail, or
        // the casts throw ClassCastException.
        FullPointDetail fpd = (FullPointDetail) ((MyBottomSheetPageBase) api
                .getSelectedPage()).getBaseFullDetail();
        mPoint = fpd.getPoint();
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("report_input");
        if (prev != null) {
            ft.remove(prev);
        }
        new ReportInputDialog().show(ft, "report_input");
    }



}
