/*
 * Builds a searchable single-item picker over the points, tracks and town relations linked to the
 * selector id stored under SELECTED_TRAIL. onCreateDialog runs one raw SQL query through the
 * content provider for each allowed type. It collects the rows as Items and hands them to a token
 * autocomplete view inside an AlertDialog placed at the top of the screen. Select routes to
 * clickSelect, which passes the first token to the link-picker callback, or null if there is none.
 * Cancel closes the keyboard and reports the cancellation.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.autocomplete.LinkCompletionViewAdapter;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.LinkTokenView;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Tag;
import com.onegravity.rteditor.RTManager;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemPickerDialog extends DialogFragment {
    /**
     * Only POINTS, TRACKS and TOWNS are checked when loading; the constructor replaces this empty
     * default with the caller's set.
     */
    private Set<FilterableOfferTypeEnum> mAllowedTypes = new HashSet<>();
    private String mTitle = null;
    private RTManager.LinkPickerCallback mLinkPickerCallback = null;
    /**
     * True makes clickSelect deliver a Pair of id and converted type code; false delivers the Item
     * itself.
     */
    private boolean mReturnPairOnly = true;

    public ItemPickerDialog(Set<FilterableOfferTypeEnum> allowedTypes, String title, RTManager.LinkPickerCallback linkPickerCallback, boolean returnPairOnly) {
        super();
        mAllowedTypes = allowedTypes;
        mTitle = title;
        mLinkPickerCallback = linkPickerCallback;
        mReturnPairOnly = returnPairOnly;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.item_picker_dialog, null);

        List<Item> alist = new ArrayList<>();

        // The selector id is concatenated straight into each SQL string below.
        long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

        if (mAllowedTypes.contains(FilterableOfferTypeEnum.POINTS)) {
            // The inner query keeps, per id, the row with the highest version; in SQLite the bare
            // columns of a single MAX() aggregate come from that row, so HAVING deleted=0 keeps
            // ids whose latest version is not deleted. The HAVING on sm.selector_id keeps only ids
            // linked to the selector at that version. Tag keys and values are joined with the
            // record separator, and points with any key containing mileage_marker are dropped.
            String sql = "SELECT id, name, description, group_concat(tags.k, '" + Constants.RECORD_SEPARATOR_STRING
                    + "') tagsk, group_concat(tags.v, '" + Constants.RECORD_SEPARATOR_STRING
                    + "') tagsv FROM (SELECT id, MAX(version) version, name, description FROM points GROUP BY id HAVING deleted=0) pmax "
                    + "LEFT JOIN selector_map sm ON (sm.target_id=pmax.id AND sm.target_version=pmax.version AND sm.selector_id=" + selector_id + ") "
                    + "LEFT JOIN tags ON (tags.target_id=pmax.id AND tags.target_version=pmax.version) GROUP BY id "
                    + "HAVING tagsk NOT LIKE '%mileage_marker%' AND sm.selector_id=" + selector_id + " ORDER BY name ASC";
            // The SQL travels as the rawquery parameter of the base content URI, with null
            // projection, selection and sort.
            Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
            // Try-with-resources closes the cursor and skips a null one. An SQLException ends
            // loading for this type only, and the list keeps what was gathered so far.
            try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && !c.isClosed() && c.moveToFirst()) {
                    do {
                        long id = c.getLong(c.getColumnIndexOrThrow("id"));
                        String name = c.getString(c.getColumnIndexOrThrow("name"));
                        String description = c.getString(c.getColumnIndexOrThrow("description"));
                        String tagsk = c.getString(c.getColumnIndexOrThrow("tagsk"));
                        String tagsv = c.getString(c.getColumnIndexOrThrow("tagsv"));
                        // The two parallel separator-joined strings are turned back into Tag
                        // objects by Attributes.
                        List<Tag> tags = Attributes.getInstance().getTags(tagsk, tagsv);
                        Item i = new Item(id, name, description, tags, FilterableOfferTypeEnum.POINTS);
                        alist.add(i);
                    } while (c.moveToNext());
                }
            } catch (SQLException e) {

            }
        }

        if (mAllowedTypes.contains(FilterableOfferTypeEnum.TRACKS)) {
            // Same shape as the points query on the tracks table, but without the mileage_marker
            // filter.
            String sql = "SELECT id, name, description, group_concat(tags.k, '" + Constants.RECORD_SEPARATOR_STRING
                    + "') tagsk, group_concat(tags.v, '" + Constants.RECORD_SEPARATOR_STRING
                    + "') tagsv FROM (SELECT id, MAX(version) version, name, description FROM tracks GROUP BY id HAVING deleted=0) pmax "
                    + "LEFT JOIN selector_map sm ON (sm.target_id=pmax.id AND sm.target_version=pmax.version AND sm.selector_id=" + selector_id + ") "
                    + "LEFT JOIN tags ON (tags.target_id=pmax.id AND tags.target_version=pmax.version) GROUP BY id "
                    + "HAVING sm.selector_id=" + selector_id + " ORDER BY name ASC";
            Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
            try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && !c.isClosed() && c.moveToFirst()) {
                    do {
                        long id = c.getLong(c.getColumnIndexOrThrow("id"));
                        String name = c.getString(c.getColumnIndexOrThrow("name"));
                        String description = c.getString(c.getColumnIndexOrThrow("description"));
                        String tagsk = c.getString(c.getColumnIndexOrThrow("tagsk"));
                        String tagsv = c.getString(c.getColumnIndexOrThrow("tagsv"));
                        List<Tag> tags = Attributes.getInstance().getTags(tagsk, tagsv);
                        Item i = new Item(id, name, description, tags, FilterableOfferTypeEnum.TRACKS);
                        alist.add(i);
                    } while (c.moveToNext());
                }
            } catch (SQLException e) {

            }
        }

        if (mAllowedTypes.contains(FilterableOfferTypeEnum.TOWNS)) {
            // Town relations carry no name column, so name, description and type are read from
            // tags of the latest version through correlated subqueries. The type subquery yields
            // 'town' only if a tag type=town exists and NULL otherwise, so the WHERE keeps only
            // towns. Their Items carry null tags.
            String sql = "SELECT id, (SELECT v FROM tags WHERE target_id=rmax.id AND tags.target_version=rmax.version AND tags.k='name') name, "
                    + "(SELECT v FROM tags WHERE target_id=rmax.id AND tags.target_version=rmax.version AND tags.k='description') description, "
                    + "(SELECT v FROM tags WHERE target_id=rmax.id AND tags.target_version=rmax.version AND tags.k='type' AND tags.v='town') type "
                    + "FROM (SELECT id, MAX(version) version FROM relations GROUP BY id HAVING deleted=0) rmax "
                    + "LEFT JOIN selector_map sm ON (sm.target_id=rmax.id AND sm.target_version=rmax.version AND sm.selector_id=" + selector_id + ") "
                    + "WHERE sm.selector_id=" + selector_id + " AND type='town' ORDER BY name ASC";
            Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
            try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && !c.isClosed() && c.moveToFirst()) {
                    do {
                        long id = c.getLong(c.getColumnIndexOrThrow("id"));
                        String name = c.getString(c.getColumnIndexOrThrow("name"));
                        String description = c.getString(c.getColumnIndexOrThrow("description"));
                        Item i = new Item(id, name, description, null, FilterableOfferTypeEnum.TOWNS);
                        alist.add(i);
                    } while (c.moveToNext());
                }
            } catch (SQLException e) {

            }
        }

        final LinkTokenView completionView = (LinkTokenView) view.findViewById(R.id.searchView);
        // Each query is ordered by name, but the list holds points first, then tracks, then towns.
        final FilteredArrayAdapter<Item> completionAdapter = new LinkCompletionViewAdapter(getActivity(), R.layout.link_picker_listitem, alist, completionView);
        completionView.setAdapter(completionAdapter);
        // Best-guess completion is off, so typed text does not become a token unless a suggestion
        // is chosen; duplicates and collapsing are also disabled.
        completionView.performBestGuess(false);
        // The view serves as its own token and click listener.
        completionView.setTokenListener(completionView);
        completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        completionView.setOnClickListener(completionView);
        completionView.allowDuplicates(false);
        completionView.allowCollapse(false);
        completionView.setPrefix("");

        AlertDialog filterByAttributeDialog = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setView(view)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //dimiss kb
                        Keyboard.close(view);
                        // The callback is optional; with none set, Cancel only closes the keyboard
                        // and the dialog.
                        if (mLinkPickerCallback != null) {
                            mLinkPickerCallback.linkPickerDialogCancelled();
                        }
                    }
                })
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //dimiss kb
                        clickSelect();
                    }
                })
                .create();

        // Gives the token view a reference to this fragment.
        completionView.setDialog(this);

        final Window window = filterByAttributeDialog.getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchored at the top with no dimming; adjust-resize makes the window shrink when the soft
        // keyboard opens.
        wlp.gravity = Gravity.TOP;
        window.setAttributes(wlp);
        window.setDimAmount(0F);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Create the AlertDialog object and return it
        return filterByAttributeDialog;
    }

    /**
     * Reads the view from getDialog(), so it only works while the dialog exists. Only the first
     * token counts: a town with id 42 yields Pair(42, TOWNS.convert()) in pair mode. With no
     * tokens, the callback receives null. The keyboard is closed and the dialog dismissed either
     * way.
     */
    public void clickSelect() {
        final LinkTokenView completionView = (LinkTokenView) getDialog().findViewById(R.id.searchView);
        List<Item> tkns = completionView.getCurrentTokens();
        if (tkns.size() > 0) {
            long selectedId = tkns.get(0).getId();
            int selectedType = tkns.get(0).getFilterableOfferTypeEnum().convert();
            if (mLinkPickerCallback != null) {
                if (mReturnPairOnly) {
                    mLinkPickerCallback.linkPickerTargetSelected(new Pair<Long, Integer>(selectedId, selectedType));
                } else {
                    mLinkPickerCallback.linkPickerTargetSelected(tkns.get(0));
                }
            }
        } else {
            if (mLinkPickerCallback != null) {
                mLinkPickerCallback.linkPickerTargetSelected(null);
            }
        }
        Keyboard.close(completionView);
        dismiss();
    }
}
