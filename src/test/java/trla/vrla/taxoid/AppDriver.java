package trla.vrla.taxoid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import mobappserver.MobappServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would, against the server stand-in and its dispatcher side. */
class AppDriver {
    static final File IMAGES = new File("stubs/server/images");
    static final String[] COMPANIES = {"Crveni Taxi", "Plavi Taxi", "Zeleni Taxi"};

    /** The server stand-in on port 443, with three companies (dbid 1, cid 1 to 3). */
    static MobappServer startServer() throws Exception {
        MobappServer server = MobappServer.start(443, IMAGES);
        for (int i = 0; i < COMPANIES.length; i++)
            control("company", "dbid", "1", "cid", String.valueOf(i + 1), "cname", COMPANIES[i],
                    "promo", "Najbrzi prevoz u gradu, poziv " + (i + 1), "prio", String.valueOf(9 - i));
        return server;
    }

    /** One call on the server's dispatcher side, with name-value pairs. */
    static JSONObject control(String path, String... params) throws Exception {
        StringBuilder url = new StringBuilder("https://www.api-server.example/control/" + path + "?");
        for (int i = 0; i < params.length; i += 2)
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        JSONObject answer = new JSONObject(read(url.toString()));
        assertTrue(path + " " + answer, answer.getString("res").equals("OK"));
        return answer;
    }

    /** A request of the app's protocol, sent as another phone would send it. */
    static String appRequest(String line) throws Exception {
        return read(app().mobapp_php + "?req=" + MyConstants.EncodePHP(line)).trim();
    }

    static String read(String url) throws Exception {
        InputStream in = new URL(url).openConnection().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    private static long lastIdle;

    /** Runs what is due on the main looper, its clock moved on by the real time since last. */
    static void idle() {
        long now = System.currentTimeMillis();
        long step = lastIdle == 0 ? 0 : Math.min(now - lastIdle, 1000);
        lastIdle = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(30);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits about as long as the given seconds while the main looper keeps running. */
    static void pass(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(30);
        }
    }

    static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** A tap on the drawer's row (row 0 is its header). */
    static void drawer(MainActivity main, int row) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertTrue("enabled " + v, v.isEnabled());
        v.performClick();
        idle();
    }

    /** The activity that the given one started last, created and shown. */
    static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        final Activity f = from;
        final Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(f).getNextStartedActivity();
                return next[0] != null;
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]);
        return controller.setup().get();
    }

    static ActivityController<MainActivity> mainController;

    /** First start on this device: the registration screen, registration without SMS, then Uživo. */
    static MainActivity startRegistered(String name) throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "uredjaj-" + name);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        final RegistracijaActivity reg = started(main, RegistracijaActivity.class);
        type(reg, R.id.editText_ImeKorisnika, name);
        click(reg, R.id.button_register_without_SMS);
        waitFor("registration", new Callable<Boolean>() {
            public Boolean call() {
                return reg.isFinishing();
            }
        });
        waitForUzivo(main);
        return main;
    }

    /** Waits until login has filled the company spinner. */
    static void waitForUzivo(final MainActivity main) throws Exception {
        waitFor("company spinner", new Callable<Boolean>() {
            public Boolean call() {
                return main.m_fragmentChat.SpinnerExample != null
                        && main.m_fragmentChat.SpinnerExample.getAdapter().getCount() == COMPANIES.length;
            }
        });
    }
}
