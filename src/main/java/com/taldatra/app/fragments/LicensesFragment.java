/*
 * Shows the open-source license screen by embedding the AboutLibraries list inside this app's
 * fragment framework. onCreateView configures a LibsBuilder, stores it in a Bundle and hands view
 * creation to a LibsFragmentCompatCustom helper. onViewCreated and onDestroyView forward the
 * matching lifecycle calls to that same helper, so its view is set up and torn down together with
 * this fragment's view.
 */
package com.taldatra.app.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatra.app.R;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.util.Colors;

public class LicensesFragment extends BaseFragment {

    /**
     * One helper per fragment instance; all three lifecycle forwards below must reach this same
     * object.
     */
    private LibsFragmentCompatCustom libsFragmentCompat = new LibsFragmentCompatCustom();

    @Override public
    @StringRes
    int titleResourceId() {
        return R.string.title_fragment_licenses;
    }

    @Override public
    @LayoutRes
    int layoutResourceId() {
        return R.layout.licenses;
    }

    @Override public
    @MenuRes
    int menuResourceId() {
        return R.menu.licenses;
    }

    @Override public int fragmentLevel() {
        return 11;
    }

    @Override public int fragmentNumber() {
        return 15;
    }

    @Override public boolean loggedInUsersOnly() {
        return false;
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment contribute items to the options menu.
        this.setHasOptionsMenu(true);
        // Passing the app's string resource fields lets AboutLibraries find library definitions
        // declared as string resources. The explicit include and exclude lists decide which
        // entries appear, and the license name of ViewPagerIndicator is overridden in place.
        LibsBuilder builder = new LibsBuilder()
                .withFields(R.string.class.getFields())
                .withLicenseShown(true)
                .withLicenseDialog(false)
                .withVersionShown(true)
                .withLibraries("AndroidMapsExtensions", "ChangeLogLib", "imgscalr", "PhotoView", "SQLiteProvider",
                        "SuperSaiyanScrollView", "TickPlusDrawable", "TokenAutoComplete", "MPAndroidChart",
                        "ViewPagerIndicator", "WikiMapia", "Wikipedia")
                .withLibraryModification("ViewPagerIndicator", Libs.LibraryFields.LICENSE_NAME, "Apache Version 2.0")
                .withExcludedLibraries("AboutLibraries", "AndroidIconics", "Ion", "NineOldAndroids", "fastadapter",
                        "Card Library", "Rebound", "SQLiteProvider")
                .withActivityColor(new Colors(R.color.theme_default_primary, R.color.theme_accent))
                .withActivityTitle("Licenses");
        Bundle bundle = new Bundle();
        // The configured builder travels to the helper as a serializable entry under the "data"
        // key of this bundle.
        bundle.putSerializable("data", builder);
        return libsFragmentCompat.onCreateView(container.getContext(), inflater, container, savedInstanceState, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Forwarded after super so the base class finishes its own view setup first.
        libsFragmentCompat.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The helper is released before super, the reverse of the order used when the view is
        // created.
        libsFragmentCompat.onDestroyView();
        super.onDestroyView();
    }
}
