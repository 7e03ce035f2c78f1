// Stand-in for tokenautocomplete's FilteredArrayAdapter: an ArrayAdapter whose filter asks keepObject.
package com.tokenautocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the objects it was built with through keepObject, which gets the typed text (or null
 * when nothing is typed); the adapter then shows the kept objects.
 */
public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> mOriginalObjects;
    private Filter mFilter;

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        // The adapter's own list is refilled by each filtering, so it must not be the caller's.
        super(context, resource, new ArrayList<T>(objects));
        mOriginalObjects = new ArrayList<T>(objects);
    }

    /** Whether obj stays in the list for the typed text mask. */
    protected abstract boolean keepObject(T obj, CharSequence mask);

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> kept = new ArrayList<T>();
                    for (T obj : new ArrayList<T>(mOriginalObjects)) {
                        if (keepObject(obj, constraint)) {
                            kept.add(obj);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = kept;
                    results.count = kept.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    setNotifyOnChange(false);
                    clear();
                    if (results.values != null) {
                        addAll((List<T>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
