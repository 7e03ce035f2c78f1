package com.taldatra.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.com.zenretia.custombottomsheetbehavior.lib.utils.DimensionUtils;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.properties.XMPProperty;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.panorama.Panorama;
import com.google.android.gms.panorama.PanoramaApi;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.hampclientwrappers.ResourceWrapper;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventInvalidateOptionsMenu;
import com.taldatra.app.util.Events.EventPdfNextPage;
import com.taldatra.app.util.Events.EventPdfPreviousPage;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.ExifUtil;
import com.taldatra.app.util.XmpUtil;
import com.taldatra.app.widgets.TouchStealingFrameLayout;
import com.taldatra.app.widgets.treecards.junctions.PdfBitmapRenderer;
import com.taldatra.hamp.type.IdVersion;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.exception.FileNotFoundException;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.photoview.PhotoView;

/**
 * Pager adapter over a cursor of resources with columns _id, data_version, mime and rotation. Each
 * page shows a PDF or a photo; with mAttachPhotoView set, pages are full zoomable views, otherwise
 * they are clickable previews.
 */
public class PhotoPagerCursorAdapter extends PagerAdapter {

	private static final int PDF_RENDERER_API_LEVEL = 21; // Build.VERSION_CODES.LOLLIPOP

	/**
	 * Every cursor read moves this shared cursor, so reads for different positions must not
	 * interleave across threads.
	 */
	private Cursor mCursor = null;
	private ViewPager mViewPager = null;
	private boolean mAttachPhotoView = false;
	private MyBottomSheetPageBase mBottomSheetPageBase = null;

	private int count = 0;

	// Page count and current page per pager position, used by the Lollipop+ PDF renderer.
	private SparseIntArray mPdfPageCount = new SparseIntArray();
	/**
	 * Missing keys read as 0, so an unseen position starts at page 0 and reports a page count of
	 * 0.
	 */
	private SparseIntArray mPdfCurPage = new SparseIntArray();


