/*
 * A runnable test that starts the server, registers a user named Marko and lets the app run for
 * about three seconds. It then prints what Uživo shows (title, drawer entries, companies and chat
 * messages) and renders the window into target/screenshot.png. The server is stopped in finally,
 * whether or not a step fails. Native graphics mode makes the drawing produce real pixels.
 */
package trla.vrla.taxoid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mobappserver.MobappServer;

/**
 * Starts the whole app: the server stand-in, then the app as on a phone's first start (the user
 * registers without SMS), and shows its Uživo screen: `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        MobappServer server = AppDriver.startServer();
        try {
            MainActivity main = AppDriver.startRegistered("Marko");
            // Gives the app's threads and the main looper about three seconds before the screen is
            // read.
            AppDriver.pass(3);

            System.out.println("Naslov: " + main.getActionBar().getTitle());
            ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
            // Starts after the header views, so only menu rows are printed.
            for (int i = drawer.getHeaderViewsCount(); i < drawer.getCount(); i++)
                System.out.println("Meni: " + text(drawer.getAdapter().getView(i, null, drawer), R.id.text1));
            Adapter companies = main.m_fragmentChat.SpinnerExample.getAdapter();
            for (int i = 0; i < companies.getCount(); i++)
                System.out.println("Kompanija: " + ((SpinnerModel) companies.getItem(i)).getCompanyName());
            for (ChatMessage m : AppDriver.app().mobapp_chatMessages)
                System.out.println("Poruka: " + m.getFrom() + " " + m.getTime() + " " + m.getContent());

            View screen = main.getWindow().getDecorView();
            // The decor view is measured and laid out by hand at exactly 720×1280, the same size
            // as the bitmap it is drawn into.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Slika ekrana: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
