/*
 * Screen that shows the storage root saved under STORAGE_ROOT_REMOVED next to a description of the
 * default mount. Two buttons, wired from the layout XML, either close the screen or make the
 * default mount the new storage root. Choosing the new root also resets the master database and
 * starts a sync before it opens MainActivity.
 */
package com.taldatra.app.intro;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.filesystem.MountPoint;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.FromXML;
import com.taldatra.app.util.SP;

public class RootMountNotAccessibleActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rootmountgone);

        // An empty string is shown when no removed root was saved.
        final CharSequence destroyed = SP.getDef().getString("STORAGE_ROOT_REMOVED", "");
        final CharSequence rebuilt = Mounts.getDefaultMount(MyApplication.getInstance().getApplicationContext()).getPrettyString();
        final TextView tv2 = (TextView) findViewById(R.id.tv2);
        tv2.setText(destroyed);
        final TextView tv4 = (TextView) findViewById(R.id.tv4);
        tv4.setText(rebuilt);
    }

    @FromXML
    public void exit(View v) {
        finish();
    }

    @FromXML
    public void redownload(View v) {
        MountPoint mount = Mounts.getDefaultMount(MyApplication.getInstance());
        // The old marker is removed and the new root stored in one edit; commit writes it before
        // the database reset and sync below start.
        SP.getDef().edit().
                remove("STORAGE_ROOT_REMOVED").
                putString("STORAGE_ROOT", mount.path).
                commit();

        final ContentProviderClient client = getContentResolver().
                acquireContentProviderClient(Constants.AUTHORITY_MASTER);
        // getLocalContentProvider returns the provider object only when it runs in this process,
        // which this cast depends on.
        MasterProvider provider = (MasterProvider) client.getLocalContentProvider();
        provider.resetDatabase();

        // The database is reset first, so the sync refills it for the new root.
        SyncUtils.TriggerRefresh();

        final Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }
}
