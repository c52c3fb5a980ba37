/*
 * Robolectric tests of the Uživo screen, run against the fresh server that ServerTest starts. They
 * cover choosing a company, sending a request, dispatcher replies reaching the chat by polling,
 * failed sends, countdown rows restored after a restart, and pushed Firebase messages. The helpers
 * read the registered number from the app's config table, list the requests the server stored for
 * it, and wait for the newest chat message to carry a given text. Dispatcher actions go through
 * AppDriver.control, and the app's sends and polls are asynchronous, so assertions wait (waitFor,
 * waitForMessage, pass) instead of checking at once. Both tests that pause
 * AppDriver.mainController resume it before going on.
 */
package trla.vrla.taxoid;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trla.vrla.taxoid.AppDriver.app;
import static trla.vrla.taxoid.AppDriver.click;
import static trla.vrla.taxoid.AppDriver.control;
import static trla.vrla.taxoid.AppDriver.type;
import static trla.vrla.taxoid.AppDriver.waitFor;

/** Uživo: the company, sending a request, the dispatcher's replies, countdowns and push messages. */
@RunWith(RobolectricTestRunner.class)
public class UzivoTest extends ServerTest {
    /**
     * The app keeps its registered number in config row 0.
     */
    private static final String MSISDN_ROW = "SELECT msisdn FROM config WHERE id=0";

    private static String msisdn() {
        return app().db.GetSQL(MSISDN_ROW, null).get(0).get(0);
    }

    private static JSONArray requests() throws Exception {
        // Every request the server stored for this number, oldest first, each with its dt, cid,
        // msg, msgtype and sid.
        return control("requests", "msisdn", msisdn()).getJSONArray("requests");
    }

