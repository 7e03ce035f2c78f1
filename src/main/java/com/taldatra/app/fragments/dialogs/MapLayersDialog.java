/*
 * Lets the user pick one map source, either an offline layer from one grid or a Google map type
 * from another. Both grids work on the map layer list read from and written back through
 * SP.getDef(). A loader fetches offline layers, and onLoadFinished merges them into the stored
 * list, saves it and refreshes the offline grid. A click on either grid rewrites the Google and
 * offline entries so that only the clicked one is visible, saves the list, calls applyMapProvider
 * on the map view if one was given, and dismisses. The scroll position is saved on dismiss and
 * restored the next time the dialog is created.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.taldatra.app.R;
import com.taldatra.app.adapters.MapLayerGoogleAdapter;
import com.taldatra.app.adapters.MapLayerOfflineAdapter;
import com.taldatra.app.loaders.OfflineMapLayerLoader;
import com.taldatra.app.mapping.tiles.GoogleMapLayer;
import com.taldatra.app.mapping.tiles.MapLayer;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.ExpandableHeightGridView;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapLayersDialog extends DialogFragment implements
		LoaderManager.LoaderCallbacks<List<OfflineMapLayer>> {
	/**
	 * Null when the no-arg constructor is used, which is the constructor the framework calls when
	 * it recreates a fragment; a click then still saves the choice, but applyMapProvider is not
	 * called.
	 */
	private final MyMapViewWithLoading mMapView;

	/**
	 * The three Google arrays are read by the same grid position. A Google click compares each
	 * stored Google layer's id with the value at the clicked position, so these values must match
	 * the ids of the stored Google layers.
	 */
	public static final Integer[] mapLayerArrayGoogle = new Integer[] {
			1, 2, 3, 4 };
	private static final Integer[] mapLayerIconsGoogle = new Integer[] {
			R.drawable.icon_maplayer_google_normal,
			R.drawable.icon_maplayer_google_satellite,
			R.drawable.icon_maplayer_google_terrain,
			R.drawable.icon_maplayer_google_hybrid };
	private static final String[] mapLayerLabelGoogle = new String[] {
			"Google Standard Vector", "Google Satellite", "Google Terrain",
			"Google Hybrid" };

	public MapLayersDialog() {
		mMapView = null;
		return;
	}

	public MapLayersDialog(MyMapViewWithLoading mapView) {
		mMapView = mapView;
		return;
	}

	/**
	 * Switches between the progress view and the list container. Each lookup may come back null,
	 * for example before the dialog exists, and is then skipped.
	 */
	private void setListShown(boolean shown) {
		if (shown) {
			Dialog dialog = getDialog();
			if (dialog != null) {
				View progressContainer = dialog
						.findViewById(android.R.id.progress);
				if (progressContainer != null) {
					progressContainer.setVisibility(View.GONE);
				}
				View listContainer = dialog.findViewById(R.id.listContainer);
				if (listContainer != null) {
					listContainer.setVisibility(View.VISIBLE);
				}
			}
		} else {
			Dialog dialog = getDialog();
			if (dialog != null) {
				View progressContainer = dialog
						.findViewById(android.R.id.progress);
				if (progressContainer != null) {
					progressContainer.setVisibility(View.VISIBLE);
				}
				View listContainer = dialog.findViewById(R.id.listContainer);
				if (listContainer != null) {
					listContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Swaps the offline grid for the empty message, or the reverse; missing views are skipped.
	 */
	private void setEmpty(boolean empty) {
		if (empty) {
			Dialog dialog = getDialog();
			if (dialog != null) {
				View list = dialog.findViewById(android.R.id.list);
				if (list != null) {
					list.setVisibility(View.GONE);
				}
				View emptyView = dialog.findViewById(android.R.id.empty);
				if (emptyView != null) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			Dialog dialog = getDialog();
			if (dialog != null) {
				View list = dialog.findViewById(android.R.id.list);
				if (list != null) {
					list.setVisibility(View.VISIBLE);
				}
				View emptyView = dialog.findViewById(android.R.id.empty);
				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Both id and args are ignored, because this dialog runs only one kind of loader.
	 */
	@Override
	public @Nullable
	Loader<List<OfflineMapLayer>> onCreateLoader(int id, @Nullable Bundle args) {
		return new OfflineMapLayerLoader(getActivity());
	}

	/**
	 * Example: the stored list is [Google, offline 5 visible, offline 7] and the database returns
	 * [5, 9]. Then toAdd becomes [5, with its fields from the database but the stored visible
	 * flag, and 9 as loaded]. Layer 7 is dropped, and the saved list is [Google, 5, 9].
	 */
	@Override
	public void onLoadFinished(Loader<List<OfflineMapLayer>> loader,
			List<OfflineMapLayer> dbOfflineMapLayerList) {
		setListShown(true);

		// this is the list in our prefs
		List<MapLayer> existing = SP.getDef().getMapLayerList();

		// fresh set of offline map layers built from the database
		List<OfflineMapLayer> toAdd = new ArrayList<OfflineMapLayer>();

		// check if there is anything in the database
		if ((dbOfflineMapLayerList != null) && (dbOfflineMapLayerList.size() != 0)) {
			for (OfflineMapLayer offlineMapLayer : dbOfflineMapLayerList) {

				boolean haveIt = false;
				for (MapLayer mapLayer : existing) {

					// if offline and id matches we expect it in ones to add and
					// it retains its setting
					if (mapLayer instanceof OfflineMapLayer) {
						// Ids are compared with ==. The break means that when the stored list
						// holds duplicate ids, only the first match gives its visibility.
						if (mapLayer.getId() == offlineMapLayer.getId()) {
							haveIt = true;
							toAdd.add(new OfflineMapLayer(offlineMapLayer
									.getId(), offlineMapLayer.getMinZoom(),
									offlineMapLayer.getMaxZoom(),
									offlineMapLayer.getIcon(), offlineMapLayer
											.getTitle(), offlineMapLayer
											.getOfflineOverlayLayers(),
									mapLayer.isVisible()));
							break;
						}
					}
				}
				if (!haveIt) {
					// if we don't have it, add it where the visibility is not
					// set
					toAdd.add(offlineMapLayer);
				}
			}
			setEmpty(false);
		} else {
			// nothing in the database message it up
			setEmpty(true);
		}

		// remove all offline map layers from the existing list in case
		// anything was deleted
		for (Iterator<MapLayer> i = existing.iterator(); i.hasNext();) {
			MapLayer mapLayer = i.next();
			if (mapLayer instanceof OfflineMapLayer) {
				i.remove();
			}
		}

		// and add back the fresh set of offline map layers
		existing.addAll(toAdd);

		// save it out
		SP.getDef().edit().putMapLayerList(existing).apply();

		// update the adapter if the dialog is up
		if (getDialog() != null) {
			// The cast expects the MapLayerOfflineAdapter set in onCreateDialog. If the dialog or
			// grid is not there, only the saved list changes, and the grid is filled from it the
			// next time the dialog is created.
			ExpandableHeightGridView gridview1 = (ExpandableHeightGridView) getDialog()
					.findViewById(android.R.id.list);
			if (gridview1 != null) {
				MapLayerOfflineAdapter adapter1 = (MapLayerOfflineAdapter) gridview1
						.getAdapter();
				adapter1.setData(existing);
			}
		}

		return;
	}

	@Override
	public void onLoaderReset(Loader<List<OfflineMapLayer>> loader) {
	}

	/**
	 * The scroll position is saved before the dismissal is passed on.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		saveScroll();
		super.onDismiss(dialogInterface);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MapLayersDialog dialog = this;

		// Use the Builder class for convenient dialog construction
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.maplayersdialog, null, false);

		final AlertDialog mapLayerPickerDialog = new AlertDialog.Builder(
				getActivity()).setTitle("Select map source:").setView(view)
				.create();

		// add offline map(s)
		List<OfflineMapLayer> offlineMapLayerList = new ArrayList<OfflineMapLayer>();
		// The grid starts from the stored offline entries so it has content right away; the loader
		// replaces this data when it finishes.
		for (MapLayer ml : SP.getDef().getMapLayerList()) {
			if (ml instanceof OfflineMapLayer) {
				offlineMapLayerList.add((OfflineMapLayer) ml);
			}
		}
		final ExpandableHeightGridView gridview1 = (ExpandableHeightGridView) view
				.findViewById(android.R.id.list);
		MapLayerOfflineAdapter adapter1 = new MapLayerOfflineAdapter(
				getActivity(), offlineMapLayerList);
		gridview1.setAdapter(adapter1);
		gridview1.setExpanded(true);

		gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Every Google entry is hidden and every offline entry is rebuilt with visible set
				// only for the clicked id. Rewritten entries are removed and added back at the
				// end, so after the click they come after any entries of other types.
				List<MapLayer> toAdd = new ArrayList<MapLayer>();
				List<MapLayer> existing = SP.getDef().getMapLayerList();

				for (Iterator<MapLayer> i = existing.iterator(); i.hasNext();) {
					MapLayer ml = i.next();

					// fix any google entries
					if (ml instanceof GoogleMapLayer) {
						GoogleMapLayer gml = (GoogleMapLayer) ml;
						GoogleMapLayer replaceWith = new GoogleMapLayer(
								gml.getMapType(), false);
						i.remove();
						toAdd.add(replaceWith);
						continue;
					}

					// fix any offline maps
					if (ml instanceof OfflineMapLayer) {
						// The clicked layer is looked up again for each offline entry, and the
						// same position gives the same layer each time.
						OfflineMapLayer clicked = ((MapLayerOfflineAdapter) gridview1
								.getAdapter()).getOfflineMapLayer(position);
						if (ml.getId() == clicked.getId()) {
							// this is the one being clicked
							OfflineMapLayer oml = (OfflineMapLayer) ml;
							OfflineMapLayer replaceWith = new OfflineMapLayer(
									oml.getId(), oml.getMinZoom(),
									oml.getMaxZoom(), oml.getIcon(),
									oml.getTitle(),
									oml.getOfflineOverlayLayers(), true);
							i.remove();
							toAdd.add(replaceWith);
						} else {
							OfflineMapLayer oml = (OfflineMapLayer) ml;
							OfflineMapLayer replaceWith = new OfflineMapLayer(
									oml.getId(), oml.getMinZoom(),
									oml.getMaxZoom(), oml.getIcon(),
									oml.getTitle(),
									oml.getOfflineOverlayLayers(), false);
							i.remove();
							toAdd.add(replaceWith);
						}
					}
				}
				existing.addAll(toAdd);
				SP.getDef().edit().putMapLayerList(existing).commit();

				// apply it
				if (mMapView != null) {
					mMapView.applyMapProvider();
				}
				((DialogFragment) dialog).getDialog().dismiss();
			}
		});

		final ExpandableHeightGridView gridview2 = (ExpandableHeightGridView) view
				.findViewById(R.id.gridview2);
		MapLayerGoogleAdapter adapter2 = new MapLayerGoogleAdapter(
				getActivity(), mapLayerArrayGoogle, mapLayerIconsGoogle,
				mapLayerLabelGoogle);
		gridview2.setAdapter(adapter2);
		gridview2.setExpanded(true);

		gridview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Each Google entry becomes visible only if its id equals
				// mapLayerArrayGoogle[position]; for example, position 2 gives 3, so only the
				// layer with id 3 is shown. All offline entries are hidden, and entries of other
				// types are left alone.
				List<MapLayer> toAdd = new ArrayList<MapLayer>();
				List<MapLayer> existing = SP.getDef().getMapLayerList();

				for (Iterator<MapLayer> i = existing.iterator(); i.hasNext();) {
					MapLayer ml = i.next();
					if (ml instanceof GoogleMapLayer) {
						GoogleMapLayer gml = (GoogleMapLayer) ml;
						GoogleMapLayer replaceWith = new GoogleMapLayer(
								gml.getMapType(),
								ml.getId() == mapLayerArrayGoogle[position]);

						i.remove();
						toAdd.add(replaceWith);
					} else if (ml instanceof OfflineMapLayer) {
						OfflineMapLayer oml = (OfflineMapLayer) ml;
						OfflineMapLayer replaceWith = new OfflineMapLayer(
								oml.getId(), oml.getMinZoom(), oml.getMaxZoom(),
								oml.getIcon(), oml.getTitle(),
								oml.getOfflineOverlayLayers(), false);

						i.remove();
						toAdd.add(replaceWith);
					}
				}
				existing.addAll(toAdd);
				SP.getDef().edit().putMapLayerList(existing).commit();

				// apply it
				if (mMapView != null) {
					mMapView.applyMapProvider();
				}
				mapLayerPickerDialog.dismiss();
			}
		});

		// restore scroll if we had one
		restoreScroll(view);

		// load offline map layers
		getLoaderManager().initLoader(Constants.LOADER_MAP_LAYERS_DIALOG, null, this);

		// Create the AlertDialog object and return it
		return mapLayerPickerDialog;
	}

	/**
	 * Zero is stored when the dialog or scroll view is missing, so the next open starts at the
	 * top.
	 */
	private void saveScroll() {
		int scrollY = 0;
		if (getDialog() != null) {
			ScrollView sw = (ScrollView) this.getDialog().findViewById(
					R.id.scrollView);
			if (sw != null) {
				scrollY = sw.getScrollY();
			}
		}
		SP.getDef().edit().putInt("SCROLLY", scrollY).apply();
		return;
	}

	/**
	 * The scroll is posted so that it runs after the new view has been laid out. Before layout the
	 * scroll view has no content height, so there is nowhere to scroll to.
	 */
	private void restoreScroll(View root) {
		int scrollY = SP.getDef().getInt("SCROLLY", 0);
		final ScrollView sw = (ScrollView) root.findViewById(R.id.scrollView);
		if (sw != null) {
			sw.post(new Runnable() {
				@Override
				public void run() {
					sw.scrollTo(0, scrollY);
				}
			});
		}
		return;
	}
}
