/*
 * Checks the launch path: SplashActivity creates the thumb directory under the external cache and
 * moves to LoginActivity after one second, and with auto-login it moves there at once.
 * ExrImageCacheManager's memory cache must take back off a bitmap's counted size on removal, even
 * after the bitmap has been recycled.
 */
package jp.co.minefen.happilyPhotoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher shows the splash, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashMovesToLoginAfterOneSecondAndSetsUpTheCache() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        File thumbs = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "thumb");
        // The thumb directory exists as soon as setup returns.
        assertTrue(thumbs.isDirectory());

        // At 900 ms nothing has started yet. Another 100 ms, reaching 1000 ms, starts
        // LoginActivity and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aBitmapRecycledInTheMemoryCacheIsTakenOffAtItsSize() throws Exception {
        // mcache is private and static, so reflection is needed to read its size.
        Field field = ExrImageCacheManager.class.getDeclaredField("mcache");
        field.setAccessible(true);
        LruCache<?, ?> cache = (LruCache<?, ?>) field.get(null);
        int before = cache.size();
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ExrImageCacheManager.setImage("recycled", bmp);
        // The test expects 39 for a 100x100 ARGB_8888 bitmap: 100*100*4 = 40000 bytes, and
        // 40000/1024 truncates to 39.
        assertEquals(before + 39, cache.size());
        bmp.recycle();
        // Removal after recycle must subtract the same 39, returning the cache to its earlier
        // size.
        ExrImageCacheManager.removeCache("recycled");
        assertEquals(before, cache.size());
    }

    @Test
    public void autoLoginWithSavedCredentialsMovesOnAtOnce() {
        StandIns.loggedIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_login_pref", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With saved credentials and auto_login_pref, LoginActivity is started at setup, without
        // the one-second wait.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
