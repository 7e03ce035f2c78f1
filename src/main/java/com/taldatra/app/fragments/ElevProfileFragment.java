/*
 * Draws a zoomable chart of elevation against mileage, with markers painted as bitmaps over an
 * elevation line. onActivityCreated registers for EventBus events and for shared-preference
 * changes, builds the chart and starts both line and marker loading. The shared marker container
 * pushes markers in through bulkAddRemoveUpdateMarker, which turns them into scatter entries,
 * indexes them by id in mAddedMarkers and sets their visibility from the filter preferences. A
 * custom drawing handler paints each visible entry as an icon within its cluster group's scale
 * range. Later preference changes re-filter the existing entries in place, and events animate or
 * scroll the chart to one marker.
 */
package com.taldatra.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.androidmapsextensions.MarkerOptions;
import com.github.mikephil.charting.buffer.ScatterBuffer;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LevelMarkerViewIf;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.renderer.CustomDrawableHandler;
import com.github.mikephil.charting.utils.SelectionDetail;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.common.base.Optional;
import com.google.maps.android.ui.IconGenerator;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.search.AbstractSuggestionsAdapter;
import com.taldatra.app.adapters.search.BrowseSuggestionsAdapter;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.loaders.MarkerLoaderClient;
import com.taldatra.app.mapping.lines.ElevLineContainer;
import com.taldatra.app.mapping.markers.ElevProfileMarker;
import com.taldatra.app.mapping.markers.InternalMarker;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.Events.EventRefreshMapTracks;
import com.taldatra.app.util.Events.EventScrollElevToMe;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowOnElevProfile;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Datatype;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ElevProfileFragment extends PersistentFragment implements IfFilteringFragment, IfSearchViewFragment, MarkerLoaderClient
{
	/**
	 * Upper bound of the x axis and also the largest horizontal zoom factor allowed in initChart.
	 */
	public final static float MAX_MILEAGE = 2659;
	
	/**
	 * Shared by every icon drawn in the custom drawing handler; alpha 229 of 255 draws icons
	 * slightly translucent.
	 */
	private final static Paint sAlphaPaint = new Paint();
	/**
	 * Static, so rendered town labels outlive one fragment instance; keyed by marker id and filled
	 * lazily both when markers are added and when they are drawn.
	 */
	public final static ConcurrentHashMap<Long, Bitmap> sTownMarkerBitmapCache = new ConcurrentHashMap<Long, Bitmap>();
	static
	{
		sAlphaPaint.setAlpha(229);
	}
	
	/**
	 * Loads the elevation line data asynchronously; restarted when EventRefreshMapTracks arrives.
	 */
	private ElevLineContainer mElevLineContainer = null;
	/**
	 * Info-window pair shown for non-town markers; handed to each ElevProfileMarker created in
	 * bulkAddRemoveUpdateMarker, so it must exist before markers arrive.
	 */
	private LevelMarkerView pointMarkerViewLevel = null;
	/**
	 * Info-window pair shown for town markers; both views use the same parent layout.
	 */
	private LevelMarkerView townMarkerViewLevel = null;
	public CombinedChart mChart = null;
	/**
	 * Every marker added to the chart, keyed by marker id; searched by animateTo, the scroll-to-me
	 * handler and the MarkerLoaderClient callbacks.
	 */
	private ConcurrentHashMap<Long, ElevProfileMarker> mAddedMarkers = new ConcurrentHashMap<Long, ElevProfileMarker>();
	/**
	 * Renders town titles into bitmaps; its size also sets the town marker's width and height in
	 * bulkAddRemoveUpdateMarker.
	 */
	private IconGenerator mIconFactory = null;
	
	public ElevProfileFragment()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (Build.VERSION.SDK_INT <= 17)
		{
			// disable charts hardware acceleration for 4.2 and below
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		return view;
	}
	
	@Override
	@LayoutRes
	public int layoutResourceId()
	{	
		return R.layout.elevprofile;
	}

	@Override
	@MenuRes
	public int menuResourceId()
	{
		return R.menu.elevprofile;
	}

	@Override
	@StringRes
	public int titleResourceId()
	{
		return R.string.title_fragment_elevprofile;
	}
	
	/**
	 * Rebuilds the toolbar menu and handlers; it quietly returns if the view or the toolbar is not
	 * there yet.
	 */
	@Override
	public void prepareActionBar()
	{
		if (getView() == null)
		{
			return;
		}
		Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
		if (toolbar == null)
		{
			return;
		}
		// Clearing first keeps repeated calls from stacking duplicate menu items.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(menuResourceId());
		// don't be tempted to set the toolbar title with a string constant. use
		// a resource id only
		toolbar.setTitle(titleResourceId());
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});
		
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				int menuItemId = menuItem.getItemId();
				if (menuItemId == R.id.action_search)
				{
					MainActivity ma = (MainActivity) getActivity();
					ma.onClickSearchRequested(menuItem);
					return true;
				}
				else if (menuItemId == R.id.action_filter_elev)
				{
					MainActivity ma = (MainActivity) getActivity();
					ma.onClickActionFilterElev(menuItem);
					return true;
				}
				else if (menuItemId == R.id.action_scroll_to_me_elev)
				{
					// Posted sticky so the sticky subscriber onEvent(EventScrollElevToMe) receives
					// it; that handler removes it again so it runs once.
					EventBus.getDefault().postSticky(new EventScrollElevToMe());
					return true;
				}
				return false;
			}
		});
	}
		
	@Override
	public void onActivityCreated (Bundle saveInstanceState)
	{
		super.onActivityCreated(saveInstanceState);
		try
		{
			// Registration happens before anything else so events posted while the chart loads are
			// delivered; a second registration of the same instance throws EventBusException,
			// which is only logged here.
			EventBus.getDefault().register(this);
		}
		catch (EventBusException e)
		{
			e.printStackTrace();
		}
		
		// Each LevelMarkerView pairs a regular and a shifted layout; for points the two differ,
		// for towns both use the parent layout.
		pointMarkerViewLevel = new LevelMarkerView(new PointMarkerView(getActivity(), R.layout.custom_infowindow_regular2), new PointMarkerView(getActivity(), R.layout.custom_infowindow_shifted2));
		townMarkerViewLevel = new LevelMarkerView(new TownMarkerView(getActivity(), R.layout.custom_infowindow_parent), new TownMarkerView(getActivity(), R.layout.custom_infowindow_parent));
		
		// Re-filters entries already in the chart when a filter preference changes, without
		// reloading markers; every branch ends with invalidate so the new visibility is redrawn.
		mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key)
			{
				// Tracks are not hidden by visibility; instead every line data set stops or
				// resumes rendering its lines, and this is skipped when no line data has loaded
				// yet.
				if (key.equals("FILTER_TRACKS_ON_OFF"))
				{
					if (mChart.getLineData() != null)
					{
						if(!SP.getDef().getBoolean("FILTER_TRACKS_ON_OFF", true))
						{
							for (ILineDataSet set : mChart.getLineData().getDataSets())
							{
								set.setRenderLines(false);
							}
						}
						else
						{
							for (ILineDataSet set : mChart.getLineData().getDataSets())
							{
								set.setRenderLines(true);
							}
						}
					}
					mChart.invalidate();
				}
				else if (key.equals("FILTER_TOWNS_ON_OFF"))
				{
					// Only town entries whose visibility actually differs from the new setting are
					// collected, so bulkChangeVisibility gets the minimum change set.
					boolean visible = SP.getDef().getBoolean("FILTER_TOWNS_ON_OFF", true);
					
					for (IScatterDataSet ds : mChart.getScatterData().getDataSets())
					{
						Collection<Entry> toShow = new ArrayList<Entry>();
						Collection<Entry> toHide = new ArrayList<Entry>();
						for (int i = 0; i < ds.getEntryCount(); i++)
						{
							Entry e = ds.getEntryForIndex(i);
							ElevProfileMarker epm = (ElevProfileMarker) e.getData();				
							if (epm.isTownMarker())
							{
								if (e.isVisible() && !visible)
								{
									toHide.add(e);
								}
								else if (!e.isVisible() && visible)
								{
									toShow.add(e);
								}
							}
						}
						ds.bulkChangeVisibility(toShow, toHide);
					}
					mChart.invalidate();
				}
				else if (key.equals("FILTER_POINTS_ON_OFF"))
				{
					// Turning points off hides every non-town POINT entry. Turning them on shows
					// all such entries when no attribute filter is active, otherwise only those
					// matching one; entries that do not match are left as they were.
					boolean visible = SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true);
					final Collection<Integer> tagList = SP.getDef().getCustomAttributeFilters().getActiveSet();
					
					for (IScatterDataSet ds : mChart.getScatterData().getDataSets())
					{
						List<Entry> toChange = new ArrayList<Entry>();
						
						for (Entry e : ds.getEntries())
						{
							ElevProfileMarker epm = (ElevProfileMarker) e.getData();
							if (epm.getDatatype() != Datatype.POINT)
							{
								continue;
							}
							if (epm.isTownMarker())
							{
								continue;
							}
							if (!visible)
							{
								// All points hidden
								toChange.add(e);
							}
							else if (visible)
							{
								// All points visible, but filter by tagList if necessary 
								if (tagList.isEmpty())
								{
									toChange.add(e);
								}
								else
								{
									for (Pair<Attribute, Boolean> p : epm.getAttributeSet())
									{
										// Each attribute pair carries a flag: true looks up the
										// attribute's positive hash, false its negative hash, so a
										// filter can ask for an attribute being present or being
										// struck out.
										if(tagList.contains(p.second ? p.first.getHashCodePositive() : p.first.getHashCodeNegative()))
										{
											toChange.add(e);
											break;
										}
									}	
								}
							}							
						}
						
						// Exactly one of the two lists passed to bulkChangeVisibility is filled,
						// depending on the direction of the change.
						if (visible)
						{
							ds.bulkChangeVisibility(toChange, new ArrayList<Entry>());
						}
						else
						{
							ds.bulkChangeVisibility(new ArrayList<Entry>(), toChange);
						}
					}
					mChart.invalidate();
				}
				else if (key.equals("FILTER_USERS_ON_OFF"))
				{
					// User entries are flipped one by one with setVisible rather than through
					// bulkChangeVisibility.
					boolean visible = SP.getDef().getBoolean("FILTER_USERS_ON_OFF", true);
					for (IScatterDataSet ds : mChart.getScatterData().getDataSets())
					{
						for (int i = 0; i < ds.getEntryCount(); i++)
						{
							Entry e = ds.getEntryForIndex(i);
							ElevProfileMarker epm = (ElevProfileMarker) e.getData();
							if (!epm.isTownMarker() && epm.getDatatype() == Datatype.USER)
							{
								e.setVisible(visible);
							}
						}	
					}
					mChart.invalidate();
				}
				else if (key.equals("CUSTOM_ATTRIBUTE_FILTERS"))
				{
					// An empty active set means no attribute filter. If points are on, every
					// non-town entry is shown; no datatype check is made in that branch, so USER
					// entries are included too.
					final Collection<Integer> tagList = SP.getDef().getCustomAttributeFilters().getActiveSet();
					if (tagList.isEmpty())
					{
						// No attributes selected - show all points
						if (SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true))
						{
							for (IScatterDataSet ds : mChart.getScatterData().getDataSets())
							{
								List<Entry> toHide = new ArrayList<Entry>();
								List<Entry> toShow = new ArrayList<Entry>();
								for (Entry e : ds.getEntries())
								{
									ElevProfileMarker epm = (ElevProfileMarker) e.getData();
									if (!epm.isTownMarker())
									{
										toShow.add(e);
									}
								}
								ds.bulkChangeVisibility(toShow, toHide);
							}
						}
						
					}
					else
					{						
						// Some attributes selected - show only points that match the selected attributes
						for (IScatterDataSet ds : mChart.getScatterData().getDataSets())
						{
							List<Entry> toHide = new ArrayList<Entry>();
							List<Entry> toShow = new ArrayList<Entry>();
							for (Entry e : ds.getEntries())
							{
								ElevProfileMarker epm = (ElevProfileMarker) e.getData();
								if (epm.getDatatype() != Datatype.POINT)
								{
									continue;
								}
								if (epm.isTownMarker())
								{
									continue;
								}
								// With filters active, a non-town POINT entry is shown only when
								// points are on and at least one of its attribute pairs matches
								// the active set; every other such entry is hidden.
								boolean visible = false;
								if (SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true))
								{
									for (Pair<Attribute, Boolean> p : epm.getAttributeSet())
									{
										if(tagList.contains(p.second ? p.first.getHashCodePositive() : p.first.getHashCodeNegative()))
										{
											visible = true;
											break;
										}
									}
								}
								else
								{
									visible = false;
								}
								
								if(visible)
								{
									toShow.add(e);
								}
								else
								{
									toHide.add(e);
								}
							}
							ds.bulkChangeVisibility(toShow, toHide);
						}
					}
					mChart.invalidate();
				}
			}
		};
		SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
		
		// The icon factory must exist before markers load, because both bulkAddRemoveUpdateMarker
		// and the drawing handler call makeIcon for town titles.
		mIconFactory = new IconGenerator(getActivity());
		mIconFactory.setStyle(4);
		// Turns the label content by -90 degrees, so town titles are drawn rotated.
		mIconFactory.setContentRotation(-90);
	
		// The chart and its empty scatter data set must exist before either loader runs, since
		// bulkAddRemoveUpdateMarker adds entries to that first data set.
		initChart();
		// Restoring the saved zoom is posted with a 10 ms delay on the UI handler instead of
		// running inline.
		MainActivity.sUiHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				resumeState();
			}
		}, 10);
		
		mElevLineContainer = new ElevLineContainer(getActivity(), this);
		mElevLineContainer.loadAsync();
		
		// Adding this fragment as a client before loadAsync lets the container call back into the
		// MarkerLoaderClient methods below.
		MainActivity.sMarkerContainer.addMarkerLoaderClient(this);
		MainActivity.sMarkerContainer.loadAsync();
		
		prepareActionBar();
	}
	
	@Override
	public void onDestroy()
	{
		// Unregistering here pairs the registration in onActivityCreated so the bus drops its
		// reference to the fragment.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventRefreshMapTracks ev)
	{
		// Null until onActivityCreated has run.
		if(mElevLineContainer != null)
		{
			mElevLineContainer.abandonAndRestart();
		}
	}
	
	public void initChart()
	{
		mChart = (CombinedChart) getView().findViewById(R.id.chart);
		mChart.setPinchZoom(true);
		mChart.setDoubleTapToZoomEnabled(true);
		mChart.setHighlightPerTapEnabled(true);
		mChart.setBackgroundColor(getResources().getColor(R.color.GhostWhite));
		mChart.setDrawGridBackground(false);
		mChart.getLegend().setEnabled(true);
		mChart.getLegend().setTextSize(14);
		mChart.getLegend().setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		mChart.getLegend().setLabel("Elevation (feet)");
		mChart.setDescription("");
		// Lines are drawn first, so marker icons are painted on top of the elevation line.
		mChart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER});
		
		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setDrawLabels(false);
		setAxisStyle(rightAxis);
		// Both y axes share the same fixed 0 to 14998 range, so the unlabelled right axis lines up
		// with the left one.
		rightAxis.setAxisMinValue(0);
		rightAxis.setAxisMaxValue(14998);
		
		YAxis leftAxis = mChart.getAxisLeft();
		setAxisStyle(leftAxis);
		leftAxis.setDrawGridLines(false);
		leftAxis.setAxisMinValue(0);
		leftAxis.setAxisMaxValue(14998);
		
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		setAxisStyle(xAxis);
		xAxis.setAxisMinValue(0);
		xAxis.setAxisMaxValue(MAX_MILEAGE);
		
		// The horizontal zoom factor is held between 20 and MAX_MILEAGE.
		mChart.getViewPortHandler().setMinimumScaleX(20);
		mChart.getViewPortHandler().setMaximumScaleX(MAX_MILEAGE);
		// 50 is a magic number.
		mChart.getViewPortHandler().setMaximumScaleY(50);
		
		CombinedData data = new CombinedData();
		// The combined data starts with only an empty scatter data set; markers are added to it
		// later.
		data.setData(new ScatterData(getNewScatterDataSet()));
		mChart.setData(data);

		mChart.setExtraLeftOffset(-4);
		
		// Replaces the default scatter drawing: each visible entry is drawn as its own bitmap,
		// anchored by the marker's anchorU and anchorV, after the cluster-scale and bounds checks
		// below.
		mChart.setCustomDrawableHandler(new CustomDrawableHandler()
		{
			@Override
			public void drawDataSet(Canvas c, IScatterDataSet dataSet, ViewPortHandler viewPortHandler, ScatterBuffer buffer)
			{
				// Read once per data set draw, not per entry, and used to pick each point's icon.
				Collection<Integer> tagList = SP.getDef().getCustomAttributeFilters().getActiveSet();
				final int size = buffer.size();
				// The buffer holds x,y pixel pairs, so i steps by 2 and the entry index is i / 2;
				// for example i = 6 reads entry 3 with x at buffer[6] and y at buffer[7].
				for (int i = 0; i < size; i = i + 2)
				{
					Entry e = dataSet.getEntryForIndex(i / 2);
					if (!e.isVisible())
					{
						continue;
					}
					ElevProfileMarker epm = (ElevProfileMarker) e.getData();
					// Each cluster group maps marker ids to a minimum and a maximum scale; an
					// entry whose group or either map is missing is not drawn.
					Pair<LongSparseArray<Float>, LongSparseArray<Float>> rofcg = ((ScatterDataSet) dataSet).renderingOrderForClusterGroup.get(epm.getClusterGroup());
					if (rofcg == null || rofcg.first == null || rofcg.second == null)
					{
						continue;
					}
					// A marker is drawn only while the horizontal scale lies in [smin, smax]. An
					// id absent from the first map defaults to Float.MAX_VALUE and is skipped at
					// any ordinary scale; one absent from the second defaults to the smallest
					// positive float and is skipped too.
					float smin = rofcg.first.get(epm.getId(), Float.MAX_VALUE);
					// skip markers outside the scale range of their cluster group
					if (viewPortHandler.getScaleX() < smin)
					{
						continue;
					}
					float smax = rofcg.second.get(epm.getId(), Float.MIN_VALUE);
					if (viewPortHandler.getScaleX() > smax)
					{
						continue;
					}
					
					Bitmap bmp = null;
					if(epm.isTownMarker())
					{
						// Town labels are rendered once and then reused from the static cache.
						bmp = sTownMarkerBitmapCache.get(epm.getId());
						if (bmp == null)
						{		
							bmp = mIconFactory.makeIcon(epm.getTitle());
							sTownMarkerBitmapCache.put(epm.getId(), bmp);
						}
					}
					else if(epm.getDatatype() == Datatype.POINT)
					{
						// A point's icon depends on its attributes and the active filter set.
						int res = Attributes.getInstance().getSingleIconResourceSmall(epm.getAttributeSet(), tagList);
						bmp = Attributes.getInstance().getBitmap(res);
					}
					else if(epm.getDatatype() == Datatype.USER)
					{
						// User bitmaps come only from a cache filled elsewhere; a miss reaches the
						// null check below and throws.
						bmp = Attributes.sUserBitmapCache.get(epm.getId());
					}
					else
					{
						throw new IllegalStateException("Invalid marker type");
					}						
					
					// Any marker without a bitmap stops the whole draw with an exception rather
					// than being skipped.
					if(bmp == null)
					{
						Log.e("e", "bitmap is null for " + epm.toString());
						throw new IllegalStateException("Null bitmap.");
					}
					
					// calculate the left and right points and see if point is in bounds
					float anchorU = epm.getAnchorU();
					float anchorV = epm.getAnchorV();
					
					int width = bmp.getWidth();
					
					
					float drawPosX = buffer.buffer[i];
					// The anchor fraction splits the width around the data point; for example
					// width 40, anchorU 0.5 and x 100 give left 80 and right 120. The icon is
					// skipped only if it lies entirely outside the content area.
					float drawPosLeft = drawPosX - (width * anchorU);
					float drawPosRight = drawPosX + (width * (1 - anchorU));
					if (!viewPortHandler.isInBoundsLeft(drawPosRight))
					{
						continue;
					}
					if (!viewPortHandler.isInBoundsRight(drawPosLeft))
					{
						continue;
					}
					
					// calculate the top and bottom points and see if point is in bounds
					int height = bmp.getHeight();
					
	
					// The same test vertically with anchorV; height 30, anchorV 1 and y 200 give
					// top 170 and bottom 200.
					float drawPosY = buffer.buffer[i + 1];
					float drawPosTop= drawPosY - (height * anchorV);
					float drawPosBottom = drawPosY + (height * (1 - anchorV));
					
					if (!viewPortHandler.isInBoundsTop(drawPosBottom))
					{
						continue;
					}
					if (!viewPortHandler.isInBoundsBottom(drawPosTop))
					{
						continue;
					}
					
					// checking if icon will overrun left and/or right edges

					float[] pts = new float[] { 
							viewPortHandler.contentLeft(),
							viewPortHandler.contentBottom(), //
							viewPortHandler.contentRight(),
							viewPortHandler.contentBottom()
					};
					// The content rectangle's left and right pixels are turned into x values to
					// tell whether the chart is scrolled to either end.
					mChart.getTransformer().pixelsToValue(pts);
					float minVisibleX = pts[0];
					float maxVisibleX = pts[2];
					boolean allowDrawOutOfBounds = false;
					// An entry at the chart's minimum x (within 0.00001) while the left edge is
					// visible, or at the maximum x while the right edge is visible, may overrun
					// the content area. Restoring the canvas pops the clip so half of an edge icon
					// is not cut off.
					if ((e.getXVal() - .00001f <= mChart.getXChartMin() && minVisibleX <= mChart.getXChartMin())
							|| (e.getXVal() >= mChart.getXChartMax() && maxVisibleX >= mChart.getXChartMax()))
					{
						//  allow drawing edge points to overrun the edge of viewportHandler
						c.restore();
						allowDrawOutOfBounds = true;
					}
					// using existing alpha paint for this
					c.drawBitmap(bmp, drawPosLeft, drawPosTop, sAlphaPaint); 
					// After an unclipped draw the state is saved and clipped to the content
					// rectangle again, so later icons are clipped as before.
					if(allowDrawOutOfBounds)
					{
						// restore clipping boundaries
						c.save();
						c.clipRect(viewPortHandler.getContentRect());
					}
				}
			}
		});

		mChart.notifyDataSetChanged();
		mChart.invalidate();
	}

	private void setAxisStyle(AxisBase axis)
	{
		axis.setDrawAxisLine(true);
		axis.setDrawGridLines(true);
		axis.setTextSize(14);
		axis.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
	
	@Override
	protected void saveState()
	{
		// Persists the current zoom and the value at the centre of the content area so resumeState
		// can rebuild the view.
		BarLineChartBase chart = (BarLineChartBase) getView().findViewById(R.id.chart);
		if(chart != null)
		{			
			float absoluteScaleX = chart.getScaleX();
			float absoluteScaleY = chart.getScaleY();
			// The centre pixel is the content offset plus half the content size; offsetLeft 40 and
			// contentWidth 1000 give x pixel 540, which the left-axis transformer turns into chart
			// values.
			float[] pts = new float[]
			{ 
					mChart.getViewPortHandler().offsetLeft() + (mChart.getViewPortHandler().contentWidth() / 2.0f), 
					mChart.getViewPortHandler().offsetTop() + (mChart.getViewPortHandler().contentHeight() / 2.0f) 
			};
			mChart.getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(pts);
			float centerXval = pts[0];
			float centerYval = pts[1];
			
			SP.getDef().edit()
					.putFloat("LAST_ELEV_CHART_SCALEX", absoluteScaleX)
					.putFloat("LAST_ELEV_CHART_SCALEY", absoluteScaleY)
					.putFloat("LAST_ELEV_CHART_CENTER_XVALUE", centerXval)
					.putFloat("LAST_ELEV_CHART_CENTER_YVALUE", centerYval).apply();
		}
	}

	@Override
	protected void resumeState()
	{
		if (getView() != null)
		{
			BarLineChartBase chart = (BarLineChartBase) getView().findViewById(R.id.chart);
			if (chart != null)
			{
				// With nothing stored the defaults are x scale 20, y scale 1, centred on value (0,
				// 0).
				float absoluteScaleX = SP.getDef().getFloat("LAST_ELEV_CHART_SCALEX", 20);
				float absoluteScaleY = SP.getDef().getFloat("LAST_ELEV_CHART_SCALEY", 1);
				float centerXval = SP.getDef().getFloat("LAST_ELEV_CHART_CENTER_XVALUE", 0);
				float centerYval = SP.getDef().getFloat("LAST_ELEV_CHART_CENTER_YVALUE", 0);
				chart.setScaleAndCenterOnValues(absoluteScaleX, absoluteScaleY, centerXval, centerYval);
			}
		}	
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		FragmentUtils.prepareSearchView(getActivity(), this, menu);
		FragmentUtils.prepareFilterIconLevel(this, menu);
	}

	////// IfSearchViewFragment methods
	@Override
	public int fragmentLevel()
	{
		return 1; // level zero has no SearchView actionbar 
	}

	@Override
	public int fragmentNumber()
	{
		return 2;
	}

	@Override
	public boolean loggedInUsersOnly()
	{
		return false;
	}

	@Override
	@StringRes
	public int searchHint()
	{
		return R.string.search_chart_hint;
	}

	@Override
	public String suggestPath()
	{
		return "points_w_mileage";
	}

	@Override
	public String suggestSelection()
	{
		return "name LIKE '%?%'";
	}

	@Override
	public AbstractSuggestionsAdapter suggestionsAdapter(SearchView searchView)
	{
		return new BrowseSuggestionsAdapter(getActivity(), searchView, 0);
	}

	@Override
	public List<FilterableOfferTypeEnum> filterOfferTypes()
	{
		// The filter screen offers these four types, in this order.
		List<FilterableOfferTypeEnum> offerTypes = new ArrayList<FilterableOfferTypeEnum>();
		offerTypes.add(FilterableOfferTypeEnum.TOWNS);		
		offerTypes.add(FilterableOfferTypeEnum.POINTS);
		offerTypes.add(FilterableOfferTypeEnum.USERS);
		offerTypes.add(FilterableOfferTypeEnum.TRACKS);
		return offerTypes;
	}

		
	public void setChartShown(boolean showChart)
	{
		// Exactly one of the progress indicator and the chart container is visible at a time.
		if (showChart)
		{
			aq.id(android.R.id.progress).visibility(View.GONE);
			aq.id(R.id.chartContainer).visibility(View.VISIBLE);
		}
		else
		{
			aq.id(android.R.id.progress).visibility(View.VISIBLE);
			aq.id(R.id.chartContainer).visibility(View.GONE);
		}
	}
	
	private void animateTo(EventShowOnElevProfile ev)
	{
		// Only markers already added can be animated to; otherwise nothing happens.
		ElevProfileMarker epm = mAddedMarkers.get(ev.getId());
		if (epm != null)
		{
			final Runnable onAnimationEndRunnable;
			int dataTypeIdx = -1;
			CombinedData data = mChart.getData();
			if(data != null)
			{
				// Finds the position of the scatter data inside the combined data, which the
				// selection detail needs; it stays -1 if no data is set.
				List<ChartData> dataObjects = mChart.getData().getAllData();
				for (int i = 0; i < dataObjects.size(); i++)
				{
					if (dataObjects.get(i) instanceof ScatterData)
					{
						dataTypeIdx = i;
						break;
					}
				}
			}
			if (mChart != null && mChart.getScatterData() != null && mChart.getScatterData().getDataSets() != null && mChart.getScatterData().getDataSets().size() > 0)
			{
				IScatterDataSet ds = mChart.getScatterData().getDataSets().get(0);
				// Zooming to 1.05 times the marker's minimum cluster scale puts the view just
				// inside the range where the drawing handler shows it; smin 40 becomes 42, and the
				// y scale is smin / 100, so 0.42.
				float smin = ((ScatterDataSet) ds).renderingOrderForClusterGroup.get(epm.getClusterGroup()).first.get(epm.getId(), Float.MAX_VALUE);
				smin = (float) (1.05 * smin);
				ScatterDataSet scatterDataSet = (ScatterDataSet) ds;
				SelectionDetail selectionDetail = null;
				// The entry for this marker is found by a linear scan over the first data set,
				// comparing marker ids.
				for (Entry e : scatterDataSet.getEntries())
				{
					ElevProfileMarker t = (ElevProfileMarker) e.getData();
					if (t.getId() == epm.getId())
					{
						selectionDetail = new SelectionDetail(e, dataTypeIdx, 0, scatterDataSet);
						break;
					}
				}
				if (selectionDetail != null)
				{
					final SelectionDetail s = selectionDetail;
					onAnimationEndRunnable = new Runnable() {
						@Override
						public void run()
						{
							mChart.performSelection(s);
						}
					};
				}
				else
				{
					onAnimationEndRunnable = null;
				}
				 
				// The target centre uses the same conversions as when the entry was made: mileage
				// e5 times 0.00001, and elevation e2 times 0.01 times Constants.FEET_IN_METER.
				// After the 2000 ms animation the entry is selected, if one was found.
				mChart.zoomToScaleAndCenterOnValuesAnimated(smin, smin / 100, epm.getMainMileagee5() * .00001f, epm.getEleme2() * .01f * Constants.FEET_IN_METER, YAxis.AxisDependency.LEFT, 2000, onAnimationEndRunnable);
			}
		}
	}
	
	/*
	 * MarkerLoaderClient methods
	 */
		
	@Override
	public void removeMarker(long id)
	{
		// removal not implemented
	}
	
	@Override
	public void addMarker(MarkerOptions markerOptions)
	{
		// individual adding has not been implemented
	}
	
	@Override
	public void updateMarkerId(long currentId, long newId)
	{
		// The marker is copied under the new id; a missing current id does nothing.
		ElevProfileMarker oldMarker = mAddedMarkers.get(currentId);
		if(oldMarker != null)
		{
			ElevProfileMarker newMarker = new ElevProfileMarker(oldMarker, newId);
			mAddedMarkers.put(newId, newMarker);
		}
	}
	

	
	private ScatterDataSet getNewScatterDataSet()
	{
		// Built with no entries and a reference to mChart, so it must be called after mChart is
		// assigned.
		ScatterDataSet ret = new ScatterDataSet(null, "Scatter Data Set", mChart);
		ret.setHighlightEnabled(true);
		return ret;
	}

	@Override
	public void bulkAddRemoveUpdateMarker(List<MarkerOptions> markerOptionsToAdd, List<InternalMarker> internalMarkersToAdd, Collection<Long> markerIdsToRemove, Collection<MarkerOptions> markersOptionsToUpdate, boolean interruptIfClustering)
	{
		// Markers are ignored until initChart has set up the scatter data.
		if (mChart.getScatterData() != null)
		{
			final float density = MainActivity.sDensity;
			
			Log.e("e", "ELEV MARKERS ADDING: " + markerOptionsToAdd.size());
			
			Collection<Entry> toAdd = new ArrayList<Entry>();
			// markerOptionsToAdd and internalMarkersToAdd are parallel lists read at the same
			// index, so they must be the same length.
			for (int i = 0; i < markerOptionsToAdd.size(); i++)
			{				
				MarkerOptions mo = markerOptionsToAdd.get(i);
				boolean visible = true;
				InternalMarker internalMarker = internalMarkersToAdd.get(i);
				ElevProfileMarker elevProfileMarker;
				// Town markers take their size from the rendered label bitmap, which is cached for
				// the drawing handler as well.
				if (mo.getIsTown())
				{
					Bitmap bmp = sTownMarkerBitmapCache.get(mo.getOptionalId());
					if (bmp == null)
					{
						bmp = mIconFactory.makeIcon(mo.getTitle());
						sTownMarkerBitmapCache.put(mo.getOptionalId(), bmp);
					}
					elevProfileMarker = new ElevProfileMarker(
						internalMarker, 
						mo, 
						bmp.getWidth(), 
						bmp.getHeight(),
						townMarkerViewLevel);
				}
				else
				{
					// Other markers turn their dp icon size into pixels; 24 dp at density 2.0
					// gives 48 px.
					elevProfileMarker = new ElevProfileMarker(
						internalMarker, 
						mo, 
						Math.round(density * mo.getIconWidthDp()), 
						Math.round(density * mo.getIconHeightDp()),
						pointMarkerViewLevel);
				}
				
				// Starting visibility follows the same filter preferences as the change listener,
				// so newly loaded markers agree with the current filters.
				if (mo.getIsTown())
				{
					visible = SP.getDef().getBoolean("FILTER_TOWNS_ON_OFF", true);
				}
				else if (mo.getDatatype() == Datatype.POINT)
				{
					visible = SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true);
					if(visible)
					{
						Collection<Integer> tagList = SP.getDef().getCustomAttributeFilters().getActiveSet();
						if(!tagList.isEmpty())
						{
							visible = false;
							for (Pair<Attribute, Boolean> p : elevProfileMarker.getAttributeSet())
							{
								if(tagList.contains(p.second ? p.first.getHashCodePositive() : p.first.getHashCodeNegative()))
								{
									visible = true;
									break;
								}
							}	
						}
					}
				}
				else if (mo.getDatatype() == Datatype.USER)
				{
					visible = SP.getDef().getBoolean("FILTER_USERS_ON_OFF", true);
				}
				
				// The e5 value is scaled down by 100000; 123456789 becomes about 1234.57 on the x
				// axis.
				float xval = (float) (mo.getMainMileagee5() * 0.00001);
				mAddedMarkers.put(elevProfileMarker.getId(), elevProfileMarker);
				// Entry takes the y value first and the x value second; y is the e2 elevation
				// times 0.01 converted with Constants.FEET_IN_METER, and the marker travels along
				// as the entry's data.
				Entry entry = new Entry(mo.getEleme2() * .01f * Constants.FEET_IN_METER, xval, elevProfileMarker);	
				entry.setVisible(visible);
				toAdd.add(entry);					
			}
			
			// All new entries are added to the first scatter data set in one bulk call.
			mChart.getScatterData().getDataSets().get(0).bulkAddRemoveUpdate(toAdd, new ArrayList<Entry>(), new ArrayList<>(), false);
			
			// Posted to the UI handler, so the chart is shown and any pending animation starts
			// after the added entries are in place.
			MainActivity.sUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					setChartShown(true);
					// A show-on-profile request that arrived before its marker loaded is kept
					// sticky and served here, then removed so it runs only once.
					EventShowOnElevProfile ev = EventBus.getDefault().getStickyEvent(EventShowOnElevProfile.class);
					if (ev != null)
					{
						animateTo(ev);
						EventBus.getDefault().removeStickyEvent(EventShowOnElevProfile.class);
					}
				}
			});
		}
	}
	
	@Override
	public void bulkRemoveAll()
	{
		// Clears only the id index; chart entries are not touched here.
		mAddedMarkers.clear();
	}

	@Override
	public void updateTownMarkerTitle(long id, String title)
	{
		// Titles are changed on the stored marker object; the chart is not redrawn here.
		ElevProfileMarker marker = mAddedMarkers.get(id);
		marker.setTitle(title);  
	}
	@Override
	public void updateMarkerTitleSnippet(long id, String title,	String snippet)
	{
		ElevProfileMarker marker = mAddedMarkers.get(id);
		marker.setTitle(title);
		marker.setSnippet(snippet);
	}

	@Override
	public InternalMarker getMarker(long id)
	{
		return mAddedMarkers.get(id);
	}
	
	@Override
	public Set<Long> currentMarkers()
	{
		// The key set of a ConcurrentHashMap is a live view, so later additions and removals
		// appear in the returned set.
		return mAddedMarkers.keySet();
	}
	/*
	 * end MarkerLoaderClient methods
	 */
	
	///////////////////////////
	// EVENTBUS EVENT METHODS
	///////////////////////////
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventShowOnElevProfile ev)
	{
		// Removing the sticky copy stops bulkAddRemoveUpdateMarker from animating to the same
		// marker again.
		animateTo(ev);
		EventBus.getDefault().removeStickyEvent(ev);
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(EventScrollElevToMe ev)
	{
		// Removed first, so a sticky post is handled once even though this subscriber also
		// receives sticky events when it registers.
		EventBus.getDefault().removeStickyEvent(ev);
		// The warnings below are only messages; the zoom is still tried when the user's marker is
		// present.
		InitialSyncState initialSyncState = InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED));
		if (initialSyncState != InitialSyncState.COMPLETE)
		{
			EventBus.getDefault().post(new EventCrouton("Your location will be shown after initial sync completes.", Style.ALERT));
		}
		if(!SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN"))
		{
			EventBus.getDefault().post(new EventCrouton("Your location is unknown. Turn on GPS?", Style.ALERT));
		}
		
		// The user's own marker id is stored under the "id" preference and looked up among the
		// added markers.
		long key = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
		ElevProfileMarker epm = mAddedMarkers.get(key);
		if(epm != null)
		{
			// Zooms to an x range of 30 and a y range of 7000 in chart units, centred on the
			// user's mileage and elevation, over 2000 ms.
			mChart.zoomOnRangeAndCenterOnValuesAnimated(30, 7000, 0.00001f * epm.getMainMileagee5(), 0.01f * epm.getEleme2() * Constants.FEET_IN_METER, YAxis.AxisDependency.LEFT, 2000);
		}
	}
		

	/**
	 * Presents two marker views as one: both get the same entry's content, while size and offsets
	 * always come from the regular view.
	 */
	private static class LevelMarkerView implements LevelMarkerViewIf
	{
		private MarkerView mMarkerViewRegular;
		private MarkerView mMarkerViewShifted;
		
		LevelMarkerView(MarkerView markerViewRegular, MarkerView markerViewShifted)
		{
			mMarkerViewRegular = markerViewRegular;
			mMarkerViewShifted = markerViewShifted;
		}
		
		@Override
		public void inflateContent(Entry e)
		{
			mMarkerViewRegular.inflateContent(e);
			mMarkerViewShifted.inflateContent(e);
		}
		@Override
		public com.github.mikephil.charting.components.MarkerView getMarkerViewRegular()
		{
			return mMarkerViewRegular;
		}
		@Override
		public com.github.mikephil.charting.components.MarkerView getMarkerViewShifted()
		{
			return mMarkerViewShifted;
		}
		@Override
		public int getMeasuredWidth()
		{
			return mMarkerViewRegular.getMeasuredWidth();
		}
		@Override
		public int getMeasuredHeight()
		{
			return mMarkerViewRegular.getMeasuredHeight();
		}
		@Override
		public int getXOffset(float xpos)
		{
			return mMarkerViewRegular.getXOffset(xpos);
		}
		@Override
		public int getYOffset(float ypos)
		{
			return mMarkerViewRegular.getYOffset(ypos);
		}
	}
	
	/**
	 * Info window for towns: a row of small icons, one per child drawable resource, filtered by
	 * the active attribute tags.
	 */
	private static class TownMarkerView extends MarkerView
	{
		private int markerDrawableHeightPx;
		private float markerDrawableAnchorV;
		/**
		 * Field initialisers run after the super constructor has inflated the layout, so the
		 * lookup finds the row.
		 */
		private LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		
		public TownMarkerView(Context context, int layoutResource)
		{
			super(context, layoutResource);
		}
		
		@Override
		public void inflateContent(Entry e)
		{
			ElevProfileMarker epm = (ElevProfileMarker) e.getData();
			if (epm != null)
			{
				markerDrawableHeightPx = epm.getIconHeightPx();
				markerDrawableAnchorV = epm.getAnchorV();
				
				// The row is emptied first so icons from a previously shown town do not pile up.
				ll.removeAllViews();
				List<Integer> childDrawableResourceSet = epm.getChildDrawableResourceSet();
				if (childDrawableResourceSet != null && childDrawableResourceSet.size() > 0)
				{
					int size = childDrawableResourceSet.size();
					
					for (int i = 0; i < size; ++i)
					{
						int res = childDrawableResourceSet.get(i);
						View v;
						
						/*
						*  Show only activated tags
						* */
						final Collection<Integer> tagMap = SP.getDef().getCustomAttributeFilters().getActiveSet();
						// With no active tag filters every child icon is kept; otherwise an icon
						// is kept only if some attribute's plain small icon matches it with the
						// positive hash active, or its struck icon matches with the negative hash
						// active.
						boolean keep = true;
						if (!tagMap.isEmpty())
						{
							keep = false;
							for(Pair<Attribute, Boolean> attr : Attributes.getInstance().getAttributeList())
							{
								if (res == attr.first.getIconResourceSmall() && tagMap.contains(attr.first.getHashCodePositive()))
								{
									keep = true;
								}
								else if (res == attr.first.getIconResourceSmallStrike() && tagMap.contains(attr.first.getHashCodeNegative()))
								{
									keep = true;
								}
							}
						}
						if(keep)
						{
							v = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.town_info_window_item, null);
							ImageView iv = (ImageView) v.findViewById(R.id.iv);
							// Right padding of 4 dp goes on every icon but the last position in
							// the full list; 4 dp at density 3 is 12 px.
							if (i < size - 1)
								iv.setPadding(0, 0, (int) (4 * MainActivity.sDensity), 0);
							// DRAWABLE
							iv.setImageResource(res);
							ll.addView(iv);
						
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inJustDecodeBounds = true;
							BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), res, opt);
						}
					}
				}
				setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				
				// Measuring with UNSPECIFIED lets the view take its natural size, and laying out
				// at (0, 0) makes getWidth and getHeight valid for the offset methods below.
				measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			}
		}
	
		@Override
		public int getXOffset(float xpos)
		{
			// Centres the window horizontally over the entry.
			return -(getWidth() / 2);
		}
	
		@Override
		public int getYOffset(float ypos)
		{
			// Lifts the window above the marker icon; height 80, anchorV 0.5 and icon height 48
			// give an offset of -80 - 24 = -104.
			return -getHeight() - (int) (markerDrawableAnchorV * markerDrawableHeightPx);
		}
	
		@Override
		public boolean onClick(Entry entry)
		{
			return true;
		}
	}
	
	/**
	 * Info window for points and users: a bold one-line title and a snippet of up to five lines,
	 * and a click opens their detail.
	 */
	private static class PointMarkerView extends com.github.mikephil.charting.components.MarkerView
	{
		private int markerDrawableHeightPx;
		private float markerDrawableAnchorV;
		private TextView tv1 = (TextView) findViewById(R.id.text1);
		private TextView tv2 = (TextView) findViewById(R.id.text2);
		
		public PointMarkerView(Context context, int layoutResource)
		{
			super(context, layoutResource);
			tv1.setTypeface(Typeface.DEFAULT_BOLD);
			tv1.setMaxLines(1);
			tv2.setMaxLines(5);
			tv1.setEllipsize(TextUtils.TruncateAt.END);
			tv2.setEllipsize(TextUtils.TruncateAt.END);
			// Both lines are capped at 80 percent of the screen width in pixels; 400 dp at density
			// 2.5 gives 800 px.
			tv1.setMaxWidth((int) (MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity * .8f));
			tv2.setMaxWidth((int) (MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity * .8f));
		}
		
		@Override
		public void inflateContent(Entry e)
		{
			ElevProfileMarker epm = (ElevProfileMarker) e.getData();
			if (epm != null)
			{
				markerDrawableHeightPx = epm.getIconHeightPx();
				markerDrawableAnchorV = epm.getAnchorV();
				tv1.setText(epm.getTitle());
				tv2.setText(epm.getSnippet());
				
				// An e2 elevation of exactly 0 is treated as unknown and noted under the snippet.
				if(epm.getEleme2() == 0)
				{
					tv2.setText(epm.getSnippet() +  "\nElevation unknown");
				}
				
				// The snippet is hidden when it equals the title ignoring case, so the same text
				// is not shown twice.
				if(epm.getTitle().equalsIgnoreCase(epm.getSnippet()))
				{
					tv2.setVisibility(GONE);
				}
				else
				{
					tv2.setVisibility(VISIBLE);
				}
				
				measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			}
		}
	
		@Override
		public int getXOffset(float xpos)
		{
			return -(getWidth() / 2);
		}
	
		@Override
		public int getYOffset(float ypos)
		{
			return -getHeight() - (int) (markerDrawableAnchorV * markerDrawableHeightPx);
		}
	
		@Override
		public boolean onClick(Entry entry)
		{
			// User markers open fragment 12 for that id and store it as the active user; any other
			// marker reloads the point detail.
			ElevProfileMarker epm = (ElevProfileMarker) entry.getData();
			if(epm.getDatatype() == Datatype.USER)
			{
				EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 12, Optional.of(epm.getId()), Optional.absent(), null, Optional.absent()));
				SP.getDef().edit().putLong("DETAIL_USER_ACTIVE_ID", epm.getId()).apply();
			}
			else
			{
				// Latitude and longitude are passed as integer millionths of a degree; 47.123456
				// becomes 47123456.
				EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT, EventDetailReload.Type.REGULAR, epm.getTitle(), epm.getSnippet(), Optional.of((int) (1E6 * epm.getPosition().latitude)), Optional.of((int) (1E6 * epm.getPosition().longitude)), "", null, null, epm.getAttributeSet(), epm.getId(), Optional.absent(), Optional.of(true), true, true));
			}
			return false;
		}
	}
}
