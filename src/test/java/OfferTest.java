/*
 * Restarts the game twice against the score server, seeing three offers in turn. The first shows
 * its icon and opens its link with SOFT_LEFT. The second is skipped with SOFT_RIGHT to the loading
 * screen. The third is an update offer with no skip image, where SOFT_RIGHT ends the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;

public class OfferTest {
    @Test
    public void theOffersShowInTurnAndAnUpdateEndsTheGame() throws Exception {
        GameDevice device = GameDevice.start(GameDevice.server().getAddress().getPort());
        OfferGameCanvas first = GameDevice.canvas();
        device.waitUntil("the first offer shows", () -> device.shows("Goal Rush") && device.shows("Dribble past five") && device.shows(first.iconImage));
        assertNotNull(first.iconImage);
        device.press(GameDevice.SOFT_LEFT);
        assertEquals(List.of("http://localhost:8180/games/goal-rush"), device.platformRequests);

        // The server answers /offer with the entry after the lastad id in the request, wrapping to
        // the first, so each restart is expected to bring the next offer.
        device.restart();
        device.waitUntil("the next offer, its long name on one line, shows whole", () -> device.shows("Goalkeepermania") && device.shows("Dive, catch") && device.shows(GameDevice.canvas().skipImage));
        device.press(GameDevice.SOFT_RIGHT);
        device.waitUntil("the loading bar shows", () -> GameDevice.canvas().screenState == 0);

        device.restart();
        device.waitUntil("the update offer shows", () -> device.shows("A new version of this game"));
        OfferGameCanvas canvas = GameDevice.canvas();
        device.waitUntil("the update image and exit show", () -> device.shows(canvas.offerImage) && device.shows(canvas.exitImage));
        assertFalse(device.shows(canvas.skipImage));
        device.press(GameDevice.SOFT_RIGHT);
        device.waitUntil("the program ends", () -> GameDevice.canvas() == null, 3000);
    }
}
