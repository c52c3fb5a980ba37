/*
 * Robolectric tests of the app's start-up against the server. They cover first-start registration
 * without SMS and login, start-up with the server down and cached data, refused registration,
 * registration completed by an incoming SMS, and the update download. Each case is set up by
 * driving the UI through AppDriver, by writing directly into the app's database, or by calling the
 * server's control paths. The checks look at both the screen and the stored config row.
 */
package trla.vrla.taxoid;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trla.vrla.taxoid.AppDriver.app;
import static trla.vrla.taxoid.AppDriver.click;
import static trla.vrla.taxoid.AppDriver.control;
import static trla.vrla.taxoid.AppDriver.type;
import static trla.vrla.taxoid.AppDriver.waitFor;

/** Start, login, the companies, registration and the app update, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    private static ArrayList<String> configRow() {
        // Reads the config row with id 0: column 0 is the MSISDN and column 1 the web key. get(0)
        // throws if the row is missing.
        return app().db.GetSQL("SELECT msisdn, web_key FROM config WHERE id=0", null).get(0);
    }

    @Test
    public void firstStartRegistersLogsInAndShowsUzivo() throws Exception {
        MainActivity main = AppDriver.startRegistered("Marko");
        MyApplication app = app();

        assertEquals("Uživo", main.getActionBar().getTitle().toString().trim());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        String entries = "";
        // Index 0 is the drawer header, so entries start at 1. Each entry is followed by a comma,
        // hence the trailing comma in the expected string.
        for (int i = 1; i < drawer.getCount(); i++)
            entries += ((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.text1)).getText() + ",";
        assertEquals("Uživo,Pregled,Brisanje,Info,Izlaz,Privacy,", entries);
        assertTrue(main.m_fragmentChat.isVisible());

        // registration without SMS stored the number and key that the server gave; login accepted them
        assertEquals(app.mobapp_MSISDN, configRow().get(0));
        assertEquals(app.mobapp_WEBKEY, configRow().get(1));
        assertTrue(app.mobapp_logged);
        // The name typed on the registration screen.
        assertEquals("Marko", app.mobapp_CUSTNAME);

        // the companies list, with logos, ordered by priority, in the spinner
        Spinner spinner = main.m_fragmentChat.SpinnerExample;
        // Position i must hold COMPANIES[i]. This matches startServer's priorities, 9, 8 and 7,
        // which fall in the same order.
        for (int i = 0; i < AppDriver.COMPANIES.length; i++) {
            assertEquals(AppDriver.COMPANIES[i], ((SpinnerModel) spinner.getItemAtPosition(i)).getCompanyName());
            // mobapp_companies is indexed like the spinner, and every entry has its logo loaded.
            assertNotNull(app.mobapp_companies.get(i).logo);
        }
        assertEquals(3, app.db.GetSQL("SELECT company_id FROM companies", null).size());
        // polling runs
        assertTrue(TimedThread.mobapp_registered);
        assertFalse(TimedThread.pause);
    }

    @Test
    public void withoutServerCachedCompaniesShowAndSendingLogsInFirst() throws Exception {
        final MyApplication app = app();
        // this phone registered in an earlier run, which also stored a company
        String[] reg = AppDriver.appRequest("REGNOSMS|38267111222|uredjaj-ana|Ana").split("\\|");
        assertEquals("OK", reg[0]);
        // Stores that registration in config as an earlier run would have, so the app starts as
        // already registered.
        app.db.UpdateParametrized("UPDATE config SET msisdn=?, web_key=? WHERE id=0", new String[] {reg[1], reg[2]});
        app.mobapp_MSISDN = reg[1];
        app.mobapp_WEBKEY = reg[2];
        // A cached company (dbid 1, cid 2), the only one available while the server is
        // unreachable.
        app.db.ReplaceCompanies("1", "2", "Plavi Taxi", "Promo", "0", "2026-01-01 00:00:00", null, "5");
        // and a car sent a minute ago for 6 minutes
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The request is two minutes old and the car's answer one minute old with minutes 6. That
        // leaves about five minutes on the countdown, so one countdown row must show.
        String sid = f.format(new Date(System.currentTimeMillis() - 120000));
        String sent = f.format(new Date(System.currentTimeMillis() - 60000));
        // The U row is the user's request. The D row, with car_id 17 and carnumber PG-55, is the
        // answer in the same session, keyed by sid.
        app.db.UpdateParametrized("INSERT INTO chat2(dattim, db_id, company_id, direction, msg_type, message_text, session_id, apptime) VALUES(?,'1','2','U','1','Trg 1',?,?)",
                new String[] {sid, sid, sid});
        app.db.UpdateParametrized("INSERT INTO chat2(dattim, db_id, company_id, direction, msg_type, message_text, session_id, car_id, apptime, minutes, carnumber) VALUES(?,'1','2','D','2','Vozilo PG-55',?,'17',?,'6','PG-55')",
                new String[] {sent, sid, sent});
        // The server is stopped before the activity starts, so login fails.
        server.stop();

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitForToast("Servis trenutno nedostupan.\nProvjerite internet konekciju.");
        waitFor("cached company", new Callable<Boolean>() {
            public Boolean call() {
                return main.m_fragmentChat.SpinnerExample != null && main.m_fragmentChat.SpinnerExample.getCount() == 1;
            }
        });
        assertEquals("Plavi Taxi", ((SpinnerModel) main.m_fragmentChat.SpinnerExample.getItemAtPosition(0)).getCompanyName());
        // Login failed, yet the cached company and the countdown from the database still show.
        assertFalse(app.mobapp_logged);
        assertEquals(1, countdownRows(main));

        // With the server back on port 443, sending a message must log in first and then deliver
        // the request.
        server.listen(443);
        type(main, R.id.editText_chatInput, "Trg 1");
        click(main, R.id.button_posalji);
        waitFor("the request at the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polls the server's control side until exactly one request is recorded for this
                // number.
                return control("requests", "msisdn", "38267111222").getJSONArray("requests").length() == 1;
            }
        });
        assertTrue(app.mobapp_logged);
        assertTrue(control("requests", "msisdn", "38267111222").getJSONArray("requests")
                .getJSONObject(0).getString("msg").endsWith("Trg 1"));
        AppDriver.pass(1);
        // A second later there is still exactly one countdown row: sending neither added nor
        // dropped one.
        assertEquals(1, countdownRows(main));
    }

    private static int countdownRows(MainActivity main) {
        int rows = 0;
        // There are three countdown slots, and the result is how many of them are visible.
        for (int id : new int[] {R.id.textViewCountTimer0, R.id.textViewCountTimer1, R.id.textViewCountTimer2})
            if (main.findViewById(id).getVisibility() == View.VISIBLE)
                rows++;
        return rows;
    }

    @Test
    public void registrationRefusedLeavesTheButtonForAnotherTry() throws Exception {
        // another phone has this number already
        assertTrue(AppDriver.appRequest("REGNOSMS|38267555666|drugi-telefon|Ivo").startsWith("OK|"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RegistracijaActivity reg = AppDriver.started(main, RegistracijaActivity.class);
        // Set after the activity has started, so this phone tries the taken number with a
        // different IMEI.
        app().mobapp_MSISDN = "38267555666";
        app().mobapp_IMEI = "ovaj-telefon";
        type(reg, R.id.editText_ImeKorisnika, "Ivo");
        // a server under maintenance answers with a plain message
        control("notice", "text", "Server je trenutno na odrzavanju.");
        // First attempt: the server's notice text is shown as it is.
        registerWithoutSmsAndExpect(reg, "Server je trenutno na odrzavanju.");
        // Clearing the notice lets the second attempt reach the normal check, which refuses the
        // number.
        control("notice", "text", "");
        registerWithoutSmsAndExpect(reg, "Broj je vec registrovan na drugom uredjaju.");
        assertFalse(reg.isFinishing());
        // Neither attempt stored a web key.
        assertEquals("", configRow().get(1));
    }

    /** Taps registration without SMS, waits until the answer enables the button again, and finds it shown. */
    private static void registerWithoutSmsAndExpect(final RegistracijaActivity reg, String answer) throws Exception {
        // click asserts that the button is enabled, so a second call only works if the previous
        // answer re-enabled it.
        click(reg, R.id.button_register_without_SMS);
        waitFor("the answer " + answer, new Callable<Boolean>() {
            public Boolean call() {
                return reg.findViewById(R.id.button_register_without_SMS).isEnabled();
            }
        });
        assertTrue(((TextView) reg.findViewById(R.id.textView_MessageInfo)).getText().toString().contains(answer));
    }

    @Test
    public void registrationBySmsCompletesWhenTheSmsArrives() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RegistracijaActivity reg = AppDriver.started(main, RegistracijaActivity.class);
        // A local number typed with spaces. The assertion below shows "067 123 456" stored as
        // "38267123456".
        type(reg, R.id.editText_telBroj, "067 123 456");
        type(reg, R.id.editText_ImeKorisnika, "Jelena");
        click(reg, R.id.button_register);
        // The number is already stored at the click, before the server replies.
        assertEquals("38267123456", configRow().get(0));
        final TextView info = (TextView) reg.findViewById(R.id.textView_MessageInfo);
        waitFor("the server's reply", new Callable<Boolean>() {
            public Boolean call() {
                return info.getText().toString().contains("Poslali smo SMS sa kodom na broj 38267123456");
            }
        });

        // The server's control side lists the SMS it sent. The text after the fixed prefix is the
        // registration code.
        JSONArray sms = control("sms", "msisdn", "38267123456").getJSONArray("sms");
        String text = sms.getJSONObject(0).getString("text");
        assertTrue(text.startsWith("Taxoid Sms Registracija:"));
        // Delivers that SMS as a system broadcast carrying one PDU, from which the app reads the
        // text and completes registration.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("38269000000", text)}));
        AppDriver.idle();

        assertTrue(reg.isFinishing());
        // The stored web key is exactly the text after the prefix.
        assertEquals(text.substring("Taxoid Sms Registracija:".length()), configRow().get(1));
        AppDriver.waitForUzivo(main);
        assertEquals("Jelena", app().mobapp_CUSTNAME);
    }

    /** An SMS-DELIVER PDU with a UCS-2 text, as the phone network hands it over. */
    private static byte[] smsPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Header bytes, then the sender length in digits (11 for 38269000000) and the address type
        // byte.
        pdu.write(new byte[] {0x00, 0x04, (byte) from.length(), (byte) 0x91});
        // Digits are packed two per byte, each pair swapped, and an odd length is padded with F.
        // "38269000000" becomes "38269000000F", and its first pair "38" is written as 0x83.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(new byte[] {0x00, 0x08, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes("UTF-16BE");
        // The length byte counts bytes of the text, two per UTF-16BE character, so a 30-character
        // text gives 60.
        pdu.write(body.length);
        pdu.write(body);
        return pdu.toByteArray();
    }

    @Test
    public void newerBuildIsDownloadedButNotInstalledWithoutTheAppsSignature() throws Exception {
        // the published build: an unsigned package of this app
        final byte[] build = Files.readAllBytes(new File("target/resources.ap_").toPath());
        final AtomicBoolean fetched = new AtomicBoolean();
        HttpServer downloads = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
        downloads.createContext("/taxoid.apk", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.sendResponseHeaders(200, build.length);
                OutputStream out = ex.getResponseBody();
                out.write(build);
                out.close();
                fetched.set(true);
            }
        });
        downloads.start();
        try {
            // The server now hands out this link, which the app downloads after login.
            control("sw", "link", "http://localhost:8099/taxoid.apk");
            AppDriver.startRegistered("Petar");
            waitFor("the download", new Callable<Boolean>() {
                public Boolean call() {
                    return fetched.get();
                }
            });
            // Gives the app a second after the fetch to deal with the downloaded file.
            AppDriver.pass(1);
        } finally {
            downloads.stop(0);
        }
        File folder = app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Neither an update.apk in the app's Downloads folder nor any ACTION_VIEW activity start
        // may result from the unsigned download.
        assertFalse(new File(folder, "update.apk").exists());
        // Drains every recorded activity start, so an ACTION_VIEW anywhere in the list fails the
        // test.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; )
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
    }
}
