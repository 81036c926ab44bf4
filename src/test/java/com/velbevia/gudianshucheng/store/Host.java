package com.velbevia.gudianshucheng.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.provider.Settings;

import com.velbevia.gudianshucheng.store.server.StoreServer;
import com.velbevia.gudianshucheng.store.service.DownloadBookService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part under Robolectric: the store server replacement on this machine, reached
 * through the proxy setting, external storage mounted, and DownloadBookService's real binder
 * handed to bindService, and the device's ANDROID_ID.
 */
public final class Host {
	/** The device that the server's data gives purchases (books 7 and 8). */
	public static final String DEVICE_ID = "0123456789abcdef";
	public static StoreServer server;

	public static void prepare() {
		try {
			if (server == null) {
				server = StoreServer.start();
				StoreServer.setProxy(server.port());
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		DownloadBookService service = Robolectric.buildService(DownloadBookService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadBookService.class), service.onBind(null));
	}
}
