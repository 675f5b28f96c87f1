package jp.co.minefen.happilyPhotoViewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MemberServer;
import stubs.server.TwitterServer;

/** Starts the stand-in servers once for the whole run, and helps a test act as the user. */
final class StandIns {

    static final String MEMBER = "1001";
    static final String PASSWORD = "happy+pass/1";

    static MemberServer member;
    static TwitterServer twitter;

    static synchronized void start() throws Exception {
        if (member == null) {
            member = new MemberServer(Integer.getInteger("member.port"), "stubs/server/member-data.tsv").start();
            twitter = new TwitterServer(Integer.getInteger("twitter.port"), Integer.getInteger("twitter.https.port")).start();
        }
    }

    /** Idles the main looper until the condition holds (work on other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The state a successful login leaves: saved credentials that Utility reads. */
    static void loggedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userid", MEMBER).putString("password", PASSWORD).commit();
    }

    /** A logged-in member after the launch, which set up the image disk cache; the SDK stand-in ready. */
    static void launched() throws Exception {
        start();
        loggedIn();
        com.facebook.FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        ExrImageCacheManager.initialize(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
