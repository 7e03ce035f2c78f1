/*
 * Binds catalog collections from a cursor into cards showing a title and an image; a click posts
 * EventCollectionClicked with the collectionId. Also holds the static image-cache helpers that
 * CartAdapter reuses. getFile strips a URL's query string and hashes the rest to a 64-bit number,
 * which names a file under store_images in Mounts.getRoot(). getTarget builds a Picasso target
 * that writes a downloaded bitmap to that file through a temporary UUID-named file, then shows it
 * on the UI thread. Binding tries the cached file first and downloads only when the file is
 * missing and the sync network is connected.
 */
package com.taldatra.app.fragments.resupply.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Events.EventCollectionClicked;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Catalog layout
 */
public class CollectionListAdapter extends BaseRecyclerCursorAdapter {

    public CollectionListAdapter(Activity activityContext,
                               SimpleRecyclerViewFragment<Cursor> simpleRecyclerViewFragment) {
        super(activityContext, simpleRecyclerViewFragment);
    }

    @Override
    public CollectionCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CardView cardView = (CardView) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_collection, viewGroup, false);

        return new CollectionCardViewHolder(cardView);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Returned when the cursor is null or closed, or when the position is out of range.
        long ret = -1;

        // Return the collectionId of the row at position
        if (mCursor != null && !mCursor.isClosed() && position >= 0 && position < getItemCount()) {
            // Holding the cursor's lock keeps the move and the read together against other code
            // that also locks on it.
            synchronized (mCursor) {
                mCursor.moveToPosition(position);
                ret = mCursor.getLong(mCursor.getColumnIndexOrThrow("collectionId"));
            }
        }

        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // If the cursor is closed or the position is out of range, the card is left as it was.
        if (mCursor != null && !mCursor.isClosed() && pos >= 0 && pos < getItemCount()) {
            synchronized (mCursor) {
                mCursor.moveToPosition(pos);

                // Set card title
                String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
                TextView textView = ((CollectionCardViewHolder) viewHolder).getTitleView();
                textView.setText(title);

                // Set card image
                ImageView imageView = ((CollectionCardViewHolder) viewHolder).getThumbnailView();
                // Clears a recycled card's old image. Tagging the view with its holder next means
                // an older download's target, which no longer matches the tag, will not overwrite
                // this row's image.
                imageView.setImageDrawable(null);
                // Marks the view as having no download in flight for this binding
                imageView.setTag(R.id.card_image, viewHolder);
                final String url = mCursor.getString(mCursor.getColumnIndexOrThrow("collectionImageUrl"));
                if (url != null) {
                    final File file = getFile(url);

                    // First, try to load from file if it exists
                    if (file.exists()) {
                        Glide.with(imageView.getContext())
                                .load(file)
                                .into(imageView);
                    } else {
                        // If it doesn't, try grabbing it from the web and storing it locally for later
                        // Only when the sync network is connected; otherwise leave the image empty
                        if (NetworkUtils.isSyncNetworkConnectedThrottled()) {
                            Picasso.with(imageView.getContext())
                                    .load(url)
                                    .into(getTarget(url, imageView));
                        }
                    }
                }

                // Set id tags and onclick
                final CardView cardView = ((CollectionCardViewHolder) viewHolder).getCardView();
                // The collectionId is stored as a Long, so the click handler reads the id of the
                // bound row rather than the cursor's current position.
                cardView.setTag(mCursor.getLong(mCursor.getColumnIndexOrThrow("collectionId")));
                cardView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long collectionId = (long) v.getTag();
                            EventBus.getDefault().post(new EventCollectionClicked(collectionId));
                        }
                    });
            }
        }
    }

    /**
     * Picasso calls onBitmapLoaded on the main thread, so the file write is moved onto a new
     * thread. The image is set back on the UI thread through MainActivity.sUiHandler.
     */
    public static Target getTarget(final String url, final ImageView imageView){
        Target target = new Target(){

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from){
                // Captured so the UI runnable can compare the view's current tag with this target.
                // After a rebind the tag is a holder or a different target, and the bitmap is
                // dropped.
                final Target self = this;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Write to a temporary file first, then move it into place
                        File tempFile = getRandomUUIDFile();
                        File file = getFile(url);
                        try {
                            // The temp file and the final file share the store_images folder, so
                            // creating the final file's parent also creates the folder for the
                            // temp file.
                            if(file.getParent() != null) {
                                File parent = new File(file.getParent());
                                parent.mkdirs();
                            }

                            tempFile.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(tempFile);
                            // Always saved as JPEG at quality 80, whatever the source format was.
                            // The .hb extension does not reflect the format.
                            bitmap.compress(Bitmap.CompressFormat.JPEG , 80, ostream);
                            ostream.flush();
                            ostream.close();
                            // Writing under a temporary name and then moving means file.exists()
                            // in the binders never sees a half-written image. If the destination
                            // already exists, Commons IO's moveFile throws, and the catch below
                            // skips the UI update.
                            FileUtils.moveFile(tempFile, file);

                            // Views may only be touched on the main thread, so the bitmap is
                            // applied through the UI handler.
                            MainActivity.sUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(imageView != null) {
                                        Object current = imageView.getTag(R.id.card_image);
                                        // A null tag or this same target means the view has not
                                        // been rebound since this download started.
                                        if (current == null || current == self) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any failure in creating, writing or moving the file is logged, and
                            // the image is not shown.
                            Log.e("IOException", e.getLocalizedMessage());
                        }
                    }
                }).start();
            }

            // Nothing happens on failure, so the view stays empty as the bind left it.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The view keeps the target alive, since the image library holds it only weakly
        imageView.setTag(R.id.card_image, target);
        return target;
    }

    @SuppressWarnings("Duplicates")
    public static long hash(@NonNull final String string) {
        // Need a consistent mapping from internet image names to local filesystem names
        long h = 1125899906842597L;
        // Starts from a fixed odd seed and applies h = 31*h + char for each character, with long
        // overflow wrapping silently. Example: "a" gives 31*1125899906842597 + 97 =
        // 34902897112120604. An empty string returns the seed, and a negative result gives a file
        // name with a leading minus sign.
        int len = string.length();

        for (int i = 0; i < len; i++) {
            h = 31*h + string.charAt(i);
        }

        return h;
    }

    public static synchronized File getFile(final String url) {
        final String rootPath = Mounts.getRoot();
        File path = new File(rootPath, "/store_images/");
        // Stripping the query first lets URLs that differ only in their parameters share one file.
        // For example, "img.jpg?v=2" and "img.jpg?v=3" both hash "img.jpg".
        long hash = hash(stripQueryFromUrl(url));
        File file = new File(path, hash + ".hb");
        return file;
    }

    public static synchronized File getRandomUUIDFile() {
        final String rootPath = Mounts.getRoot();
        File path = new File(rootPath, "/store_images/");
        // A random UUID name keeps simultaneous downloads, even of the same URL, from writing into
        // the same temporary file.
        String prefix = UUID.randomUUID().toString();
        File file = new File(path, prefix + ".hb");
        return file;
    }

    private static String stripQueryFromUrl(final String url) {
        String strippedUrl = url;
        if(strippedUrl != null) {
            // Everything from the last '?' onward is removed, and a URL with no '?' is returned
            // unchanged. A null URL passes through here, but hash would then fail; both adapters
            // check for null before calling getFile.
            int queryIndex = strippedUrl.lastIndexOf('?');
            if (queryIndex >= 0) {
                strippedUrl = strippedUrl.substring(0, queryIndex);
            }
        }
        return strippedUrl;
    }

    /**
     * Card holder for collection cards
     */
    public static class CollectionCardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once when a card is inflated. The thumbnail's id, card_image, is also the tag
         * key the image code uses to detect stale downloads.
         */
        private final CardView mCardView;
        private final TextView mTitleView;
        private final ImageView mThumbnailView;

        public CollectionCardViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.card_view);
            mTitleView = ((TextView) v.findViewById(R.id.card_title));
            mThumbnailView = (ImageView) v.findViewById(R.id.card_image);
        }

        CardView getCardView() { return mCardView; }

        TextView getTitleView() {
            return mTitleView;
        }

        ImageView getThumbnailView() {
            return mThumbnailView;
        }
    }

}
