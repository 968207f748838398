import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OfferTest {
    @Test
    public void theOffersShowInTurnAndAnUpdateEndsTheGame() throws Exception {
        HttpServer server = GameServer.start(0, Paths.get("stubs"));
        GameDevice device = new GameDevice(server.getAddress().getPort());
        device.waitUntil("the first offer shows", () -> device.shows("Goal Rush") && device.shows("Dribble past five"));
        assertNotNull(GameDevice.canvas().iconImage);
        device.press(GameDevice.SOFT_LEFT);
        assertEquals(List.of("http://localhost:8180/games/goal-rush"), device.platformRequests);

        device.restart();
        device.waitUntil("the next offer shows", () -> device.shows("Keeper Hero"));
        device.press(GameDevice.SOFT_RIGHT);
        device.waitUntil("the loading bar shows", () -> GameDevice.canvas().screenState == 0);

        device.restart();
        device.waitUntil("the update offer shows", () -> device.shows("A new version of this game"));
        OfferGameCanvas canvas = GameDevice.canvas();
        device.press(GameDevice.SOFT_RIGHT);
        device.waitUntil("the program ends", () -> GameDevice.canvas() == null, 3000);
    }
}
