// The app's start under Robolectric against the stand-in server (written for this project).
package standin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quatavik.callmy.v2.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test of a job (written for this project): the stand-in server on this
 * machine, the app pointed at it, the launcher activity created under Robolectric, and a
 * screenshot of its first screen in target/start-screen.png. With -Dstart.registered=true the
 * user starts registered, with a few messages and groups; otherwise as a new user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final String PHONE = "+4791234567";

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = Harness.start(context);
        server.addUser(PHONE, "kari@example.com");
        if (Boolean.getBoolean("start.registered")) seed(server, context);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.idle();

        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            int w = context.getResources().getDisplayMetrics().widthPixels, h = context.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + file);
        server.stop();
    }

    private static void seed(StandInServer server, Context context) {
        Harness.register(context, server, PHONE);
        server.addGroup("harbour", "Harbour Watch");
        server.addGroup("northside", "Northside Volunteers");
        server.user(PHONE).groups.add("harbour");
        server.user(PHONE).groups.add("northside");
        long now = System.currentTimeMillis();
        StandInServer.Msg m = server.addMessage(PHONE, 1, "Road closed on Main Street", "Main Street is closed until 18:00.");
        m.sent = new Date(now - 26 * 3600000L);
        m.read = true;
        server.addMessage(PHONE, 6, "Water level at the pier", "").sent = new Date(now - 5 * 3600000L);
        server.addMessage(PHONE, 0, "Message from the duty officer", "").sent = new Date(now - 3600000L);
        m = server.addMessage(PHONE, 1, "Meeting at the station", "Can you come to the station at 19:00?");
        m.requireResponse = true;
        m.responseRequireFullName = true;
        m.responseRequireComment = true;
    }
}
