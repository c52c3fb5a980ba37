package trla.vrla.taxoid;

import org.junit.After;
import org.junit.Before;
import mobappserver.MobappServer;

/** A test against the server stand-in: a fresh one, with three companies, for each test method. */
public abstract class ServerTest {
    MobappServer server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
