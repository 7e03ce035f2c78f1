/*
 * Feeds an object's versions from a database cursor into list rows that show the version number,
 * the author's photo and name, and how long ago the version was committed. While the cursor is
 * null or closed, the adapter reports a single row that shows only a progress view. The current
 * selection comes from the hosting VersionsHandlingFragment: a GoogleMapFragment supplies an
 * overridden version through its API, a WikiFragment supplies its target version, and the matching
 * row gets a white background. Tapping a row either asks the map API for that version or stores it
 * in the default preferences, then redraws the list and the options menu.
 */
package com.taldatra.app.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.asynctasks.DeleteVersionTask;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.WikiFragment;
import com.taldatra.app.fragments.handlers.VersionsHandlingFragment;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Version;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.treecards.junctions.FeedThumbnail;

import static com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER;

public class VersionsPopupAdapter extends BaseAdapter implements ListAdapter {
    private VersionsHandlingFragment mVhf;
    /**
     * Once passed in, this cursor is owned by the adapter. closeCursor closes it and sets it to
     * null, after which every method falls back to the single progress row.
     */
    private Cursor mCursor;
    /**
     * Layout inflated for each row. It must contain the progress, content, text, photo and icon
     * views that getView looks up.
     */
    private int mResource;
    private Activity mActivityContext;

    public VersionsPopupAdapter(final Activity context,
                                final VersionsHandlingFragment vhf,
                                final int resource,
                                final Cursor cursor) {
        super();

        mActivityContext = context;
        mVhf = vhf;
        mCursor = cursor;
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Rows are recycled, so every lookup and visibility change below runs on each call: a
        // reused row may have been in either the progress or the content state.
        if (convertView == null) {
            final LayoutInflater inflater = mActivityContext.getLayoutInflater();
            convertView = inflater.inflate(mResource, parent, false);
        }
        final View progress = convertView.findViewById(android.R.id.progress);
        final View content = convertView.findViewById(R.id.content);

        // This is the same open-cursor test used in getCount and getItem, so getItem does not
        // return null inside this branch.
        if (mCursor != null && !mCursor.isClosed()) {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            final Version v = (Version) getItem(position);

            TextView tv_version = (TextView) convertView.findViewById(R.id.text_version);
            tv_version.setText(v.getObjectVersion() + " - ");
            ImageView profilePhotoImageView = (ImageView) convertView.findViewById(R.id.profilePhotoImageView);
            FeedThumbnail thumbnail = new FeedThumbnail();
            thumbnail.loadImage(profilePhotoImageView, v.getUserId());

            TextView tv1 = (TextView) convertView.findViewById(R.id.text1);
            tv1.setText(v.getDisplayName());

            // The formatted age is computed first and then replaced for two special commit times:
            // a negative value shows nothing, and zero shows the not-uploaded label. A version
            // committed 90 seconds ago keeps the age formatted from 90,000 ms.
            String age = Strings.prettyMsecAge(System.currentTimeMillis() - v.getCommittime(), mActivityContext.getResources().getString(R.string.not_uploaded));
            if (v.getCommittime() < 0) {
                age = "";
            } else if (v.getCommittime() == 0) {
                age = mActivityContext.getResources().getString(R.string.not_uploaded);
            }

            // The age is drawn at two thirds of the row's text size, over its whole length.
            SpannableStringBuilder ssb = new SpannableStringBuilder(age);
            ssb.setSpan(new RelativeSizeSpan(.666f), 0, age.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            TextView tv2 = (TextView) convertView.findViewById(R.id.text2);
            tv2.setText(ssb);

            final ImageView iv = (ImageView) convertView.findViewById(R.id.icon1);
            // The delete icon appears only on the first row, and only when that version's commit
            // time is zero. The delete runs on the user-input database writer thread group.
            if (position == 0 && v.getCommittime() == 0) {
                iv.setVisibility(View.VISIBLE);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final DeleteVersionTask task = new DeleteVersionTask(mActivityContext, mVhf, v.getObjectId(), Optional.of(v.getObjectVersion()));
                        task.executeOnThreadGroup(USERINPUT_DB_WRITER);
                    }
                });
            } else {
                iv.setVisibility(View.GONE);
            }

