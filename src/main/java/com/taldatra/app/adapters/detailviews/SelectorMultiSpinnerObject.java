/*
 * Pairs a selector's display name with its numeric id as a MultiSpinnerObject, exposing the id as
 * the encoding string; both values are fixed at construction.
 */
package com.taldatra.app.adapters.detailviews;

import com.taldatra.app.widgets.MultiSpinnerObject;

public final class SelectorMultiSpinnerObject implements MultiSpinnerObject
{
  // */*************************************************************************/*
  // */* Private member variables */*
  // */*************************************************************************/*

  private final String mName;
  private final long   mSelectorId;

  // */*************************************************************************/*
  // */* Constructors */*
  // */*************************************************************************/*

  public SelectorMultiSpinnerObject(final String name, final long selectorId)
  {
    mName = name;
    mSelectorId = selectorId;
  }

  // */*************************************************************************/*
  // */* Getters / Setters */*
  // */*************************************************************************/*

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public String getEncoding()
  {
    // The encoding is the id in decimal, e.g. id 42 gives "42".
    return String.valueOf(mSelectorId);
  }
}
