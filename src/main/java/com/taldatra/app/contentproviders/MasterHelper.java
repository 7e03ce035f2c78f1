/*
 * Turns the preview bytes of a `Resource` into a `BitmapDrawable`, throwing `NoDrawableException`
 * whenever no image can be produced. Callers holding a set use the list variant, which simply
 * delegates to the single-resource conversion. `SpecifiedQuery` bundles the arguments of a content
 * provider query into one object with public fields.
 */
package com.taldatra.app.contentproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.taldatra.app.util.Exceptions.NoDrawableException;
import com.taldatra.hamp.type.Resource;

import java.util.Set;

public final class MasterHelper {

    /**
     * Convert a Set of Resources to a Drawable
     * @param list The set of resources
     * @param activityContext The activity context to convert from byte[] -> Bitmap and Bitmap -> Drawable
     * @return Drawable made from the first resource of the set
     * @throws NoDrawableException when the set is null or empty, or no suitable drawable could be made
     */
    public static Drawable resourceListToDrawable(Set<Resource> list, Context activityContext) throws NoDrawableException{

        if(list == null || list.size()==0) throw new NoDrawableException();

        // Only one element is converted. Which element comes first depends on the `Set`
        // implementation's iteration order, so a `HashSet` gives no fixed choice.
        return resourceToDrawable(list.iterator().next(), activityContext);
    }

    /**
     * Convert a Resource to a Drawable
     * @param res The Resource
     * @param activityContext The activity context to convert from byte[] -> Bitmap and Bitmap -> Drawable
     * @return Drawable with the preview image of the resource
     * @throws NoDrawableException when no suitable drawable could be made
     */
    public static Drawable resourceToDrawable(Resource res, Context activityContext) throws NoDrawableException {

        Drawable ret = null;
        // Null or empty preview bytes leave `ret` null and end in the exception below.
        byte[] b = res.getPreview().getBody();
        if (b != null && b.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // `decodeByteArray` returns null for bytes it cannot decode, which is also turned into
            // `NoDrawableException`. The default options decode the image at full size.
            Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length, options);
            if (bm != null) {
                ret = new BitmapDrawable(activityContext.getResources(), bm);
            }
        }
        if (ret == null) {
            throw new NoDrawableException();
        }
        return ret;
    }



    /**
     * Holds the parameters of a content provider query
     */
    public static class SpecifiedQuery {

        /**
         * Public mutable fields, read and written directly by callers.
         */
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String sortOrder;
        public int limit;
        public int offset;

        /**
         * Construct a SpecifiedQuery object
         * @param uri The uri to query
         * @param sortOrder The sort order (if needed)
         * @param limit The limit for the query
         * @param offset The offset for the query
         */
        public SpecifiedQuery(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder, int limit, int offset) {
            super();
            // Arrays are stored by reference, so later changes to the caller's `projection` or
            // `selectionArgs` show up here. The `limit` and `offset` values are only held; this
            // class does not apply them.
            this.uri = uri;
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        public String toString() {
            return "Uri=" + this.uri + " projection=" + this.projection + " selection=" + this.selection
                    + " selectionArgs=" + this.selectionArgs + " sortOrder=" + this.sortOrder
                    + " limit=" + this.limit + " offset=" + this.offset;
        }

    }

}
