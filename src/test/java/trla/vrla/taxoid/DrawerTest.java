/*
 * Robolectric tests for the drawer entries after Uživo. Each test starts from a freshly registered
 * user. Drawer rows are tapped by index: 1 Uživo, 2 Pregled, 3 Brisanje, 4 Info, 5 Izlaz and 6
 * Privacy, as LoginTest's entry list shows. Confirmation dialogs are answered through the latest
 * AlertDialog's buttons. Checks read the app's database and in-memory lists directly to see what
 * each action changed.
 */
package trla.vrla.taxoid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trla.vrla.taxoid.AppDriver.app;
import static trla.vrla.taxoid.AppDriver.click;
import static trla.vrla.taxoid.AppDriver.type;
import static trla.vrla.taxoid.AppDriver.waitFor;

/** The drawer's Brisanje, Info, Izlaz and Privacy, Pregled's buttons for them, and Back. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends ServerTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one begins on Uživo with a logged-in user.
        main = AppDriver.startRegistered("Marko");
    }

    private static void answer(int button) {
        // Taps a button of the most recently shown AlertDialog. It then runs the main looper so
        // the click's effects are applied before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppDriver.idle();
    }

    private static ArrayList<ArrayList<String>> chat() {
        // Each row is [dattim, direction], and dattim identifies the conversation.
        return app().db.GetSQL("SELECT dattim, direction FROM chat2", null);
    }

    @Test
    public void brisanjeDeletesTheConversationsOnlyAfterDa() throws Exception {
        AppDriver.drawer(main, 2);
        AppDriver.drawer(main, 1);
        type(main, R.id.editText_chatInput, "Bulevar 12");
        click(main, R.id.button_posalji);
        waitFor("the message", new Callable<Boolean>() {
            public Boolean call() {
                return app().mobapp_chatMessages.size() == 1;
            }
        });
        // The message just sent is the only chat2 row. Its dattim is reused as the trace row's
        // key, so this trip gets one recorded point.
        final String last = chat().get(0).get(0);
        app().db.UpdateParametrized("INSERT INTO trace(dattim, point_no, lat, lon) VALUES(?, 0, '42.4', '19.2')", new String[] {last});
        AppDriver.drawer(main, 2);
        final DogadjajiFragment pregled = main.m_fragmentDogadjaji;
        // A count of 2 means the new trip is listed beside one other entry. Selecting position 1
        // loads that trip's single message.
        assertEquals("the new trip is listed", 2, pregled.SpinnerExample.getCount());
        pregled.SpinnerExample.setSelection(1);
        waitFor("the past conversation", new Callable<Boolean>() {
            public Boolean call() {
                return pregled.chatMessagesHist.size() == 1;
            }
        });

        // Obriši log on Pregled asks first. Ne must leave both the stored and the shown history
        // unchanged.
        click(main, R.id.button_obrisiLog);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, chat().size());
        assertEquals(1, pregled.chatMessagesHist.size());

        AppDriver.drawer(main, 3);
        // Brisanje confirmed with Da. Afterwards exactly one chat2 row remains: the sent message,
        // with direction S and the same dattim. The trace table, the in-memory chat and Pregled's
        // history are emptied, and the trip list keeps one entry.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, chat().size());
        assertEquals(last, chat().get(0).get(0));
        assertEquals("S", chat().get(0).get(1));
        assertTrue(app().db.GetSQL("SELECT lat FROM trace", null).isEmpty());
        assertTrue(app().mobapp_chatMessages.isEmpty());
        assertTrue(pregled.chatMessagesHist.isEmpty());
        assertEquals(1, app().mobapp_CustomListViewValuesArr.size());
    }

    @Test
    public void infoShowsTheHelpFromTheDrawerAndFromPregled() {
        // Info opens the help dialog. Its text holds four inline images as ImageSpans.
        AppDriver.drawer(main, 4);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        TextView text = (TextView) help.findViewById(R.id.dialog_help_textview);
        assertTrue(text.getText().toString().contains("PREGLED\nIz padajuće liste"));
        Spanned spanned = (Spanned) text.getText();
        assertEquals(4, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
        help.dismiss();

        AppDriver.drawer(main, 2);
        click(main, R.id.buttonHelpe);
        // Pregled's help button shows the very same dialog object again; it does not build a new
        // one.
        assertSame(help, ShadowDialog.getLatestDialog());
        assertTrue(help.isShowing());
    }

    @Test
    public void izlazEndsTheAppAfterDa() throws Exception {
        // Ne on Izlaz leaves the app running: half a second later the main app thread is still
        // alive.
        AppDriver.drawer(main, 5);
        answer(DialogInterface.BUTTON_NEGATIVE);
        AppDriver.pass(0.5);
        assertTrue(app().mthread.isAlive());

        AppDriver.drawer(main, 2);
        // Izlaz from Pregled, confirmed with Da, ends in the process kill that Robolectric
        // records. By then both app threads have stopped.
        click(main, R.id.button_izlaz);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the end", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowProcess.wasKilled(Process.myPid());
            }
        });
        assertFalse(app().mthread.isAlive());
        assertFalse(app().tthread.isAlive());
        // After shutdown the config query returns no rows, which this test takes as the database
        // being closed.
        assertTrue("database closed", app().db.GetSQL("SELECT id FROM config", null).isEmpty());
    }

    @Test
    public void privacyLoadsThePolicyPage() {
        AppDriver.drawer(main, 6);
        assertTrue(main.m_fragmentPrivacy.isVisible());
        assertFalse(main.m_fragmentChat.isVisible());
        // Titles are compared trimmed, as in LoginTest.
        assertEquals("Privacy", main.getActionBar().getTitle().toString().trim());
        assertEquals(MyApplication.MOBAPP_PRIVACY_LINK, shadowOf(main.m_fragmentPrivacy.webView).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheDrawerThenMovesTheAppToTheBackground() throws Exception {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so it is fully open before Back is pressed.
        layout.openDrawer(GravityCompat.START, false);
        // The first Back is consumed (returns true) and only starts closing the drawer.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        for (int frame = 0; frame < 60; frame++) { // the closing slide, as drawn frames run it
            // computeScroll advances the slide. 60 frames of 16 ms give 960 ms of looper time for
            // it to finish.
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
        // Closing the drawer must not also send the task to the back.
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second Back, with the drawer closed, moves the task to the back without finishing the
        // activity.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
