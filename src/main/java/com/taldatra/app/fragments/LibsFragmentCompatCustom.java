package com.taldatra.app.fragments;

import com.mikepenz.aboutlibraries.LibsFragmentCompat;

/**
 * The licence list logic of AboutLibraries, hosted inside LicensesFragment: LicensesFragment
 * forwards its view lifecycle (create, created, destroy) here, with the LibsBuilder in the
 * arguments under "data", so that the list lives in the app's own screen and back stack rather
 * than in the library's activity or platform fragment.
 */
public class LibsFragmentCompatCustom extends LibsFragmentCompat {
}
