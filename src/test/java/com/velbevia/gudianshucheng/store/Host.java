package com.velbevia.gudianshucheng.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.server.StoreServer;
import com.velbevia.gudianshucheng.store.service.DownloadBookService;
import com.velbevia.gudianshucheng.store.util.AsyncImageLoader;

import org.geometerplus.android.fbreader.library.MyBooksDatabase;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: the store server replacement on this machine, reached
 * through the proxy setting, external storage mounted, and DownloadBookService's real binder
 * handed to bindService, and the device's ANDROID_ID. Each test starts as a new process of the
 * app would: the app's static singletons and session are reset.
 */
public final class Host {
	/** The device that the server's data gives purchases (books 7 and 8). */
	public static final String DEVICE_ID = "0123456789abcdef";
	public static StoreServer server;

	public static void prepare() {
		try {
			startServer();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		ReflectionHelpers.setStaticField(Global.class, "global", null);
		ReflectionHelpers.setStaticField(Global.class, "showProgressReceiver", null);
		ReflectionHelpers.setStaticField(MyBooksDatabase.class, "ourInstance", null);
		ReflectionHelpers.setStaticField(AsyncImageLoader.class, "asyncImageLoader", null);
		ReflectionHelpers.setStaticField(AsyncImageLoader.class, "imageCache", null);
		Global.setUserId(null);
		Global.setAuthKey(null);
		Global.setUserName(null);
		Global.setEmail(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		DownloadBookService service = Robolectric.buildService(DownloadBookService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadBookService.class), service.onBind(null));
	}

	static void startServer() throws java.io.IOException {
		if (server == null) {
			server = StoreServer.start();
			StoreServer.setProxy(server.port());
		}
	}

	/** Points the proxy setting at a closed 127.0.0.1 port, so that each request fails; returns the server's port. */
	public static String serverDown() throws java.io.IOException {
		startServer();
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		return port;
	}

	/** Runs step with the proxy on a closed 127.0.0.1 port, so that each request fails. */
	public static void offline(Runnable step) throws Exception {
		String port = serverDown();
		try {
			step.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Runs the main looper until condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			shadowOf(Looper.getMainLooper()).idle();
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
