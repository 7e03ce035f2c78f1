/*
 * Static helpers with no shared state: most read or write the default preferences through SP, and
 * report problems to the user by posting EventCrouton messages on the EventBus rather than by
 * returning errors. applyBatchAndNotify is the write path to the master provider; the rest are
 * independent UI, text, tile, file and version helpers.
 */
package com.taldatra.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidmapsextensions.impl.MutablePair;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventRefreshMapTracks;
import com.taldatra.hamp.type.VoteType;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Static helpers shared across the app: applying provider batches, sign-in and sync state checks,
 * the about and changelog dialogs, file and hash helpers.
 */
public final class Utils {

    private Utils() {}

    /**
     * Applies the batch to the master provider on the calling thread. Unless
     * THIS_THREAD_NO_NOTIFY is given, every URI the batch touched is then notified, together with
     * the URIs MasterProvider lists as depending on it, so loaders on those tables reload.
     *
     * @return true when the provider returned one result per operation (so an empty batch is true)
     */
    public static boolean applyBatchAndNotify(ArrayList<ContentProviderOperation> operations, ApplyBatchParams... params)
            throws RemoteException, OperationApplicationException {
        // A failing operation makes applyBatch throw, leaving this method before any URI is
        // notified.
        ContentProviderResult[] results = MyApplication.getInstance().getContentResolver()
                .applyBatch(Constants.AUTHORITY_MASTER, operations);

        if (!Arrays.asList(params).contains(ApplyBatchParams.THIS_THREAD_NO_NOTIFY)) {
            // A set, so a URI touched by many operations, or listed as a dependent of several, is
            // notified once; e.g. fifty inserts into one table give one notification for that
            // table.
            Set<Uri> urisToNotify = new HashSet<>();
            for (ContentProviderOperation op : operations) {
                urisToNotify.add(op.getUri());
                urisToNotify.addAll(MasterProvider.urisToNotify(op.getUri()));
                Uri withoutId = MasterProvider.urisWithoutIdToNotify(op.getUri());
                if (withoutId != null) {
                    urisToNotify.add(withoutId);
                }
            }
            MasterProvider.notifyAll(urisToNotify);
            // The map and the elevation profile draw tracks from loads of their own: a written
            // track reloads them, as DeleteObjectTask does after deleting one.
            if (urisToNotify.contains(MasterContract.Tracks.CONTENT_URI)) {
                EventBus.getDefault().post(new EventRefreshMapTracks());
            }
        }
        // A null result array counts as failure rather than throwing.
        return results != null && results.length == operations.size();
    }

    /** A signed-in user has an id stored under "id"; -1 means signed out. */
    public static boolean isUserLoggedIn() {
        return SP.getDef().getLong("id", Constants.DEFAULT_ME_ID) != Constants.DEFAULT_ME_ID;
    }

