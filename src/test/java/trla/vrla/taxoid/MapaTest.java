/*
 * Robolectric tests that drive MainActivity against the fresh server that ServerTest starts before
 * each test. They feed dispatcher events (car replies, positions, trip start and stop) through
 * AppDriver.control and check the map and the Pregled screen. requestWithCars sets up each test:
 * it registers, sends one request, answers it with carsent replies and waits until all of them are
 * chat messages. It leaves the activity in main for tapMessage and the overlay helpers. The first
 * test follows one car until its trip stops; the second reads a finished trip's price and route,
 * then draws the route again with the server stopped.
 */
package trla.vrla.taxoid;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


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

/** Following the sent car, and Pregled's past trips with their price and route on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest extends ServerTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Set by requestWithCars and read by tapMessage and overlays, so each test must call
     * requestWithCars before it touches the screen.
     */
    private MainActivity main;

    /** Registers, sends a request and has the dispatcher answer it with the given cars, the last one awaited. */
    private JSONObject requestWithCars(String... cars) throws Exception {
        main = AppDriver.startRegistered("Marko");
        type(main, R.id.editText_chatInput, "Bulevar 12");
        click(main, R.id.button_posalji);
        // The number the app registered under; the server files requests and replies per msisdn,
        // so every control call below names it.
        final String msisdn = app().mobapp_MSISDN;
        waitFor("the request", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return control("requests", "msisdn", msisdn).getJSONArray("requests").length() == 1;
            }
        });
        // A reply must name this sid: the server finds the user's message by msisdn and session
        // and answers "unknown session" otherwise. For a new request (msgtype 1) the session is
        // the request's own dt.
        JSONObject request = control("requests", "msisdn", msisdn).getJSONArray("requests").getJSONObject(0);
        // Each car becomes a carsent reply whose plate is "BG-" plus the car, so "17" shows as
        // "BG-17"; replies are sent in the order given.
        for (String car : cars)
            control("reply", "msisdn", msisdn, "sid", request.getString("sid"), "type", "carsent",
                    "car", car, "cnum", "BG-" + car, "mins", "5");
        // The user's own message plus one per car: with the cars "-2", "-1" and "17" the chat must
        // reach 4 messages.
        final int messages = 1 + cars.length;
        waitFor("the cars sent", new Callable<Boolean>() {
            public Boolean call() {
                return app().mobapp_chatMessages.size() == messages;
            }
        });
        return request;
    }

    private void tapMessage(int listId, int position) {
        ListView list = (ListView) main.findViewById(listId);
        // getView builds the row as the list would, and performClick fires its handler. Position 0
        // is the user's request; positions 1 onward are the cars, in the order passed to
        // requestWithCars.
        list.getAdapter().getView(position, null, list).performClick();
        AppDriver.idle();
    }

    private List<Overlay> overlays() {
        return ((MapView) main.findViewById(R.id.map)).getOverlays();
    }

    /**
     * Counts only overlays of the given type, subclasses included through isInstance. Because &&
     * short-circuits, nth is decremented only on a match, so overlay(Marker.class, 1) returns the
     * second Marker in map order, or null if there are fewer.
     */
    private <T extends Overlay> T overlay(Class<T> type, int nth) {
        for (Overlay o : overlays())
            if (type.isInstance(o) && nth-- == 0) return type.cast(o);
        return null;
    }

    /** The map's 10 s timer comes due and its FOLLOW is answered. */
    private void nextFollow() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Half a second more lets the FOLLOW answer come back and reach the map.
        AppDriver.pass(0.5);
    }

    @Test
    public void sentCarIsFollowedOnTheMapUntilItsTripEnds() throws Exception {
        // Rows 1 and 2 hold the cars "-2" and "-1", which the app refuses to follow, each with its
        // own toast; row 3, car 17, is the one followed.
        JSONObject request = requestWithCars("-2", "-1", "17");
        String sid = request.getString("sid");
        tapMessage(R.id.list_msg, 1);
        assertEquals("Pracenje vozila ove taksi kompanije nije moguće.", ShadowToast.getTextOfLatestToast());
        tapMessage(R.id.list_msg, 2);
        assertEquals("Praćenje ovog vozila trenutno nije moguće.", ShadowToast.getTextOfLatestToast());

        // the map needs the storage permission first
        tapMessage(R.id.list_msg, 3);
        assertEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(main.m_fragmentMapa.isAdded());

        shadowOf(app()).grantPermissions(STORAGE);
        // The device's own position, 42.43/19.25, becomes the user's marker that is checked below.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.43);
        here.setLongitude(19.25);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Stored before the tap so that the first FOLLOW has a point. The server answers FOLLOW
        // with ERR while the car has no position, and otherwise with the newest one.
        control("position", "dbid", "1", "car", "17", "lat", "42.44", "lon", "19.26");
        tapMessage(R.id.list_msg, 3);
        assertTrue(main.m_fragmentMapa.isVisible());
        assertEquals("Praćenje vozila", main.getActionBar().getTitle().toString().trim());
        waitFor("the car on the map", new Callable<Boolean>() {
            public Boolean call() {
                return overlay(MapaFragment.MarkerWithLabel.class, 0) != null;
            }
        });
        MapaFragment.MarkerWithLabel car = overlay(MapaFragment.MarkerWithLabel.class, 0);
        // The label is the plate from the FOLLOW answer, taken from the latest carsent reply for
        // this car.
        assertEquals("BG-17", car.mLabel);
        assertEquals(42.44, car.getPosition().getLatitude(), 1e-9);
        Marker user = overlay(Marker.class, 1);
        assertNotNull("the user's own marker", user);
        assertEquals(19.25, user.getPosition().getLongitude(), 1e-9);

        // A newer position: FOLLOW returns the last stored one, so the next tick moves the marker
        // to 42.45.
        control("position", "dbid", "1", "car", "17", "lat", "42.45", "lon", "19.27");
        nextFollow();
        assertEquals(42.45, overlay(MapaFragment.MarkerWithLabel.class, 0).getPosition().getLatitude(), 1e-9);

        // Once the trip on this request's session has a stop, FOLLOW answers N/A, which the app
        // shows as the expiry toast.
        control("trip", "dbid", "1", "car", "17", "sid", sid, "event", "start");
        control("trip", "dbid", "1", "car", "17", "sid", sid, "event", "stop", "price", "4.50");
        nextFollow();
        AppDriver.waitForToast("Rok za pracenje vozila je istekao.");

        // back on Uživo, without the permission: its toast; later, past the window: no map
        AppDriver.drawer(main, 1);
        shadowOf(app()).denyPermissions(STORAGE);
        tapMessage(R.id.list_msg, 3);
        assertEquals("Za prikaz mape potrebna je dozvola pristupa podacima na uredjaju.", ShadowToast.getTextOfLatestToast());
        // Moves car 17's rows 20 minutes into the past. With the permission granted again, the tap
        // then falls outside the follow window and the map stays hidden.
        app().db.UpdateParametrized("UPDATE chat2 SET apptime=datetime(apptime, '-20 minutes') WHERE car_id='17'", null);
        shadowOf(app()).grantPermissions(STORAGE);
        tapMessage(R.id.list_msg, 3);
        assertEquals("Rok za pracenje vozila je istekao.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.m_fragmentMapa.isVisible());
    }

    @Test
    public void pregledShowsAPastTripWithItsPriceAndRoute() throws Exception {
        JSONObject request = requestWithCars("17");
        String sid = request.getString("sid");
        // Start, the positions and stop all take the server's clock in whole seconds. ROUTE keeps
        // the positions whose time lies between start and stop inclusive, so all three points
        // belong to the route even when everything falls in one second.
        control("trip", "dbid", "1", "car", "17", "sid", sid, "event", "start");
        control("position", "dbid", "1", "car", "17", "lat", "42.40", "lon", "19.20");
        control("position", "dbid", "1", "car", "17", "lat", "42.41", "lon", "19.21");
        control("position", "dbid", "1", "car", "17", "lat", "42.42", "lon", "19.22");
        control("trip", "dbid", "1", "car", "17", "sid", sid, "event", "stop", "price", "4.50");

        AppDriver.drawer(main, 2);
        assertEquals("Pregled", main.getActionBar().getTitle().toString().trim());
        final DogadjajiFragment pregled = main.m_fragmentDogadjaji;
        assertEquals(2, pregled.SpinnerExample.getCount());
        pregled.SpinnerExample.setSelection(1);
        // The server answers PRICE with ERR until a stop event has set the trip's price, here
        // "4.50".
        waitFor("the price", new Callable<Boolean>() {
            public Boolean call() {
                return "4.50".equals(pregled.textViewCijena.getText().toString());
            }
        });
        // The trip's history: the user's request and the carsent reply.
        assertEquals(2, pregled.chatMessagesHist.size());
        assertEquals("Bulevar 12", pregled.chatMessagesHist.get(0).getContent());
        assertTrue(pregled.layoutCijena.isShown());

        // The map needs the storage permission before the route can be shown.
        shadowOf(app()).grantPermissions(STORAGE);
        click(main, R.id.button_ruta);
        waitFor("the route on the map", new Callable<Boolean>() {
            public Boolean call() {
                return main.m_fragmentMapa.isVisible() && overlay(Polyline.class, 0) != null;
            }
        });
        assertRoute();

        // once stored, the route needs no server
        server.stop();
        AppDriver.drawer(main, 2);
        assertFalse(main.m_fragmentMapa.isVisible());
        tapMessage(R.id.list_msgHist, 1);
        assertTrue(main.m_fragmentMapa.isVisible());
        assertRoute();
        // Listening again on 443 leaves a running server for ServerTest's @After to stop.
        server.listen(443);
    }

    private void assertRoute() {
        // One point per stored position. Markers 0 and 1 sit on the route's first point (42.40)
        // and last point (42.42).
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>(overlay(Polyline.class, 0).getPoints());
        assertEquals(3, points.size());
        assertEquals(42.40, overlay(Marker.class, 0).getPosition().getLatitude(), 1e-9);
        assertEquals(42.42, overlay(Marker.class, 1).getPosition().getLatitude(), 1e-9);
    }
}
