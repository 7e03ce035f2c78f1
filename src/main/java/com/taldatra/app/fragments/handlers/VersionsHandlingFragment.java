/*
 * Contract a fragment fulfils so VersionsHandler can reach the fragment, its data API, versions
 * cursor and active-version preference key, plus hooks for editing, its table name and deleting a
 * version.
 */
package com.taldatra.app.fragments.handlers;

import android.app.Fragment;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.taldatra.app.adapters.detailviews.MyAPIIf;

public interface VersionsHandlingFragment {

	Fragment getFragment();

	MyAPIIf getApi();

	String getSPActiveVersion();

	VersionsHandler getVersionsHandler();

	Cursor getVersionsCursor();

	EditHandler getEditHandler();

	String getCanonicalTableName();

	boolean performDeleteVersion(long versionId, long parentId) throws RemoteException, OperationApplicationException;

}
