package com.taldatra.app.mileagecalc;

import android.database.SQLException;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.taldatra.app.loaders.AltitudeDiff;
import com.taldatra.app.mapping.lines.TrackClickResponse;
import com.taldatra.hamp.type.Mileage;

import java.util.List;

/**
 * Interface for MileageCalculator.
 */
public interface MileageCalculatorIf {

  /**
   * Calculates the mileage of the given world coordinates
   *
   * @param coordinate the coordinate of the hiker
   * @param timestamp time of the coordinate
   * @return the mileage
   */
  @NonNull
  public List<MileageCalculator.MileageCalculatorResult> computeMileage(@NonNull LatLng coordinate, long timestamp) throws ClassNotFoundException, SQLException;

  /**
   * Calculates the mileage of the given world coordinates
   *
   * @param coordinate the coordinate of the hiker
   * @return the mileage
   */
  @NonNull
  public List<MileageCalculator.MileageCalculatorResult> computeMileage(@NonNull LatLng coordinate,
          MileageCalculator.IncludeTracks includeTracks) throws ClassNotFoundException, SQLException;

  /**
   * Computes mileage for the point of a clicked track, using the same result type as the
   * coordinate overloads.
   */
  @NonNull
  public List<MileageCalculator.MileageCalculatorResult> computeMileage(@NonNull TrackClickResponse response) throws ClassNotFoundException, SQLException;

  /**
   * Calculates the mileage of the given world coordinates
   *
   * @param c the location of the hiker
   * @return the mileage
   */
  @NonNull
  public List<MileageCalculator.MileageCalculatorResult> computeMileage(@NonNull Location c, MileageCalculator.IncludeTracks includeTracks)
          throws ClassNotFoundException, SQLException;

  /**
   * Calculates the mileage of the given world coordinates
   *
   * @param l the coordinate of the hiker
   * @return the mileage
   */
  @NonNull
  public List<MileageCalculator.MileageCalculatorResult> computeMileage(@NonNull LatLngE6 l, MileageCalculator.IncludeTracks includeTracks)
          throws ClassNotFoundException, SQLException;

  /**
   * Computes the altitude difference for the given mileage
   */
  @Nullable
  AltitudeDiff computeAltitudeDiff(@NonNull Mileage m, int mileageE5) throws ClassNotFoundException;

}
