/*
 * Plays two games to the end, enters the player's details on screen 11, passes the terms screen 12
 * and checks the ranked list on screen 9. The second game, after a restart, expects the saved
 * details and the opt-out to come back already filled in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class SubmitScoreTest {
    @Test
    public void twoScoresAreRankedAndTheDetailsComeBackAfterARestart() throws Exception {
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.playToGameOver(0);
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(1);
        device.waitForScreen(11);
        device.type("Ann");
        device.press(GameDevice.DOWN);
        device.type("ann@example.org");
        // Back on the name field, CLEAR deletes the last letter and typing 'n' restores it, so the
        // name is still Ann.
        device.press(GameDevice.UP);
        device.press(GameDevice.CLEAR);
        device.type("n");
        device.press(GameDevice.DOWN);
        device.press(GameDevice.DOWN);
        device.type("555");
        device.waitUntil("the details show", () -> device.shows("Ann") && device.shows("ann@example.org") && device.shows("555"));
        device.press(GameDevice.SOFT_LEFT);
        device.waitForScreen(12);
        assertEquals("ann@example.org", canvas.email);
        assertEquals("555", canvas.phoneNumber);
        assertEquals("the submit key shows", 2, canvas.softKeyLeft);

        // Two DOWNs bring the cursor back to item 0, so screen 12 holds two items: the terms, with
        // the opt-in below.
        device.press(GameDevice.DOWN);
        device.press(GameDevice.DOWN);
        assertEquals(0, canvas.selectedItem);
        device.press(GameDevice.SELECT);
        // Unticking the terms hides the submit key, and SOFT_LEFT then does nothing until SELECT
        // ticks them again.
        assertFalse(canvas.termsAccepted);
        assertEquals("the submit key is hidden", -1, canvas.softKeyLeft);
        device.press(GameDevice.SOFT_LEFT);
        device.press(GameDevice.SELECT);
        assertEquals(12, canvas.screenState);
        assertEquals(2, canvas.softKeyLeft);
        device.press(GameDevice.DOWN);
        device.press(GameDevice.SELECT);
        assertFalse("opted out", canvas.optIn);
        device.press(GameDevice.SOFT_LEFT);
        device.waitForScreen(9);
        device.waitUntil("the rank shows", () -> device.shows("Your rank: 1"));
        // The list reads title, rank and page, then each entry's rank, name and score.
        assertEquals(List.of("High Scores", "Your rank: 1", "Page 1", "1", "Ann", "0"), strings(device));

        // Starts again at the main menu; from here the canvas is read afresh through
        // GameDevice.canvas().
        GameDevice.atMainMenu(false);
        device.playToGameOver(1);
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(11);
        device.waitUntil("the saved details show", () -> device.shows("Ann") && device.shows("ann@example.org") && device.shows("555"));
        assertFalse("the opt-out is remembered", GameDevice.canvas().optIn);
        // Three CLEARs empty the three-letter name.
        device.press(GameDevice.CLEAR);
        device.press(GameDevice.CLEAR);
        device.press(GameDevice.CLEAR);
        device.type("Bob");
        device.press(GameDevice.SOFT_LEFT);
        device.waitForScreen(12);
        device.press(GameDevice.SOFT_LEFT);
        device.waitForScreen(9);
        device.waitUntil("the rank shows", () -> device.shows("Your rank: 1"));
        // Bob's score of 1 ranks first and Ann's 0 second.
        assertEquals(List.of("High Scores", "Your rank: 1", "Page 1", "1", "Bob", "1", "2", "Ann", "0"), strings(device));
    }

    private static List<String> strings(GameDevice device) {
        return device.texts().stream().map(GameDevice.Text::string).filter(string -> !string.isEmpty()).collect(Collectors.toList());
    }
}