    private static ChatMessage lastMessage() {
        ArrayList<ChatMessage> all = app().mobapp_chatMessages;
        // Null when the chat is empty, so waitForMessage checks for null before it reads the
        // content.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static void waitForMessage(final String text) throws Exception {
        waitFor("message " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Only the newest message counts: a match further up the chat does not end the
                // wait.
                return lastMessage() != null && text.equals(lastMessage().getContent());
            }
        });
    }

    private static long secondsUntil(String time) throws Exception {
        // Parsed as local time. Integer division truncates, so a time 60.9 s ahead gives 60, and a
        // time already past gives a negative number.
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() - System.currentTimeMillis()) / 1000;
    }

    @Test
    public void chosenCompanyIsStoredShowsItsPromoAndIsChosenAgainNextTime() throws Exception {
        final MainActivity main = AppDriver.startRegistered("Marko");
        // Position 2 is the third company: the stored last_used_company must become "3", and the
        // promo text names it.
        main.m_fragmentChat.SpinnerExample.setSelection(2);
        waitFor("stored choice", new Callable<Boolean>() {
            public Boolean call() {
                return "3".equals(app().db.GetSQL("SELECT last_used_db, last_used_company FROM config WHERE id=0", null).get(0).get(1));
            }
        });
        ScrollTextView promo = (ScrollTextView) main.findViewById(R.id.scrolltext);
        assertEquals("Najbrzi prevoz u gradu, poziv 3", promo.getText().toString());
        promo.computeScroll(); // as each drawn frame does
        // The promo scrolls with time, so scrollX after half a second of clock must exceed this
        // value.
        int before = promo.getScrollX();
        AppDriver.pass(0.5);
        promo.computeScroll();
        assertTrue("the promo scrolls", promo.getScrollX() > before);

        // A second, newly built activity must read the stored choice and preselect position 2
        // again.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitForUzivo(next);
        AppDriver.pass(0.2);
        assertEquals(2, next.m_fragmentChat.SpinnerExample.getSelectedItemPosition());
    }

    @Test
    public void requestReachesTheDispatcherAndRepliesArriveByPolling() throws Exception {
        final MainActivity main = AppDriver.startRegistered("Marko");
        final Spinner companies = main.m_fragmentChat.SpinnerExample;

        // Whitespace only: the check half a second later finds no request stored on the server.
        type(main, R.id.editText_chatInput, "   ");
        click(main, R.id.button_posalji);
        AppDriver.pass(0.5);
        assertEquals(0, requests().length());

        // '|' separates the fields of the app's request and does not reach the server: the text
        // arrives as "Bulevar  12", with two spaces.
        type(main, R.id.editText_chatInput, "Bulevar | 12");
        // The image button sends just as button_posalji does.
        click(main, R.id.imagebutton_posalji);
        waitForMessage("Bulevar  12");
        JSONObject request = requests().getJSONObject(0);
        // The server stores the text with the sender's name in angle brackets in front.
        assertEquals("<Marko>Bulevar  12", request.getString("msg"));
        assertEquals("1", request.getString("cid"));
        assertTrue(lastMessage().isMine());
        assertEquals("Dostavljeno", lastMessage().getStatus_report());
        assertEquals("", ((EditText) main.findViewById(R.id.editText_chatInput)).getText().toString());
        ArrayList<SpinnerModel> trips = app().mobapp_CustomListViewValuesArr;
        assertTrue(trips.get(trips.size() - 1).getCompanyName().endsWith("Bulevar  12"));
        assertFalse(companies.isEnabled());
        // Sending disables the company spinner. The enabling time must lie more than 50 s ahead,
        // which leaves slack for the time the test itself takes.
        assertTrue(secondsUntil(app().m_spinnerCompaniesEnablingTime) > 50);

        // the dispatcher reads it, asks and prechecks
        String sid = request.getString("sid");
        // Marking the request seen adds an item of type 99 on its session, and that item turns the
        // first message's status into Pregledano.
        control("seen", "msisdn", msisdn(), "dt", request.getString("dt"));
        control("reply", "msisdn", msisdn(), "sid", sid, "type", "text", "msg", "Koji ulaz?");
        waitForMessage("Koji ulaz?");
        assertEquals("Od: Crveni Taxi", lastMessage().getFrom());
        assertFalse(lastMessage().isMine());
        assertEquals("Pregledano", app().mobapp_chatMessages.get(0).getStatus_report());
        // a precheck, a poll later, blocks the spinner for 60 s from its arrival
        control("reply", "msisdn", msisdn(), "sid", sid, "type", "precheck", "msg", "Vozilo za 5 min?");
        waitForMessage("Vozilo za 5 min?");
        // A short extra wait, so that the enabling time set when the precheck arrives is in place.
        AppDriver.pass(0.3);
        assertTrue(secondsUntil(app().m_spinnerCompaniesEnablingTime) > 55);

        // a car is sent: a countdown row, the alert sound and the spinner blocked for its minutes
        control("reply", "msisdn", msisdn(), "sid", sid, "type", "carsent", "car", "17", "cnum", "BG-123", "mins", "5");
        waitForMessage("Vozilo BG-123 stize za 5 min.");
        AppDriver.pass(1.2);
        assertEquals("Crveni Taxi", text(main, R.id.textViewCountCompany0));
        assertEquals("\"BG-123\"", text(main, R.id.textViewCountCar0));
        // Five minutes less the time already passed; the pattern accepts 04 and 05 as the minutes.
        assertTrue(text(main, R.id.textViewCountTimer0).matches("0[45]:[0-5][0-9]"));
        // Only one car is pending, so the second countdown row stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.textViewCountTimer1).getVisibility());
        assertTrue(shadowOf(main.soundPool).wasResourcePlayed(R.raw.dingdong));
        // The spinner is blocked for the car's 5 minutes, 300 s, with slack for the seconds
        // already spent.
        assertTrue(secondsUntil(app().m_spinnerCompaniesEnablingTime) > 250);

        // in the background, no car: a notification, the spinner free, polling ends
        AppDriver.mainController.pause();
        // A nocar reply, type 3, with no msg gets the server's default text.
        control("reply", "msisdn", msisdn(), "sid", sid, "type", "nocar");
        waitForMessage("Trenutno nemamo slobodnih vozila.");
        assertTrue(companies.isEnabled());
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });
        waitFor("the end of polling", new Callable<Boolean>() {
            public Boolean call() {
                // Polling counts as ended once mobapp_pollFinish is empty.
                return TimedThread.mobapp_pollFinish.isEmpty();
            }
        });
        AppDriver.mainController.resume();

        // the next request is a new trip; used locations list the newest first
        type(main, R.id.editText_chatInput, "Njegoseva 5");
        click(main, R.id.button_posalji);
        waitForMessage("Njegoseva 5");
        // msgtype 1 marks a new trip; the server makes the session of such a request its own dt.
        assertEquals("1", requests().getJSONObject(1).getString("msgtype"));
        click(main, R.id.button_istorija);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView locations = (ListView) dialog.findViewById(R.id.dialoglist);
        assertEquals(2, locations.getCount());
        // Newest first: position 0 is "Njegoseva 5", position 1 the earlier address.
        assertEquals("Bulevar  12", locations.getItemAtPosition(1));
        locations.performItemClick(null, 1, 1);
        assertEquals("Bulevar  12", text(main, R.id.editText_chatInput));
    }

    @Test
    public void blockedOrFailedRequestGivesItsToastAndFreesTheSpinner() throws Exception {
        final MainActivity main = AppDriver.startRegistered("Marko");
        // The server's POST checks this dbid|cid|msisdn block before it stores anything and
        // answers BLOCKED.
        control("block", "dbid", "1", "cid", "1", "msisdn", msisdn());
        type(main, R.id.editText_chatInput, "Bulevar 12");
        sendAndExpectToast(main, "Imate zabranu servisa kod ove taksi kompanije");

        // With the server unreachable, the send fails with the connection toast.
        server.stop();
        sendAndExpectToast(main, "Servis trenutno nedostupan.\nProvjerite internet konekciju.");
        // Listening again keeps the data stored so far, so requests() below still gets an answer.
        server.listen(443);
        // Neither failed attempt left a chat message in the app or a request on the server.
        assertTrue(app().mobapp_chatMessages.isEmpty());
        assertEquals(0, requests().length());
    }

    private static void sendAndExpectToast(final MainActivity main, final String toast) throws Exception {
        main.findViewById(R.id.button_posalji).performClick();
        // The click disables the spinner at once, before any answer arrives; the checks below
        // require both controls to come back after the toast.
        assertFalse(main.m_fragmentChat.SpinnerExample.isEnabled());
        AppDriver.waitForToast(toast);
        AppDriver.idle();
        assertTrue(main.m_fragmentChat.SpinnerExample.isEnabled());
        assertTrue(main.findViewById(R.id.button_posalji).isEnabled());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void restartBringsBackTheConversationAndCountdownsThatTickAndClear() throws Exception {
        // an earlier run stored a request and four cars sent for it, the newest due in 10 s
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // The session id is a time 120 s ago; it is also the request's dattim.
        String sid = f.format(new Date(now - 120000));
        // direction U and msg_type 1: the user's own request, already delivered.
        app().db.UpdateParametrized("INSERT INTO chat2(dattim, db_id, company_id, direction, msg_type, message_text, session_id, apptime, statusrep) VALUES(?,'1','1','U','1','Trg 1',?,?,'Dostavljeno')",
                new String[] {sid, sid, f.format(new Date(now - 30000))});
        String[] cars = {"A-1", "B-2", "C-3", "D-4"};
        // The cars were sent 100, 99, 98 and 97 s ago. A-1, B-2 and C-3 were promised in 10
        // minutes from 60 s ago, so they are due in 540 s. D-4 was promised in 1 minute from 50 s
        // ago, so it is due in 10 s.
        for (int i = 0; i < 4; i++)
            app().db.UpdateParametrized("INSERT INTO chat2(dattim, db_id, company_id, direction, msg_type, message_text, session_id, car_id, apptime, minutes, carnumber) VALUES(?,'1','1','D','2',?,?,'17',?,?,?)",
                    new String[] {f.format(new Date(now - 100000 + i * 1000)), "Vozilo " + cars[i], sid,
                            f.format(new Date(i == 3 ? now - 50000 : now - 60000)), i == 3 ? "1" : "10", cars[i]});

        final MainActivity main = AppDriver.startRegistered("Marko");
        waitFor("the countdowns", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.textViewCountTimer2).getVisibility() == View.VISIBLE;
            }
        });
        // The request plus the four car messages.
        assertEquals(5, app().mobapp_chatMessages.size());
        assertEquals("Trg 1", app().mobapp_chatMessages.get(0).getContent());
        // Pending cars keep the company spinner disabled after the restart.
        assertFalse(main.m_fragmentChat.SpinnerExample.isEnabled());
        // Rows 0 to 2 show D-4, C-3 and B-2; A-1 is not among them.
        assertEquals("\"D-4\"", text(main, R.id.textViewCountCar0));
        assertEquals("\"C-3\"", text(main, R.id.textViewCountCar1));
        assertEquals("\"B-2\"", text(main, R.id.textViewCountCar2));

        final TextView first = (TextView) main.findViewById(R.id.textViewCountTimer0);
        waitFor("time up", new Callable<Boolean>() {
            public Boolean call() {
                // Row 0, D-4, turns red when its 10 s run out, and then reads 00:00.
                return ((ColorDrawable) first.getBackground()).getColor() == Color.RED;
            }
        });
        assertEquals("00:00", first.getText().toString());
        // C-3 has about 9 minutes left: 540 s less the seconds spent so far.
        assertTrue(text(main, R.id.textViewCountTimer1).matches("0[89]:[0-5][0-9]"));

        // paused, the rows stand still; resumed, they tick again
        AppDriver.mainController.pause();
        // While paused the text must not change across 2.2 s of clock; after resuming, 1.2 s is
        // enough for it to change.
        String paused = text(main, R.id.textViewCountTimer1);
        AppDriver.pass(2.2);
        assertEquals(paused, text(main, R.id.textViewCountTimer1));
        AppDriver.mainController.resume();
        AppDriver.pass(1.2);
        assertFalse(paused.equals(text(main, R.id.textViewCountTimer1)));

        // Clicking the expired row removes it: C-3 and B-2 move up, and the third row is hidden.
        first.performClick();
        AppDriver.pass(2.2);
        assertEquals("\"C-3\"", text(main, R.id.textViewCountCar0));
        assertEquals("\"B-2\"", text(main, R.id.textViewCountCar1));
        assertEquals(View.GONE, main.findViewById(R.id.textViewCountTimer2).getVisibility());
    }

    @Test
    public void pushedMessageShowsAndNewTokenIsSentToTheServer() throws Exception {
        AppDriver.startRegistered("Marko");
        // The test acts for Firebase: it builds the app's messaging service and calls it directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        String now = MyConstants.MyNow();
        Bundle data = new Bundle();
        // The message value has the shape of a POLL answer: res, dt, and a chat array whose item
        // has the same fields the server sends.
        data.putString("message", new JSONObject().put("res", "OK").put("dt", now).put("chat", new JSONArray()
                .put(new JSONObject().put("dattim", now).put("dbid", "1").put("cid", "2").put("msg", "Vozilo je ispred")
                        .put("msgtype", "6").put("car", "").put("sid", now).put("mins", "").put("cnum", ""))).toString());
        service.onMessageReceived(new RemoteMessage(data));
        waitForMessage("Vozilo je ispred");
        // cid 2 is shown as coming from Plavi Taxi.
        assertEquals("Od: Plavi Taxi", lastMessage().getFrom());

        service.onNewToken("token-123");
        // The app records the new token under oldFirebaseID in the myFirebase preferences; the
        // test waits for that.
        waitFor("the stored token", new Callable<Boolean>() {
            public Boolean call() {
                return "token-123".equals(app().getSharedPreferences("myFirebase", 0).getString("oldFirebaseID", null));
            }
        });
    }
}
