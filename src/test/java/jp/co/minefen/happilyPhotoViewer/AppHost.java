package jp.co.minefen.happilyPhotoViewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its host does (README: mvn -q test -Dtest=AppHost): the activity of the
 * manifest's MAIN/LAUNCHER filter, its main looper advanced as time passes, each activity it starts
 * started in turn. Prints each screen and its visible texts and saves a PNG of it under target/screens.
 * -Dapp.seconds=N runs N seconds (default 3); -Dapp.login=ID:PASSWORD types them on the login screen.
 * Not a test of the suite: its name matches none of surefire's test patterns. NATIVE graphics come
 * from package-info.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity screen = start(launcher, launch);
        String login = System.getProperty("app.login", "");
        int shown = 0;
        for (long ms = 0; ms <= Integer.getInteger("app.seconds", 3) * 1000L; ms += 100) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = start(next.getComponent().getClassName(), next);
                shown = 0;
            }
            if (shown++ == 3) {
                show(screen, ms);
                if (screen instanceof LoginActivity && login.contains(":")) {
                    ((EditText) screen.findViewById(R.id.auth_id)).setText(login.substring(0, login.indexOf(':')));
                    ((EditText) screen.findViewById(R.id.auth_pass)).setText(login.substring(login.indexOf(':') + 1));
                    System.out.println("  (typed the ID and password, pressed ログイン)");
                    screen.findViewById(R.id.button_login).performClick();
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        show(screen, -1);
    }

    private static Activity start(String name, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(Activity screen, long ms) throws Exception {
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println((ms < 0 ? "screen at the end: " : "screen at " + ms + " ms: ")
                + screen.getClass().getSimpleName() + " " + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
