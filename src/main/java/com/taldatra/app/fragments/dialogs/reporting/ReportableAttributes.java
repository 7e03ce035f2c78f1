/*
 * Holds a fixed catalogue of three reportable water attributes (turbidity, temperature and taste),
 * each with ordered pickable answers and the tags of the places it applies to. The catalogue is
 * built once, when the singleton is created, into a static list. The filter method reads that list
 * and returns the attributes whose tags match a given tag collection.
 */
package com.taldatra.app.fragments.dialogs.reporting;

import com.taldatra.app.R;
import com.taldatra.hamp.type.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ReportableAttributes {
    /**
     * Declared before sInstance because static initializers run top to bottom, so the list already
     * exists when the constructor fills it; with the two lines swapped, reLoadAttributes would
     * meet a null list.
     */
    private static final List<ReportableAttribute>sReportableAttrList = new ArrayList<>();
    private static ReportableAttributes sInstance = new ReportableAttributes();

    public static ReportableAttributes getInstance() {
        return sInstance;
    }

    private ReportableAttributes() {
        reLoadAttributes();
    }

    private void reLoadAttributes() {
        // Clearing first keeps the list at exactly three attributes if the load runs again, rather
        // than appending duplicates.
        sReportableAttrList.clear();

        // Options go from least to most severe with values 1 to 5, so the numeric value orders
        // them; the last argument is a short per-option code kept as it stands.
        final List<PickableOption> pickableOptions = new ArrayList<>();
        pickableOptions.add(new PickableOption("Crystal clear", "The water is crystal clear with zero haze.", R.drawable.ic_turbidity_1_24dp, 1, "cc"));
        pickableOptions.add(new PickableOption("Little haze", "The water has slight haze, visible only when observed carefully.", R.drawable.ic_turbidity_2_24dp, 2, "lh"));
        pickableOptions.add(new PickableOption("Slight haze", "The water has visible haze or tint when observed against a white backround.", R.drawable.ic_turbidity_3_24dp, 3, "sh"));
        pickableOptions.add(new PickableOption("Murky", "The water has clearly visible haze and tint. One can still see the bottom of a 1L bottle from above.", R.drawable.ic_turbidity_4_24dp, 4, "mh"));
        pickableOptions.add(new PickableOption("Muddy", "The water is muddy and discolored. One can't see the bottom of a 1L bottle from above.", R.drawable.ic_big_bottle_water_5_24dp, 5, "md"));

        final Set<Tag> applicableTags = new HashSet<>();
        // Only the key is set here, and the filter skips the value comparison for tags whose value
        // is unset, so key equality alone decides the match.
        applicableTags.add(new Tag().setK("w"));       // Water sources
        sReportableAttrList.add(new ReportableAttribute("Turbidity", "Turbidity is the cloudiness or haziness of water caused by suspended dirt, similar to smoke in air.", R.color.report_turbidity_bgcolor, R.drawable.play_button_right, InputType.SINGLE_CHOICE, pickableOptions, "trb", applicableTags));

        {
            // Each attribute gets its own option list and tag set, so no attribute shares a
            // collection with another.
            final List<PickableOption> pickableOptions1 = new ArrayList<>();
            pickableOptions1.add(new PickableOption("Ice cold", "Water such as snow melt which is under 36F.", R.drawable.ic_temperature1_24dp, 1, "ic"));
            pickableOptions1.add(new PickableOption("Cold", "Water between 36F and 45F.", R.drawable.ic_temperature2_24dp, 2, "co"));
            pickableOptions1.add(new PickableOption("Lukewarm", "Water between 45F and 55F.", R.drawable.ic_temperature3_24dp, 3, "lw"));
            pickableOptions1.add(new PickableOption("Warm", "Typically stagnant water which has been solar heated to above 55F.", R.drawable.ic_temperature4_24dp, 4, "wa"));
            pickableOptions1.add(new PickableOption("Hot", "Typically water from a geothermal source that has been heated to above 85F.", R.drawable.ic_temperature5_24dp, 5, "ht"));

            final Set<Tag> applicableTags1 = new HashSet<>();
            applicableTags1.add(new Tag().setK("w"));       // Water sources
            sReportableAttrList.add(new ReportableAttribute("Temperature", "The temperature of the water at the point you collected it.", R.color.report_temperature_bgcolor, R.drawable.play_button_right, InputType.SINGLE_CHOICE, pickableOptions1, "tmp", applicableTags1));
        }

        {
            final List<PickableOption> pickableOptions2 = new ArrayList<>();
            pickableOptions2.add(new PickableOption("Excellent", "The water tasted refreshing and delicious.", R.drawable.ic_taste_1_24dp, 1, "e"));
            pickableOptions2.add(new PickableOption("Acceptable", "The water was a little stale or tasted a bit off.", R.drawable.ic_taste_2_24dp, 2, "a"));
            pickableOptions2.add(new PickableOption("Bad", "The water tasted bad / required adding a drink mix to make drinkable.", R.drawable.ic_taste_3_24dp, 3, "b"));

            final Set<Tag> applicableTags2 = new HashSet<>();
            applicableTags2.add(new Tag().setK("w"));       // Water sources
            sReportableAttrList.add(new ReportableAttribute("Taste", "Your subjective take on how the water tasted.", R.color.report_taste_bgcolor, R.drawable.play_button_right, InputType.SINGLE_CHOICE, pickableOptions2, "tst", applicableTags2));
        }
    }

    /**
     * Keeps an attribute when any one of its applicable tags matches any input tag. Keys must be
     * equal, and values must also be equal only when the applicable tag has a value set. Example:
     * input tags {w} give all three attributes in catalogue order, while an empty collection, or
     * one with no tag keyed w, gives an empty list.
     */
    List<ReportableAttribute> getsReportableAttrListForTags(final Collection<Tag> tagList) {
        final List<ReportableAttribute> ret = new ArrayList<>();
        for (ReportableAttribute reportableAttribute : sReportableAttrList) {
            boolean add = false;
            final Set<Tag> applicableTags = reportableAttribute.getApplicableTags();
            // The label lets the first match leave both loops at once, since one match is enough
            // to include the attribute.
            check:
            for (Tag applicableTag : applicableTags) {
                for (Tag inputTag : tagList) {
                    if (applicableTag.getK().equals(inputTag.getK())) {
                        if (!applicableTag.isSetV()) {
                            add = true;
                        } else if (applicableTag.getV().equals(inputTag.getV())) {
                            add = true;
                        }
                    }
                    if (add)
                        break check;
                }
            }
            if (add)
                ret.add(reportableAttribute);
        }
        return ret;
    }
}
