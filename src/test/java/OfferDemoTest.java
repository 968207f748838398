/*
 * Starts the game against a port with no listener. Checks that the demo ad replaces the "Please
 * wait.." screen 16 within 12 seconds, and that skipping it passes through loading screen 0 to the
 * sound question on screen 14, with every frame set, animation list and title image loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class OfferDemoTest {
    @Test
    public void withNoServerTheDemoAdShowsAndLoadingReachesTheSoundQuestion() throws Exception {
        int freePort;
        // Binding port 0 gets a free port from the system; closing the socket leaves that port
        // free with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        GameDevice device = GameDevice.start(freePort);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.waitUntil("please wait shows", () -> device.shows("Please wait.."));
        assertEquals(16, canvas.screenState);
        assertFalse(canvas.demoMode);

        device.waitUntil("the demo ad shows", () -> device.shows("More games are waiting"), 12000);
        assertFalse(device.shows("Please wait.."));
        device.press(GameDevice.SOFT_RIGHT);
        device.waitUntil("the loading bar shows", () -> canvas.screenState == 0);
        device.waitUntil("the sound question shows", () -> canvas.screenState == 14);
        for (int index = 0; index < OfferGameCanvas.frameSets.length; index++) {
            assertNotNull("frame set " + index, OfferGameCanvas.frameSets[index]);
            assertTrue("animations of set " + index, OfferGameCanvas.animations[index].length > 0);
        }
        assertNotNull(canvas.introBackground);
        assertNotNull(canvas.titleImage);
        device.waitUntil("the sound question is asked", () -> device.shows("Do you want sound?"));
    }
}
