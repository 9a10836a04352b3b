/*
 * Each test builds one Host. On first use it starts the shared StationServer, gives the
 * MediaPlayer shadow a fixed length for every source, resets LocalBroadcastManager, and registers
 * binders of live AudioService and AudioCacheService instances. Tests call run after each action
 * to deliver Robolectric's queued service starts to those instances. They call until to repeat run
 * with short sleeps while work finishes on other threads. service creates and keeps one instance
 * per class, so binders, start commands and assertions all see the same objects.
 */
package com.valvoria.school;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.valvoria.school.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' part of the Android host: Robolectric records started services and answers bindService
 * with no binder, so this runs each started service in one live instance per class, hands the bound
 * services' binders to bindService, tells the MediaPlayer each source's length, and keeps the
 * stand-in server of stubs/ running on the port the track arrays name.
 */
final class Host {
	/**
	 * Static and started once for the whole run; nothing here stops it, so later tests reuse the
	 * same server and port.
	 */
	private static StationServer server;
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Passed as startId and increased for every delivered intent of this Host.
	 */
	private int startId;

	/** Call from a test's @Before. */
	Host() throws Exception {
		// Synchronized on the class so two Hosts cannot both see null and start two servers on one
		// port.
		synchronized (Host.class) {
			if (server == null) {
				server = new StationServer(StationServer.DEFAULT_PORT, new File("stubs/server/www"));
				server.start();
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports 60000 ms with a 10 ms preparation delay, so an episode ends
				// 60 s of shadow time after it starts playing.
				return new ShadowMediaPlayer.MediaInfo(60000, 10);
			}
		});
		// LocalBroadcastManager is a static singleton that outlives each test: a fresh one per test
		// keeps the screens of earlier tests, still registered, from hearing and answering this one's.
		java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		// Clearing the static field makes the next getInstance build a new manager with no
		// receivers.
		broadcasts.set(null, null);
		// bind goes through service, so both instances exist before any screen binds or any intent
		// is delivered.
		bind(AudioService.class);
		bind(AudioCacheService.class);
	}

	private void bind(Class<? extends Service> cls) {
		ComponentName name = new ComponentName(app, cls);
		ShadowApplication shadow = shadowOf(app);
		// The binder comes from the live instance, so screens bound to it talk to the same object
		// the tests inspect.
		android.os.IBinder binder = service(cls).onBind(new Intent(app, cls));
		// Robolectric keeps ONE default binder for every bindService: AudioService's; the cache's
		// START intent (the one the podcast screens bind with) gets its own.
		if (cls == AudioCacheService.class) {
			shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.valvoria.school.AudioCache.action.START", null, app, cls), name, binder);
		} else {
			shadow.setComponentNameAndServiceForBindService(name, binder);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// create() runs onCreate once; start commands come later through run.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Delivers every started service intent and runs the main looper until nothing is left. */
	void run() {
		// Capped at 200 rounds so services that keep starting each other cannot loop forever; past
		// the cap it returns with intents still queued.
		for (int round = 0; round < 200; round++) {
			// The looper is idled first, so intents queued by posted messages are seen in this
			// round.
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Delivered synchronously on the test thread, with flags 0 and a new start id.
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the host (services, main looper, background threads) until the condition holds, or fails. */
	void until(String what, Callable<Boolean> condition) throws Exception {
		// A 20-second wall-clock limit, after which the wait fails naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			run();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// A short sleep gives background threads time to progress before the next round.
			Thread.sleep(20);
		}
	}
}
