/*
 * Checks what MyApplication's startup leaves behind: the storage root in preferences, the provider
 * authority, and an EventBus with one subscriber index. It also covers how a storage root that can
 * no longer be written is set aside and later restored. Restarts create a new MyApplication on the
 * same base context, so preferences and files carry over between them.
 */
package com.taldatra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.Utils.MyEventBusIndex;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.junit.Test;

/** What MyApplication sets up before any screen starts. */
public class MyApplicationTest extends AppTest {

	@Test
	public void firstStartRecordsTheStorageRootInstallsTheEventIndexAndSetsTheAuthority() throws Exception {
		MyApplication app = MyApplication.getInstance();
		// The first start stores the default mount's path as STORAGE_ROOT.
		assertEquals(Mounts.getDefaultMount(app).path, SP.getDef().getString("STORAGE_ROOT", null));

		// The authority string resource must equal Constants.AUTHORITY_MASTER; the resource is the
		// expected value.
		assertEquals(app.getString(R.string.authority), Constants.AUTHORITY_MASTER);
		try (Cursor sync = app.getContentResolver().query(MasterContract.Sync.CONTENT_URI, null, null, null, null)) {
			assertNotNull("the provider answers under the authority", sync);
		}

		// The test depends on EventBus's toString listing indexCount; a value of 1 means exactly
		// one subscriber index is installed. The string is also the failure message.
		assertTrue(EventBus.getDefault().toString(), EventBus.getDefault().toString().contains("indexCount=1"));
		// registering resolves a class's entry into its handler methods; each entry must resolve
		Field index = MyEventBusIndex.class.getDeclaredField("SUBSCRIBER_INDEX");
		index.setAccessible(true);
		// Every class in the generated index must have at least one handler method; a failure
		// names the class.
		for (SubscriberInfo info : ((Map<Class<?>, SubscriberInfo>) index.get(null)).values()) {
			assertTrue(info.getSubscriberClass().getName(), info.getSubscriberMethods().length > 0);
		}
	}

	@Test
	public void laterStartsLeaveAStorageRootThatIsGoneAndReturnToItOnceItIsBack() throws Exception {
		// The same base context is reused, so every restart sees the same preferences and cache
		// directory.
		Context base = MyApplication.getInstance().getBaseContext();
		String defaultRoot = Mounts.getDefaultMount(base).path;
		// a card whose folder cannot be written: a file stands where its folder was
		File card = new File(base.getCacheDir(), "card");
		// createNewFile returns false if the file already exists, so the assert also checks the
		// cache starts without it.
		assertTrue(card.createNewFile());
		File root = new File(card, "data");
		// With IS_FIRST_APP_RUN false, the restart takes the later-start path and validates the
		// stored root.
		SP.getDef().edit().putBoolean("IS_FIRST_APP_RUN", false).putString("STORAGE_ROOT", root.getPath()).commit();

		// A folder cannot be made under a regular file. The app falls back to the default root and
		// records the unusable one under STORAGE_ROOT_REMOVED.
		restart(base);
		assertEquals(defaultRoot, SP.getDef().getString("STORAGE_ROOT", null));
		assertEquals(root.getPath(), SP.getDef().getString("STORAGE_ROOT_REMOVED", null));

		// While the folder is still blocked, another restart keeps the removed path recorded.
		restart(base);
		assertEquals(root.getPath(), SP.getDef().getString("STORAGE_ROOT_REMOVED", null));

		// the card is back
		assertTrue(card.delete());
		// Once the file is gone the folder can be made, so the old root comes back and the removed
		// key is deleted.
		restart(base);
		assertEquals(root.getPath(), SP.getDef().getString("STORAGE_ROOT", null));
		assertFalse(SP.getDef().contains("STORAGE_ROOT_REMOVED"));
	}

	/** Starts the application again on the same data, as a new process would. */
	private static void restart(Context base) throws Exception {
		// EventBus refuses to install a default bus when one already exists, so the old one is
		// cleared before the new application installs its own.
		forgetBus();
		// attachBaseContext is protected; calling it directly works because this test is in
		// MyApplication's package.
		new MyApplication().attachBaseContext(base);
	}

	private static void forgetBus() throws Exception {
		Field f = EventBus.class.getDeclaredField("defaultInstance");
		f.setAccessible(true);
		f.set(null, null);
	}
}