            // Absent means no version is pinned, and then the first row counts as selected. Hosts
            // that are neither map nor wiki fragments always leave it absent.
            Optional<Long> selectedOverriddenVersion = Optional.absent();
            if (mVhf instanceof GoogleMapFragment) {
                selectedOverriddenVersion = mVhf.getApi().getSelectedOverriddenVersion();
            } else if (mVhf instanceof WikiFragment) {
                selectedOverriddenVersion = Optional.of(((WikiFragment) mVhf).getTargetVersion());
            }

            // With no pinned version, row 0 is white. With version 5 pinned, only the row whose
            // version equals 5 is white, and every other row is light grey.
            if ((!selectedOverriddenVersion.isPresent() && position == 0) ||
                    (selectedOverriddenVersion.isPresent() && v.getObjectVersion() == selectedOverriddenVersion.get())) {
                convertView.setBackgroundColor(Color.WHITE);
            } else {
                convertView.setBackgroundColor(0xFFE9E9E9);
            }

            // The listener captures the Version bound here, but it reads the position back from
            // the view tag that is set at the end of getView.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (mVhf != null && mVhf.getApi() != null) {
                        final DetailTypeEnum detailType = mVhf.getApi().getSelectedPageType();

                        final int pos = (int) view.getTag(R.id.ADP_POSITION);

                        // The first row is requested with an absent version, or stored as 0,
                        // rather than by its own version number. Every other row passes its exact
                        // version.
                        if (pos == 0) {
                            if (mVhf instanceof GoogleMapFragment) {
                                mVhf.getApi().requestVersion(v.getObjectId(), Optional.absent(), detailType, Optional.absent(), false, false);
                            } else {
                                SP.getDef().edit().putLong("DETAIL_SELECTOR_ACTIVE_VERSION", 0).apply();
                            }
                        } else {
                            if (mVhf instanceof GoogleMapFragment) {
                                mVhf.getApi().requestVersion(v.getObjectId(), Optional.of(v.getObjectVersion()), detailType, Optional.absent(), false, false);
                            } else {
                                SP.getDef().edit().putLong("DETAIL_SELECTOR_ACTIVE_VERSION", v.getObjectVersion()).apply();
                            }
                        }

                        // Redraws the rows so their backgrounds follow the new selection, then
                        // asks the activity to rebuild its options menu.
                        notifyDataSetChanged();
                        mActivityContext.invalidateOptionsMenu();
                    }
                }
            });
        } else {
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }

        // The tag is set on both paths, including the progress row, so the click handler can read
        // the bound position.
        convertView.setTag(R.id.ADP_POSITION, position);

        return convertView;
    }

    @Override
    public int getCount() {
        // A missing or closed cursor still reports one row, so the progress indicator has a place
        // to show.
        if (mCursor != null && !mCursor.isClosed()) {
            return mCursor.getCount();
        } else {
            return 1;
        }
    }

    /**
     * Moves the cursor to the position and builds a Version from the id, version, committime,
     * displayname and user_id columns. getColumnIndexOrThrow throws if a column is absent. Returns
     * null when no open cursor exists.
     */
    @Override
    public Object getItem(int position) {
        Version version = null;
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.moveToPosition(position);
            long objectId = mCursor.getLong(mCursor.getColumnIndexOrThrow("id"));
            long objectVersion = mCursor.getLong(mCursor.getColumnIndexOrThrow("version"));
            long committime = mCursor.getLong(mCursor.getColumnIndexOrThrow("committime"));
            String displayname = mCursor.getString(mCursor.getColumnIndexOrThrow("displayname"));
            long userId = mCursor.getLong(mCursor.getColumnIndexOrThrow("user_id"));
            version = new Version(objectId, objectVersion, committime, displayname, userId);
        }

        return version;
    }

    /**
     * The version number serves as the row id, or 0 when no open cursor exists.
     */
    @Override
    public long getItemId(int position) {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.moveToPosition(position);
            long l = mCursor.getLong(mCursor.getColumnIndexOrThrow("version"));
            return l;
        } else {
            return 0;
        }
    }

    /**
     * A second call finds the field null and does nothing.
     */
    public void closeCursor(){
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
    }
}
