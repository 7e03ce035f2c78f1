/*
 * Converts Fahrenheit to Celsius and turns weather icon code strings into drawable resource ids.
 * Two parallel lookups share one code-to-condition mapping but return different drawable sets: one
 * for list items and one for the featured view. Each code has a "d" and an "n" form that map to
 * the same drawable. Anything not matched, including "01d", yields the clear-sky default.
 */
package com.taldatra.app.weather;

import android.support.annotation.DrawableRes;

import com.taldatra.app.R;

public final class WeatherUtil {
    /**
     * Subtracts 32 before scaling by 5/9, in double arithmetic: 212 gives (180 * 5) / 9 = 100, and
     * 32 gives 0.
     */
    public static double convertFahrenheitToCelsius(double degreesInFahrenheit) {
        return ((degreesInFahrenheit - 32) * 5) / 9;
    }
    @DrawableRes
    public static int getItemWeatherIcon(String OWMIconCode) {
        // Preset to the clear icon so that unknown codes fall through the empty default branch and
        // still return a valid id.
        int iconId = R.drawable.ic_weather_clear;
        // A null code throws NullPointerException here, because a switch on a String calls methods
        // on it; callers must pass a non-null code.
        switch (OWMIconCode) {
            case "01n":
                iconId = R.drawable.ic_weather_clear;
                break;
            case "02d":
            case "02n":
                iconId = R.drawable.ic_weather_light_clouds;
                break;
            case "03d":
            case "03n":
                iconId = R.drawable.ic_weather_cloudy;
                break;
            // Broken-cloud codes reuse the light-clouds icon rather than the cloudy one used for
            // "03".
            case "04d":
            case "04n":
                iconId = R.drawable.ic_weather_light_clouds;
                break;
            case "09d":
            case "09n":
                iconId = R.drawable.ic_weather_rain;
                break;
            case "10d":
            case "10n":
                iconId = R.drawable.ic_weather_light_rain;
                break;
            case "11d":
            case "11n":
                iconId = R.drawable.ic_weather_storm;
                break;
            case "13d":
            case "13n":
                iconId = R.drawable.ic_weather_snow;
                break;
            case "50d":
            case "50n":
                iconId = R.drawable.ic_weather_fog;
                break;
            default:
                break;
        }
        return iconId;
    }
    @DrawableRes
    public static int getFeaturedWeatherIcon(String OWMIconCode) {
        // Uses the same case layout as getItemWeatherIcon, so a code added to one switch needs
        // adding to the other to keep both views consistent.
        int iconId = R.drawable.weather_clear;
        switch (OWMIconCode) {
            case "01n":
                iconId = R.drawable.weather_clear;
                break;
            case "02d":
            case "02n":
                iconId = R.drawable.weather_light_clouds;
                break;
            case "03d":
            case "03n":
                iconId = R.drawable.weather_clouds;
                break;
            case "04d":
            case "04n":
                iconId = R.drawable.weather_light_clouds;
                break;
            case "09d":
            case "09n":
                iconId = R.drawable.weather_rain;
                break;
            case "10d":
            case "10n":
                iconId = R.drawable.weather_light_rain;
                break;
            case "11d":
            case "11n":
                iconId = R.drawable.weather_storm;
                break;
            case "13d":
            case "13n":
                iconId = R.drawable.weather_snow;
                break;
            case "50d":
            case "50n":
                iconId = R.drawable.weather_fog;
                break;
            default:
                break;
        }
        return iconId;
    }
}
