/*
 * Stands in for the Android system in tests. Services are built once per class with Robolectric
 * and kept in a map, which also answers running(). start() sends an intent to onStartCommand with
 * a rising start id, and settle() drains the services the app started while idling the main
 * looper. Receivers from listen() append local broadcasts to received, which count() filters by
 * action. serve() starts one JDK HttpServer, shared by all hosts, on base_url's host and port, and
 * maps request paths to a content type and body.
 */
package com.Zalbetor.Kenzo.songs.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: runs the services that the app starts, hands out the binder of
 * a bound service, records local broadcasts, and serves tracks over HTTP at the base_url setting.
 */
final class Host {

	/**
	 * Path mapped to a content type and body. A concurrent map is used because the server thread
	 * reads it while tests add routes.
	 */
	private static final Map<String, String[]> ROUTES = new ConcurrentHashMap<>();

	/**
	 * Static so that a single server listens across every Host and test, since a second one could
	 * not bind the same port.
	 */
	private static HttpServer server;

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Copy-on-write, so tests can stream over it while broadcasts are appended.
	 */
	final List<Intent> received = new CopyOnWriteArrayList<>();

	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

	private final Set<Class<?>> bound = new HashSet<>();

	/**
	 * Incremented on each start, so every onStartCommand call gets a new id.
	 */
	private int startId;

	/**
	 * A new host is a new process: the local broadcast manager starts with no receivers.
	 */
	Host() {
		try {
			// Clearing the singleton means receivers of earlier hosts are no longer called, so
			// each host counts only its own broadcasts.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// The first call creates the service; later calls return that same instance.
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
	}

	void bind(Class<? extends Service> type) {
		bound.add(type);
		// Makes bindService in the app hand out this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(null));
	}

	boolean running(Class<?> type) {
		return services.containsKey(type);
	}

	/**
	 * Runs a started service as Android does: one instance a class, each intent to onStartCommand.
	 */
	void start(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Robolectric records the intent of a bind among the started ones
			if (intent.getAction() != null || !bound.contains(type)) {
				// An intent with no action sent to a bound class is that bind and is skipped.
				// Every other intent is delivered.
				service(type).onStartCommand(intent, 0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	long count(String action) {
		// Counts intents recorded since the last clear whose action matches exactly.
		return received.stream().filter(intent -> intent.getAction().equals(action)).count();
	}

	/**
	 * Runs started services and the main looper until done holds, for ten seconds at most.
	 */
	void settle(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Handles one started intent per round, so any service it starts is picked up in a
			// later round.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				start(next);
			} else {
				try {
					// Sleeps only when nothing is queued, giving background threads time to post
					// their results.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			// Idling the main looper delivers posted work, such as AsyncTask results and local
			// broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static synchronized String serve(String file, String type, String body) throws Exception {
		URI base = URI.create(RuntimeEnvironment.getApplication().getString(R.string.base_url));
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
			server.createContext("/", exchange -> {
				String[] route = ROUTES.get(exchange.getRequestURI().getPath());
				// Paths with no route get a 404 with no body.
				byte[] bytes = route == null ? new byte[0] : route[1].getBytes(StandardCharsets.UTF_8);
				if (route != null) {
					exchange.getResponseHeaders().set("Content-Type", route[0]);
				}
				// For a 404, -1 means no body is sent; for a 200, the exact byte length is sent.
				exchange.sendResponseHeaders(route == null ? 404 : 200, route == null ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			server.start();
		}
		// The key is base_url's path plus the file, and the returned address is base_url plus the
		// file. For example, a base path of /x/ with a.mp3 gives the key /x/a.mp3.
		ROUTES.put(base.getPath() + file, new String[] { type, body });
		return base + file;
	}

}