    /**
     * Edits need the trail data of a complete initial sync. Until then this tells the user to wait
     * and returns true, so the caller drops the edit.
     */
    public static boolean initialSyncNotCompleteWhileAttemptingEdit() {
        int state = SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED);
        if (state != InitialSyncState.COMPLETE.convert()) {
            EventBus.getDefault().post(new EventCrouton("Please wait for initial sync to complete.", Style.ALERT));
            return true;
        }
        return false;
    }

    /**
     * Equal when both hold the same elements the same number of times, in any order. A null
     * collection counts as empty.
     */
    public static <T> boolean compareListsRegardlessOfOrder(Collection<T> a, Collection<T> b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        // Equal sizes are required up front; with them, draining b without a miss means every
        // count reached zero.
        if (b == null || a.size() != b.size()) {
            return false;
        }
        // Counts a's elements as a multiset, then takes each of b's away: a = [x, x, y], b = [x,
        // y, y] counts {x:2, y:1}, b's x leaves {x:1, y:1}, its first y leaves {x:1}, and its
        // second y finds no count, so false. Matching uses equals and hashCode; null elements
        // count like any other key.
        Map<T, Integer> counts = new HashMap<>();
        for (T t : a) {
            Integer n = counts.get(t);
            counts.put(t, n == null ? 1 : n + 1);
        }
        for (T t : b) {
            Integer n = counts.get(t);
            if (n == null) {
                return false;
            }
            if (n == 1) {
                counts.remove(t);
            } else {
                counts.put(t, n - 1);
            }
        }
        return counts.isEmpty();
    }

    /** Shows the menu items' icons, which a PopupMenu hides by default. */
    public static void setPopupIconsEnabled(PopupMenu popupMenu) {
        // From API 29 PopupMenu has a public setter, so no reflection is needed.
        if (Build.VERSION.SDK_INT >= 29) {
            popupMenu.setForceShowIcon(true);
            return;
        }
        // Before API 29 the flag is only reachable on the menu helper behind the popup.
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object helper = field.get(popupMenu);
            helper.getClass().getMethod("setForceShowIcon", boolean.class).invoke(helper, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A read-only text view shows its text (links stay clickable) but takes no focus, cursor or
     * input; setting it back editable restores all three.
     */
    public static void setReadOnly(TextView view, boolean readOnly) {
        view.setFocusable(!readOnly);
        view.setFocusableInTouchMode(!readOnly);
        view.setCursorVisible(!readOnly);
        view.setLongClickable(!readOnly);
        if (readOnly) {
            view.clearFocus();
        }
    }

    public static byte[] computeMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }

    public static boolean isImageMime(String mime) {
        return mime != null && mime.startsWith("image/");
    }

    /** Doubles single quotes for an SQL string literal; null stays null. */
    public static String escapeForSql(String s) {
        // e.g. O'Brien becomes O''Brien, which SQL reads back as O'Brien inside single quotes.
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Slippy-map tile of a position at a zoom: first is the column x (growing east), second the
     * row y (growing south). Positions are in millionths of a degree.
     */
    public static void getTileNumber(int late6, int lone6, int zoom, MutablePair<Integer, Integer> xy) {
        // Worked example: (0, 0) at zoom 1 has n = 2, x = floor(180 / 360 * 2) = 1, and y =
        // floor((1 - ln(0 + 1) / pi) / 2 * 2) = 1, the south-east of the four tiles.
        double lat = late6 / 1e6;
        double lon = lone6 / 1e6;
        // Tiles per side; zoom must be 0 to 30, as 1 << 31 overflows to a negative int.
        int n = 1 << zoom;
        int x = (int) Math.floor((lon + 180) / 360 * n);
        double latRad = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        // Clamping keeps edge inputs on the grid: lon 180 gives x = n, and latitudes near the
        // poles give y far outside, both pulled back to the nearest edge tile.
        xy.first = Math.max(0, Math.min(n - 1, x));
        xy.second = Math.max(0, Math.min(n - 1, y));
    }

    public static void copyDirectory(File from, File to) throws IOException {
        // Delegates to commons-io, which creates the destination as needed and throws IOException
        // when the source is not an existing directory.
        FileUtils.copyDirectory(from, to);
    }

    /** Deletes a file or a whole directory tree; a missing path is no error. */
    public static void deleteFileOrDirectory(File file) {
        FileUtils.deleteQuietly(file);
    }

    /** The vote a flag menu item stands for, as SaveFlagTask maps them; null for other items. */
    public static VoteType menuItemIdToVoteType(int itemId) {
        // Returns null for any unlisted id, so callers must check before using the vote.
        if (itemId == R.id.action_accurate) {
            return VoteType.VOTE_ACCURATE;
        } else if (itemId == R.id.action_inaccurate) {
            return VoteType.VOTE_INACCURATE;
        } else if (itemId == R.id.action_helpful) {
            return VoteType.VOTE_HELPFUL;
        } else if (itemId == R.id.action_redundant) {
            return VoteType.VOTE_REDUNDANT;
        } else if (itemId == R.id.action_spam) {
            return VoteType.VOTE_SPAM;
        }
        return null;
    }

    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always installed
            throw new IllegalStateException(e);
        }
    }

    public static void showAbout(Activity activity) {
        // CLOSE has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage("Version " + getVersionName(activity))
                .setPositiveButton("CLOSE", null)
                .show();
    }

    /** Shows the changelog once per new version. */
    public static void showChangelog(Activity activity) {
        showChangelog(activity, false);
    }

    /**
     * Shows the changelog when the installed version differs from the one it was last shown for,
     * or always when forced, and records the version as shown.
     */
    public static void showChangelog(Activity activity, boolean force) {
        String version = getVersionName(activity);
        // On first run nothing is stored, version.equals(null) is false, and the changelog shows;
        // after that, only a new versionName shows it again.
        if (!force && version.equals(SP.getDef().getString("CHANGELOG_SHOWN_VERSION", null))) {
            return;
        }
        // Recorded before showing, so the version counts as seen even if the user never reads the
        // dialog.
        SP.getDef().edit().putString("CHANGELOG_SHOWN_VERSION", version).apply();
        new AlertDialog.Builder(activity)
                .setTitle("What's new in version " + version)
                .setMessage(R.string.changelog)
                .setPositiveButton("CLOSE", null)
                .show();
    }

    /** Opens the user's mail app on a feedback message about this app version. */
    public static void launchEmailToIntent(Activity activity) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps and leaves the
        // recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " feedback (version "
                + getVersionName(activity) + ")");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            EventBus.getDefault().post(new EventCrouton("No email app found.", Style.ALERT));
        }
    }
}
