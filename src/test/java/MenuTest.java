/*
 * Checks the main menu and the screens it leads to: cursor movement and the sound toggle, the
 * scrolling help pages and the About page, the exit path through the full-game offer and the exit
 * question, and the landscape message shown while the display is wider than tall. Each test starts
 * at the main menu and presses keys through GameDevice. Screen numbers are paired with the text
 * shown on them, 1 being the main menu and 7 the help menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MenuTest {
    @Test
    public void theCursorMovesOverTheFourItemsAndSoundToggles() throws Exception {
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        assertFalse(OfferGameCanvas.soundOn);
        device.waitUntil("the four items show", () -> device.shows("Play") && device.shows("Sound Off") && device.shows("Help") && device.shows("Exit"));
        // DOWN steps through the four items and wraps from 3 to 0. UP at 0 wraps to 3, and '2'
        // moves up like UP, so two presses go from 3 to 2 to 1.
        int[] down = { 1, 2, 3, 0 };
        for (int item : down) {
            device.press(GameDevice.DOWN);
            assertEquals(item, canvas.selectedItem);
        }
        device.press(GameDevice.UP);
        assertEquals(3, canvas.selectedItem);
        device.press('2');
        device.press('2');
        assertEquals(1, canvas.selectedItem);
        // Item 1 is the sound toggle. SELECT turns sound on, and '5' acts as SELECT to turn it off
        // again.
        device.press(GameDevice.SELECT);
        device.waitUntil("sound shows on", () -> device.shows("Sound On"));
        assertTrue(OfferGameCanvas.soundOn);
        device.press('5');
        device.waitUntil("sound shows off", () -> device.shows("Sound Off"));
        assertFalse(OfferGameCanvas.soundOn);
    }

    @Test
    public void eachHelpPageOpensScrollsAndGoesBackAndAboutShowsTheVersion() throws Exception {
        GameDevice device = GameDevice.atMainMenu(true);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.press(GameDevice.DOWN);
        device.press(GameDevice.DOWN);
        device.press(GameDevice.SELECT);
        device.waitUntil("the help menu shows", () -> device.shows("How to Play") && device.shows("Keys") && device.shows("About"));

        String[] titles = { "How to Play", "Keys", "About" };
        int[] screens = { 8, 3, 4 };
        for (int page = 0; page < titles.length; page++) {
            // Each page is reached with DOWN presses from the top, so the help menu is expected to
            // reopen with its cursor on the first item.
            for (int index = 0; index < page; index++) {
                device.press(GameDevice.DOWN);
            }
            device.press(GameDevice.SELECT);
            device.waitForScreen(screens[page]);
            assertTrue(device.shows(titles[page]));
            if (page < 2) {
                // The first two pages run past seven lines. DOWN scrolls by 4 and changes the text
                // at index 1, and UP scrolls back to 0.
                assertTrue(titles[page] + " is long", canvas.lineCount > 7);
                String firstLine = device.texts().get(1).string();
                device.press(GameDevice.DOWN);
                assertEquals(4, canvas.menuScroll);
                device.waitUntil("the page scrolls", () -> !device.texts().get(1).string().equals(firstLine));
                device.press(GameDevice.UP);
                assertEquals(0, canvas.menuScroll);
            } else {
                assertTrue("the version shows", device.shows("Version 1.0.0"));
                assertFalse(device.shows("#"));
            }
            device.press(GameDevice.SOFT_RIGHT);
            device.waitForScreen(7);
        }
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(1);
    }

    @Test
    public void exitOffersTheFullGameThenAsksAndEnds() throws Exception {
        GameDevice device = GameDevice.atMainMenu(true);
        OfferGameCanvas canvas = GameDevice.canvas();
        // Cleared so that the single request counted at the end can only be the full-game link.
        device.platformRequests.clear();
        device.press(GameDevice.UP);
        device.press(GameDevice.SELECT);
        device.waitUntil("buy the full game is asked", () -> device.shows("Buy the full game?"));
        device.press(GameDevice.SOFT_LEFT);
        device.waitForScreen(1);
        assertEquals(List.of("http://localhost:" + GameDevice.server().getAddress().getPort() + "/fullgame"), device.platformRequests);

        device.press(GameDevice.UP);
        device.press(GameDevice.SELECT);
        device.waitUntil("buy the full game is asked", () -> device.shows("Buy the full game?"));
        // Declining the offer leads to the exit question. SOFT_RIGHT there says no and returns to
        // the menu, while SOFT_LEFT says yes and ends the program, leaving canvas null.
        device.press(GameDevice.SOFT_RIGHT);
        device.waitUntil("exit is asked", () -> device.shows("Do you really want to exit"));
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(1);

        device.press(GameDevice.UP);
        device.press(GameDevice.SELECT);
        device.press(GameDevice.SOFT_RIGHT);
        device.waitUntil("exit is asked", () -> device.shows("Do you really want to exit"));
        device.press(GameDevice.SOFT_LEFT);
        device.waitUntil("the program ends", () -> GameDevice.canvas() == null);
        assertNull(GameDevice.canvas());
        assertEquals(1, device.platformRequests.size());
    }

    @Test
    public void aWiderDisplayShowsTheLandscapeMessageUntilItIsNarrowAgain() throws Exception {
        GameDevice device = GameDevice.atMainMenu(true);
        OfferGameCanvas canvas = GameDevice.canvas();
        // At 320 by 240 the display is wider than tall, so the message replaces the menu. Once it
        // is narrow again the menu returns and still takes keys, starting from item 0.
        device.resize(320, 240);
        device.waitUntil("the landscape message shows", () -> device.shows("This game does not support"));
        assertFalse(device.shows("Play"));
        device.resize(240, 320);
        device.waitUntil("the menu shows again", () -> device.shows("Play") && !device.shows("This game does not support"));
        device.press(GameDevice.DOWN);
        assertEquals(1, canvas.selectedItem);
    }
}
