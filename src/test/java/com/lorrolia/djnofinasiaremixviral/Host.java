/*
 * Test helper that stands in for the framework. It creates each service class once through
 * Robolectric, hands it the intents the app started with increasing start ids, runs the main
 * looper, and records local broadcasts. await repeats idle, start and idle until its condition
 * holds or ten seconds pass. stop must run after each test.
 */
package com.lorrolia.djnofinasiaremixviral;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: runs the services the app starts, one instance per class,
 * delivers what was posted to the main thread, and records local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded intents in arrival order; tests may clear the list to look only at later
     * broadcasts.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * One controller per service class, so repeated starts reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with every start, so each startCommand gets a new id.
     */
    private int startId;

    /** Records the local broadcasts of these actions. */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Lets broadcasts that carry the DEFAULT category match; intents without categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts are delivered when the main looper runs, so they land here
                // during await.
                broadcasts.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return this;
    }

    /**
     * Destroys the services this host created and stops recording. LocalBroadcastManager is one per
     * process, so without this a test's services still answer the broadcasts of the next test.
     */
    void stop() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        receivers.clear();
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Only the first request for a class builds the service and runs its onCreate.
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    void start(Intent intent) {
        try {
            // The service class comes from the intent's explicit component, so the intent must
            // name one.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the app starts and posts until the condition holds. */
    void await(BooleanSupplier condition) {
        // Ten-second deadline, after which the test fails and lists the broadcasts seen so far.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The first idle runs posted work that may start services; the second idle below runs
            // what those starts posted, so the condition sees both.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains queued service starts, including any started by services that run inside this
            // loop.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                start(next);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out; broadcasts: " + actions());
            try {
                // Sleeping between polls gives background threads, such as servers and downloads,
                // time to progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    boolean got(String action) {
        // True when any recorded broadcast has this action.
        return actions().contains(action);
    }

    /**
     * Searches from the end, so the latest broadcast of the action is returned, or null if there
     * is none.
     */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction());
        return actions;
    }
}
