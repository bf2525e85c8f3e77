// Part of the stand-in server setup (written for this project): the harness that tests and the start share.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quatavik.callmy.v2.Settings;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared by the tests and the app's start (written for this project): starts the stand-in server,
 * points the app at it, registers a user straight away, and waits for the app's AsyncTasks.
 */
public final class Harness {

    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncTask (harness)");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger running = new AtomicInteger();

    private Harness() {
    }

    /** Starts a server and stores its base URL where Settings.getServerBaseUrl reads it. */
    public static StandInServer start(Context context) throws IOException {
        StandInServer server = new StandInServer();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_base_url_preference", server.baseUrl()).commit();
        // AsyncTasks run on a pool that counts them, so idle() knows when they are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        return server;
    }

    /** The user starts registered: the server issues a token and the app stores it. */
    public static String register(Context context, StandInServer server, String who) {
        String token = server.register(who);
        Settings.setAccessToken(context, token);
        return token;
    }

    /**
     * Runs the main looper until no AsyncTask is running and nothing is due on it, for at most
     * ten seconds. Returns false on time-out.
     */
    public static boolean idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
