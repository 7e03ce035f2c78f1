/*
 * Feeds a bottom-sheet pager from an ordered list of DetailObjectOrderItem entries, where each
 * entry's position, id and detail type drive lookups in both directions. The list is the only
 * state: getCount, the id and type lookups and the choice of page class in createNewPage all read
 * it, and setOrderList replaces it and tells the pager to refresh.
 */
package com.taldatra.app.adapters.detailviews;

import android.view.LayoutInflater;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPagerAdapterWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;

import com.taldatra.app.loaders.DetailObjectOrderItem;
import com.taldatra.app.util.Enums.DetailTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class MyBottomSheetViewPagerAdapter
    extends BottomSheetPagerAdapterWithLoading
{

  // */*************************************************************************/*
  // */* Private member variables */*
  // */*************************************************************************/*

  private List<DetailObjectOrderItem> mOrderedIds = new ArrayList<>();

  // */*************************************************************************/*
  // */* Constructors */*
  // */*************************************************************************/*

  public MyBottomSheetViewPagerAdapter(final BottomSheetViewPagerWithLoading viewPager,
                                       final List<DetailObjectOrderItem> idList)
  {
    super(viewPager);
    // Keeps the caller's own list object, so changes the caller later makes to it show up here
    // directly.
    this.mOrderedIds = idList;
  }

  // */*************************************************************************/*
  // */* Getters / Setters */*
  // */*************************************************************************/*

  public void setOrderList(final List<DetailObjectOrderItem> idList)
  {
    // Copies the input, so the caller can change its list afterwards without affecting the pager;
    // the notify call makes the pager rebuild against the new order.
    mOrderedIds = new ArrayList<>(idList);
    notifyDataSetChanged();
  }

  public List<DetailObjectOrderItem> getOrderList()
  {
    return mOrderedIds;
  }

  @Override
  public int getCount()
  {
    return mOrderedIds.size();
  }

  public DetailObjectOrderItem getObjectOrderItemAtPosition(final int position)
  {
    // Throws IndexOutOfBoundsException for a position outside the list, unlike getIdAtPosition.
    return mOrderedIds.get(position);
  }

  @Override
  public boolean isViewFromObject(final View view, final Object object)
  {
    return view == object;
  }

  @Override
  public BottomSheetPage createNewPage(final LayoutInflater inflater,
                                       final int pageHash,
                                       final DetailTypeEnum pageType)
  {
    BottomSheetPage newPage;
    // The page class is chosen by detail type; any type other than POINT, TOWN or TRACK throws.
    if (pageType == DetailTypeEnum.POINT)
    {
      newPage = new PointDetailPage(inflater, viewPager(), pageHash);
    } else if (pageType == DetailTypeEnum.TOWN)
    {
      newPage = new TownDetailPage(inflater, viewPager(), pageHash);
    } else if (pageType == DetailTypeEnum.TRACK)
    {
      newPage = new TrackDetailPage(inflater, viewPager(), pageHash);
    } else
    {
      throw new IllegalStateException("");
    }
    return newPage;
  }

  @Override
  public long getIdAtPosition(final int position)
  {
    // Out-of-range positions return Long.MAX_VALUE instead of throwing, e.g. position 3 on a
    // 3-item list or any position on an empty list.
    if (position >= mOrderedIds.size() || position < 0)
    {
      return Long.MAX_VALUE;
    }
    final DetailObjectOrderItem item = mOrderedIds.get(position);
    return item.getId();
  }

  @Override
  public int getPositionForId(long id, DetailTypeEnum type)
  {
    int i = 0;
    // Linear scan that returns the first index matching both id and type, so one id under two
    // types maps to separate pages; -1 when nothing matches.
    for (int size = mOrderedIds.size(); i < size; i++)
    {
      DetailObjectOrderItem item = mOrderedIds.get(i);
      if ((item.getId() == id) && item.getDetailType().equals(type)) return i;
    }
    return -1;
  }

  @Override
  public DetailTypeEnum getPageTypeForPosition(final int position)
  {
    // Unlike getIdAtPosition, an out-of-range position throws here.
    final DetailObjectOrderItem item = mOrderedIds.get(position);
    return item.getDetailType();
  }

}
