/*
 * Seeds the score server with twelve scores, 12 down to 1, then submits a finished game's score of
 * 0. Checks that the high scores screen pages five entries at a time, keeps every text within 240
 * pixels across, and shows a Wi-Fi message once the server is stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HighScoresTest {
    @Test
    public void theScoresPageByFiveOnScreenAndTellWhenTheServerIsGone() throws Exception {
        HttpServer server = GameDevice.server();
        int port = server.getAddress().getPort();
        // A score of 0 ranks below all twelve, at 13th, which falls on the third page of five.
        for (int score = 12; score >= 1; score--) {
            try (InputStream in = new URL("http://localhost:" + port + "/updatescore?name=P" + score + "&score=" + score).openStream()) {
                in.readAllBytes();
            }
        }
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.playToGameOver(0);
        device.submit("Cid", "cid@example.org", "777");
        device.waitUntil("the last page shows the new score", () -> device.shows("Your rank: 13") && device.shows("Page 3") && device.shows("Cid"));
        assertTrue(device.shows("P1") && device.shows("11"));

        // LEFT and '4' step back and RIGHT and '6' step forward, without wrapping: pages 1 and 3
        // stay put at the ends, and lastPage holds only on page 3.
        int[] keys = { GameDevice.LEFT, GameDevice.LEFT, '4', GameDevice.RIGHT, '6', GameDevice.RIGHT };
        int[] pages = { 2, 1, 1, 2, 3, 3 };
        for (int index = 0; index < keys.length; index++) {
            device.press(keys[index]);
            int page = pages[index];
            device.waitUntil("page " + page + " shows", () -> device.shows("Page " + page));
            assertEquals(page == 3, canvas.lastPage);
            for (GameDevice.Text text : device.texts()) {
                assertTrue(text.string() + " is on the screen", text.left() >= 0 && text.right() <= 240);
            }
        }
        assertTrue(device.shows("Cid") && device.shows("13"));

        server.stop(0);
        device.press(GameDevice.LEFT);
        device.waitUntil("the Wi-Fi message shows", () -> device.shows("check your Wi-Fi"));
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(1);
    }
}
