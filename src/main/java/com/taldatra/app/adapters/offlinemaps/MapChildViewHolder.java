/*
 * Binds a MapChild to one card in the expandable offline-map list. It fills three text views,
 * stores the child's SyncCard as the card's tag, and loads the thumbnail with Glide from a file
 * under the mount root's resources folder. The constructor looks up the views once, and bind
 * reuses them on every call. Because the holder is recycled, bind skips the image load when the
 * thumbnail id matches the one loaded last.
 */
package com.taldatra.app.adapters.offlinemaps;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bumptech.glide.Glide;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.filesystem.Mounts;

import java.io.File;

public class MapChildViewHolder extends ChildViewHolder {

    private TextView mTextViewSpaceUsed;
    
    private TextView mTextView1;
    private TextView mTextView2;

    private ImageView mImageView;

    private CardView mCardView;

    /**
     * Holds the thumbnail id last loaded into this holder. It starts at 0, so on a fresh holder a
     * child whose id is 0 causes no load.
     */
    private long mExistingThumbnailResourceId = 0;

    public MapChildViewHolder(@NonNull View itemView) {
        super(itemView);
        mCardView = (CardView) itemView;
        mImageView = (ImageView) itemView.findViewById(R.id.card_thumbnail_image);
        mTextView1 = (TextView) itemView.findViewById(R.id.text1);
        mTextView2 = (TextView) itemView.findViewById(R.id.text2);
        mTextViewSpaceUsed = (TextView) itemView.findViewById(R.id.spaceUsed);

    }

    public CardView getCardView() {
        return mCardView;
    }
    
    public TextView getTextViewSpaceUsed() {
        return mTextViewSpaceUsed;
    }

    public void bind(@NonNull final MapChild mapChild) {
        // Only the id is compared here. A child with the same id but a different version keeps the
        // image that is already shown.
        if (mExistingThumbnailResourceId != mapChild.getThumbResId()) {
            mExistingThumbnailResourceId = mapChild.getThumbResId();
            String root = Mounts.getRoot();
            File path = new File( root, "/resources/");
            // The name is id.version.hb. For example, id 42 with version 3 gives resources/42.3.hb
            // under the mount root.
            File filename = new File(path, mapChild.getThumbResId() + "." + mapChild.getThumbResVersion() + ".hb");
            Uri uri = Uri.fromFile(filename);
            Glide.with(MyApplication.getInstance())
                    .load(uri)
                    .placeholder(R.color.transparent)
                    .into(mImageView);
        }
        
        mTextView1.setText(mapChild.getText1());
        mTextView2.setText(mapChild.getText2());
        mTextViewSpaceUsed.setText(mapChild.getSpaceUsed());

        // Code that holds only the card view can get the row's SyncCard back through getTag.
        mCardView.setTag(mapChild.getSyncCard());
    }

}