	public PhotoPagerCursorAdapter(final ViewPager viewPager,
								   final Cursor c, boolean attachPhotoView, MyBottomSheetPageBase myBottomSheetFragmentBase) {
		mCursor = c;
		mViewPager = viewPager;
		mAttachPhotoView = attachPhotoView;
		mBottomSheetPageBase = myBottomSheetFragmentBase;

		// Registration can throw, for example when the class has no subscriber methods or is
		// registered twice. The exception is logged so that construction still succeeds.
		try {
			EventBus.getDefault().register(this);
		} catch (EventBusException e) {
			e.printStackTrace();
		}
		// The bus holds the adapter only while its pager is on screen, so a closed screen's
		// adapter, pager and activity are let go and get no more events.
		viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (!EventBus.getDefault().isRegistered(PhotoPagerCursorAdapter.this)) {
					EventBus.getDefault().register(PhotoPagerCursorAdapter.this);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				EventBus.getDefault().unregister(PhotoPagerCursorAdapter.this);
			}
		});
	}

	/**
	 * The caller still owns the previous cursor; it is not closed here.
	 */
	public void setCursor(final Cursor cursor) {
		mCursor = cursor;
		notifyDataSetChanged();
	}

	public void closeCursor() {
		if (mCursor != null && !(mCursor.isClosed())) {
			mCursor.close();
		}
	}

	/**
	 * Returns the current position of a page view by its resource id tag,
	 * or POSITION_NONE so that the page gets recreated.
	 */
	@Override
    public int getItemPosition(Object object) {
		// Pages tagged with a Long resource id keep their slot when found in the current cursor.
		// Untagged pages, including views tagged only under PHOTO_ID_VERSION_TAG, always return
		// POSITION_NONE and are rebuilt on every notifyDataSetChanged.
		if (object instanceof View) {
	        Object tag = ((View)object).getTag();
	        if (tag != null && tag instanceof Long) {
	        	long resource_id = (Long)tag;
	        	Optional<Integer> pos = getPagerPositionForResourceId(resource_id);
	        	if (pos.isPresent()) {
	        		return pos.get();
	        	}
	        }
        }
        return POSITION_NONE;
    }

	/*
	 * Get the resource id and version from a cursor pager position
	 */
	private IdVersion getDataIdVersionForPagerPosition(int pos) {
		// With no open cursor, id and version both stay 0.
		long resId = 0;
		long version = 0;
		
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.moveToPosition(pos);
			resId = mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
			version = mCursor.getLong(mCursor.getColumnIndexOrThrow("data_version"));
		}

		return new IdVersion().setId(resId).setVersion(version);
	}
	
	private Optional<Integer> getRotationForPagerPosition(int pos) {
		// getInt returns a primitive, so the null branch never runs; a SQL NULL reads as 0, not
		// absent.
		Optional<Integer> rotation = Optional.absent();
		
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.moveToPosition(pos);
			Integer ret = mCursor.getInt(mCursor.getColumnIndexOrThrow("rotation"));
			if (ret == null) {
				rotation = Optional.absent();
			} else {
				rotation = Optional.of(ret);
			}
		}
		
		return rotation;
	}

	/**
	 * @param pos pager position
	 * @return resource id at that pager position; -1 if error.
	 */
	public long getResourceIdForPagerPosition(int pos) {
		// -1 is returned only when the cursor is missing or closed.
		long resId = -1;

		// Get the resource for the current position.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.moveToPosition(pos);
			resId = mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
		}

		return resId;
	}

	/**
	 * Checks whether the current page holds a PDF with more than one page. Lollipop and later read
	 * the cached page count; older releases query the PDFView found through the page's id-version
	 * tag.
	 */
	public boolean isMultiPagePDF() {
		boolean ret = false;

		if (mViewPager != null) {
			int curPos = mViewPager.getCurrentItem();

			if (Build.VERSION.SDK_INT >= PDF_RENDERER_API_LEVEL) {
				ret = mPdfPageCount.get(curPos) > 1;
			} else {
				// Get the resource id of the current position.
				long resId = getResourceIdForPagerPosition(curPos);

				// Find the page's view.
				View v = findPageViewForResourceId(resId);

				if (v != null) {
					// Get the children view of the page.
					View p = v.findViewById(R.id.pdfView);

					if (p != null) {
						if (p instanceof PDFView) {
							ret = ((PDFView) p).getPageCount() > 1;
						}
					}
				}
			}
		}

		return ret;
	}

	@Nullable
	private View findPageViewForResourceId(long resId) {
		for (int i = 0; i < mViewPager.getChildCount(); i++) {
			View child = mViewPager.getChildAt(i);
			Object tag = child.getTag(R.id.PHOTO_ID_VERSION_TAG);
			if (tag instanceof IdVersion && ((IdVersion) tag).getId() == resId) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Linear scan that moves the cursor once per row, so the cost grows with the row count. The
	 * first match wins when ids repeat.
	 */
	public Optional<Integer> getPagerPositionForResourceId(long resourceId) {
		Optional<Integer> ret = Optional.absent();

		for (int pos = 0; pos < getCount(); pos++) {
			long thisPosResId = getResourceIdForPagerPosition(pos);
			if (thisPosResId == resourceId) {
				ret = Optional.of(pos);
				break;
			}
		}

		return ret;
	}

	@Nullable
	private String getMimeTypeForPosition(int pos) {
		String ret = null;

		// Get the mime type of the current position.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.moveToPosition(pos);
			ret = mCursor.getString(mCursor.getColumnIndexOrThrow("mime"));
		}

		return ret;
	}

    @Override
    public int getCount() {

        // Once the cursor is closed or null, a previously non-zero count drops to 0 and the pager
        // is notified once. Later calls return 0 without notifying again.
        int c = 0;
        
        if(mCursor != null && !mCursor.isClosed()) {
            this.count = c = mCursor.getCount();
        } else if(count != 0){
        	count = c;
            notifyDataSetChanged();
        	
        }

        return count;
    }

	@Override
	public View instantiateItem(final ViewGroup container, final int position) {
		View container_view = null;

		String mime = getMimeTypeForPosition(position);
		IdVersion idVersion = getDataIdVersionForPagerPosition(position);
		Log.e("e", "Photo pager instantiating item " + position + " mime=" + mime);

		// Four layouts depend on the PDF mime type, mAttachPhotoView and the API level. Non-PDF
		// mimes, including null, use the photo branches.
		if ("application/pdf".equals(mime)) {
			if (!mAttachPhotoView) {
				if (Build.VERSION.SDK_INT >= PDF_RENDERER_API_LEVEL) {
					ImageView imageView = new ImageView(container.getContext());
					container_view = imageView;
					imageView.setBackgroundResource(R.drawable.jefferson_photo_washed);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					PdfBitmapRenderer renderer = PdfBitmapRenderer.getInstance();
					// The thumbnail is rendered on a worker thread, and the ImageView keeps its
					// background until the render arrives.
					renderer.loadPdf(imageView, idVersion, PdfBitmapRenderer.LOAD_ON_THREAD.WORKER);
				} else {
					// Load the prebuilt pdfview which just contains a PDFView element.
					File file = ResourceWrapper.getFile(true, idVersion, mime);

					LayoutInflater inflater = (LayoutInflater) container.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					container_view = inflater.inflate(R.layout.pdfview, null, false);

					View pdfView = container_view.findViewById(R.id.pdfView);
					if (pdfView != null) {
						if (pdfView instanceof PDFView) {
							// Use PDFView library to load from file,
							//   disable swipe because this function is disabled for pager,
							//   static page number 0.
							PDFView pdfViewFinal = (PDFView) pdfView;
							try {
								pdfViewFinal.fromFile(file)
										.enableSwipe(false)
										.pages(0)
										.load();
							} catch (FileNotFoundException e) {
								// Silently fail.
							}
						}
					}

					// Let the frame layout steal touch events from its children.
					((TouchStealingFrameLayout) container_view).stealTouches(true);
				}
			} else {
				// Page through the full page view (billboard)
				File file = ResourceWrapper.getFile(true, idVersion, mime);

				if (Build.VERSION.SDK_INT >= PDF_RENDERER_API_LEVEL) {
					// Set up full page view to page through PDF.
					container_view = new PhotoView(container.getContext());

					try {
						PdfRenderer pdfRenderer = new PdfRenderer(
								ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
						mPdfPageCount.put(position, pdfRenderer.getPageCount());

						// Clamped to [0, pageCount-1], so a stored page stays valid if the file
						// now has fewer pages.
						int curPageNum = mPdfCurPage.get(position);
						if (curPageNum < 0) {
							curPageNum = 0;
						} else if (curPageNum >= pdfRenderer.getPageCount()) {
							curPageNum = pdfRenderer.getPageCount() - 1;
						}

						PdfRenderer.Page curPage = pdfRenderer.openPage(curPageNum);
						float destWidth, destHeight;

						// Find the limiting dimension relative to the viewport.
						float viewPortWidth = MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity;
						float viewPortHeight = MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity;

						float pdfRatio = (float) curPage.getHeight() / curPage.getWidth();
						// Pages taller than the screen's aspect fit to twice the anchor_point
						// height. Wider pages fit to twice the screen width. For example, a 1080
						// px screen and a 612x792 page give a width of 2160 and a height of
						// 2160*792/612 ≈ 2795.
						if (pdfRatio > viewPortHeight / viewPortWidth) {
							// Fit height
							destHeight = mViewPager.getContext().getResources()
									.getDimension(R.dimen.anchor_point);
							destHeight *= 2;  // On-screen zoom twice that of full page mode.
							destWidth = curPage.getWidth() * destHeight / curPage.getHeight();
						} else {
							// Fit width
							destWidth = MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity;
							destWidth *= 2;  // On-screen zoom twice that of full page mode.
							destHeight = curPage.getHeight() * destWidth / curPage.getWidth();
						}

						// If either side would be smaller than the page's native size, the native
						// size is used for both, which keeps the aspect ratio.
						if (destWidth < curPage.getWidth() || destHeight < curPage.getHeight()) {
							// Overwrite the previous rule if this is the case.
							// Don't zoom to be smaller than the original.
							destWidth = curPage.getWidth();
							destHeight = curPage.getHeight();
						}

						// Cap very large pages at 3000 on the longer side.
						if (destWidth >= 3000 || destHeight >= 3000) {
							if (pdfRatio > 1) {
								// Fit by height.
								destHeight = 3000;
								destWidth = destHeight / pdfRatio;
							} else {
								// Fit by width.
								destWidth = 3000;
								destHeight = destWidth * pdfRatio;
							}
						}

						// The page renderer accepts only ARGB_8888 bitmaps. The bitmap is filled
						// white first because render draws only page content onto it.
						Bitmap bitmap = Bitmap.createBitmap(
								(int)destWidth, (int)destHeight, Bitmap.Config.ARGB_8888);

						// Make transparent background white.
						bitmap.eraseColor(mViewPager.getContext().getResources()
								.getColor(R.color.White));

						// Render current page.
						curPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

						((PhotoView) container_view).setImageBitmap(bitmap);
						((PhotoView) container_view).setMaximumScale(10);


						// Clean up.
						curPage.close();
						// Only the success path reaches these closes. The renderer also owns the
						// file descriptor, and close releases it.
						pdfRenderer.close();

						// Ask to refresh the options menu, the page count may have changed.
						EventBus.getDefault().post(new EventInvalidateOptionsMenu());
					} catch (FileNotFoundException | IOException e) {
						e.printStackTrace();
					}
				} else {
					// Use pdf library to read
					LayoutInflater inflater = (LayoutInflater) container.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					container_view = inflater.inflate(R.layout.pdfview, null, false);

					View pdfView = container_view.findViewById(R.id.pdfView);
					if (pdfView != null) {
						if (pdfView instanceof PDFView) {
							try {
								((PDFView) pdfView)
										.fromFile(file)
										.enableSwipe(false)
										.showMinimap(false)
										.load();
							} catch (FileNotFoundException e) {
								// Silently fail.
							}

							((TouchStealingFrameLayout) container_view).stealTouches(false);
						}
					}
				}
			}

		} else {
			Optional<Integer> rotation = getRotationForPagerPosition(position);

			if (mAttachPhotoView) {
				// Set up the resource photo view that doesn't depend on JeffersonView.
				container_view = new PhotoView(container.getContext());

				String root = Mounts.getRoot();
				File resource_directory = new File(root, "/resources/");
				// Resource files are named <id>.<version>.hb under <root>/resources/; is360 and
				// the click handler build the same path.
				Uri uri = Uri.fromFile(new File(resource_directory, idVersion.getId()
						+ "." + idVersion.getVersion() + ".hb"));

				Picasso.with(container.getContext()).load(uri)
						.resize((int) (MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity),
								(int) (MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity))
						.onlyScaleDown()
						.centerInside()
						.rotate(rotation.isPresent() ? ExifUtil.getRotationDegrees(rotation.get()) : 0)
						.into((PhotoView) container_view);

				Log.e("e", "Set photo uri to " + uri);
			} else {
				// Set up the resource photo view that depends on JeffersonView.
				String root = Mounts.getRoot();
				File resource_directory = new File(root, "/resources/");
				File filename = new File(resource_directory, idVersion.getId()
						+ "." + idVersion.getVersion() + ".hb");

				Log.e("e", "Instantiating photo: " + filename);

				boolean is360 = is360(idVersion);

				// Container view
				container_view = new RelativeLayout(container.getContext());

				// Jefferson view
				ImageView iv = new ImageView(container.getContext());
				RelativeLayout.LayoutParams ivp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				iv.setLayoutParams(ivp);
				((RelativeLayout) container_view).addView(iv);

				// 360 icon
				if (is360) {
					ImageView icon360 = new ImageView(container.getContext());
					icon360.setImageResource(R.drawable.ic_360);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					// The bottom margin clears the pager indicator plus 2dp; the left margin is
					// 14dp.
					int tmp = (int) (2 * MainActivity.sDensity);
					params.bottomMargin = tmp +
							(int) MyApplication.getInstance().getResources().getDimension(R.dimen.detail_pager_indicator_height);
					params.leftMargin = (int) (14 * MainActivity.sDensity);
					icon360.setLayoutParams(params);
					((RelativeLayout) container_view).addView(icon360);
				}

				// Setup Jefferson view for first load
				iv.setBackgroundResource(R.drawable.jefferson_photo);
				iv.setImageDrawable(new ColorDrawable(container.getContext().getResources()
						.getColor(R.color.jefferson_overlay)));

				// Tagged with PHOTO_PAGER_ITEM so these loads can be paused or cancelled as a
				// group through Picasso.
				Picasso.with(container.getContext()).load(filename)
						.placeholder(R.color.jefferson_overlay)
						.resize((int) (MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity),
								DimensionUtils.getAnchorHeight(container.getContext()))
						.onlyScaleDown()
						.centerCrop()
						.rotate(rotation.isPresent() ? ExifUtil.getRotationDegrees(rotation.get()) : 0)
						.tag(R.id.PHOTO_PAGER_ITEM)
						.into(iv);

				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}

		if (!mAttachPhotoView) {
			// Set on click listener
			container_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id and version come from the view tag set below, not from the cursor at
					// click time, so a 360 check after a cursor swap still uses the file this page
					// showed.
					IdVersion idVersion = (IdVersion) v.getTag(R.id.PHOTO_ID_VERSION_TAG);
					boolean is360 = is360(idVersion);

					if (is360) {
						String root = Mounts.getRoot();
						File resource_directory = new File(root, "/resources/");
						File filename = new File(resource_directory, idVersion.getId()
								+ "." + idVersion.getVersion() + ".hb");
						Uri uri = Uri.fromFile(filename);
						GoogleApiClient client = MainActivity.mClient;
						// If the client is not connected, the click does nothing.
						if (client.isConnected()) {
							final Context context = container.getContext();
							Panorama.PanoramaApi.loadPanoramaInfo(client, uri)
									.setResultCallback(new ResultCallback<PanoramaApi.PanoramaResult>() {
										@Override
										public void onResult(@NonNull PanoramaApi.PanoramaResult result) {
											if (result.getStatus().isSuccess()) {
												Intent viewerIntent = result.getViewerIntent();
												if (viewerIntent != null) {
													context.startActivity(viewerIntent);
												}
											} else {
												EventBus.getDefault().post(new EventCrouton(
														"StreetView viewer not found", Style.ALERT));
												Log.e("e", "error: " + result);
											}
										}
									});
						}
					} else {
						if (mBottomSheetPageBase != null) {
							// The id here is read from the cursor at click time using the captured
							// position, so it can differ from the tagged id if the data has
							// changed.
							long res_id = getResourceIdForPagerPosition(position);
							EventBus.getDefault().post(new EventShowFragment(
									EventShowFragment.Type.REGULAR,
									13,
									Optional.of(res_id), Optional.absent(), null, Optional.of(0)));
						}
					}
				}
			});
		}

		// Set after the listener is created but before any click can happen, which the listener's
		// tag read depends on.
		container_view.setTag(R.id.PHOTO_ID_VERSION_TAG, getDataIdVersionForPagerPosition(position));

		container.addView(container_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		Log.e("e", "Photo pager done instantiating item " + position);

		return container_view;
	}

	/**
	 * Only views tagged with a Long resource id are found, so pages built by instantiateItem
	 * return the default 1.
	 */
	public float getCurrentItemScale() {
		float ret = 1f;  // Return default value if not PhotoView.

		int curPos = mViewPager.getCurrentItem();

		// Get the resource id of the current position.
		long resId = getResourceIdForPagerPosition(curPos);

		// Find the page's view.
		View pv = mViewPager.findViewWithTag(resId);

		if (pv != null) {
			if (pv instanceof PhotoView) {
				ret = ((PhotoView) pv).getScale();
			}
		}

		return ret;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}

	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventPdfPreviousPage ev) {
		int curPos = mViewPager.getCurrentItem();

		if (Build.VERSION.SDK_INT >= PDF_RENDERER_API_LEVEL) {
			// Previous and next pages only change the cached page number. notifyDataSetChanged
			// rebuilds the page because getItemPosition returns POSITION_NONE for it.
			int oldPage = mPdfCurPage.get(curPos);

			if (oldPage > 0) {
				// Update page num cache, and trigger a redraw.
				mPdfCurPage.put(curPos, oldPage - 1);
				notifyDataSetChanged();  // Force update.
			}
		} else {
			// Get the resource id of the current position.
			long resId = getResourceIdForPagerPosition(curPos);

			// Find the page's view.
			View v = findPageViewForResourceId(resId);
			if (v == null) {
				return;
			}

			// Get the children view of the page, get ready to control the PDFView.
			View p = v.findViewById(R.id.pdfView);

			if (p != null) {
				// Get current page number.
				if (p instanceof PDFView) {
					PDFView pdfView = (PDFView) p;
					// Converted to 1-based so that jumpTo receives the 1-based target page.
					int curPage = pdfView.getCurrentPage() + 1;

					// Note: jumpTo is where the page number is actually represented
					// as a natural number and thus +/-1 from getCurrentPage.
					pdfView.jumpTo(curPage - 1);
				}
			}
		}
	}

	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventPdfNextPage ev) {
		int curPos = mViewPager.getCurrentItem();

		if (Build.VERSION.SDK_INT >= PDF_RENDERER_API_LEVEL) {
			int pageCount = mPdfPageCount.get(curPos);
			int oldPage = mPdfCurPage.get(curPos);

			// With no cached count, pageCount is 0 and nothing happens.
			if (oldPage < pageCount - 1) {
				// Update page num cache, and trigger a redraw.
				mPdfCurPage.put(curPos, oldPage + 1);
				notifyDataSetChanged();  // Force update.
			}
		} else {
			// Get the resource id of the current position.
			long resId = getResourceIdForPagerPosition(curPos);

			// Find the page's view.
			View v = findPageViewForResourceId(resId);
			if (v == null) {
				return;
			}

			// Get the children view of the page, get ready to control the PDFView.
			View p = v.findViewById(R.id.pdfView);

			if (p != null) {
				// Get current page number.
				if (p instanceof PDFView) {
					PDFView pdfView = (PDFView) p;
					int curPage = pdfView.getCurrentPage() + 1;

					// Note: jumpTo is where the page number is actually represented
					// as a natural number and thus +/-1 from getCurrentPage.
					pdfView.jumpTo(curPage + 1);
				}
			}
		}
	}

	/**
	 * Reports a photo as 360 when the XMP panorama ProjectionType is "equirectangular". A parse
	 * failure is logged and treated as not 360.
	 */
	private boolean is360(final IdVersion idVersion) {
		boolean ret = false;
		String root = Mounts.getRoot();
		File resource_directory = new File(root, "/resources/");
		File filename = new File(resource_directory, idVersion.getId()
				+ "." + idVersion.getVersion() + ".hb");

		// Get metadata and XMP
		try {
			XMPMeta xmp = XmpUtil.extractOrCreateXMPMeta(filename.getAbsolutePath());
			XMPProperty prop = xmp.getProperty("http://ns.google.com/photos/1.0/panorama/", "ProjectionType");
			if (prop != null) {
				ret = "equirectangular".equals(prop.getValue());
			}
		} catch (XMPException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
}
