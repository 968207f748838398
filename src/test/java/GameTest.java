/*
 * Drives the game through GameDevice key presses and checks the canvas's public fields and static
 * animations: choosing a player, the two-meter shot, scoring, game over, pausing and sound. Each
 * test starts from atMainMenu, takes the canvas from GameDevice.canvas(), and waits for a screen
 * or a condition before reading anything that changes over time. Values read straight after press
 * rely on the key being handled by then. Screen numbers are paired with the texts the tests see on
 * them: 10 with "Select your player", 6 with Resume, and 15 with "Play Again".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameTest {
    @Test
    public void thePlayersCycleAndTheChosenOneKicks() throws Exception {
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.press(GameDevice.SELECT);
        device.waitForScreen(10);
        assertTrue(device.shows("Select your player"));
        // Starting at player 0, RIGHT, '6' and '#' step forward and LEFT, '4' and '*' step back
        // over three players, wrapping at both ends: three RIGHTs give 1, 2, 0, and '*' at 0 gives
        // 2.
        int[] keys = { GameDevice.RIGHT, GameDevice.RIGHT, GameDevice.RIGHT, GameDevice.LEFT, '4', '6', '#', '*' };
        int[] players = { 1, 2, 0, 2, 1, 2, 0, 2 };
        for (int index = 0; index < keys.length; index++) {
            device.press(keys[index]);
            assertEquals("after key " + keys[index], players[index], canvas.playerIndex);
        }
        // Leaving to the menu at screen 1 and coming back resets the choice to player 0, so it is
        // not kept between visits.
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(1);
        device.press(GameDevice.SELECT);
        device.waitForScreen(10);
        assertEquals(0, canvas.playerIndex);
        device.press(GameDevice.LEFT);
        assertEquals(2, canvas.playerIndex);
        device.press(GameDevice.SELECT);
        device.waitForScreen(2);
        // Only the kick animation of set 2, the chosen player, has run past step 7; set 0's is
        // still at step 0.
        device.shoot(false);
        assertTrue(OfferGameCanvas.animations[2][0].getCurrentStep() > 7);
        assertEquals(0, OfferGameCanvas.animations[0][0].getCurrentStep());
    }

    @Test
    public void aShotRunsItsMetersKickBallAndDive() throws Exception {
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.toGame();
        device.press(GameDevice.SELECT);
        assertEquals(1, canvas.subState);
        assertEquals(0, canvas.swingY);
        // Waits for the direction meter at swingX 40 before locking it with '5', which gives the
        // side shot that the low-dive check below expects.
        device.waitUntil("the direction meter swings to the side", () -> canvas.swingX == 40 && canvas.stateTimer < 50);
        // '5' locks the direction just as SELECT would, moving on to subState 2.
        device.press('5');
        assertEquals(2, canvas.subState);
        int direction = canvas.swingX;
        device.waitUntil("the height meter rises", () -> canvas.swingY == 5 && canvas.stateTimer < 50);
        assertEquals("the direction stays", direction, canvas.swingX);
        device.press(GameDevice.SELECT);
        assertEquals(4, canvas.subState);
        // With swingY at 5 the height is 5 / 5 = 1, which the end of the test checks is below 4.
        int height = canvas.swingY / 5;
        assertEquals("a low shot to the side: the low dive", 0, OfferGameCanvas.animations[4][1].getFrame());
        assertEquals("the dive is mirrored to the right", 2, canvas.keeperTransform);

        // Records the kicker step, ball y and keeper step every 5 ms until subState leaves 4; the
        // three are read one after another, not as one snapshot.
        List<int[]> samples = new ArrayList<>();
        while (canvas.subState == 4) {
            samples.add(new int[] { OfferGameCanvas.animations[0][0].getCurrentStep(), canvas.ballY, OfferGameCanvas.animations[4][1].getCurrentStep() });
            Thread.sleep(5);
        }
        for (int[] sample : samples) {
            // Before kicker step 5 the ball must stay at rest, at half the screen height plus 70.
            if (sample[0] < 5) {
                assertEquals("the ball waits for step 5", (canvas.getScreenHeight() >> 1) + 70, sample[1]);
            }
            if (sample[2] > 0) {
                assertTrue("the keeper dives from step 7", sample[0] >= 7);
            }
        }
        assertTrue("the ball flew", samples.stream().anyMatch(sample -> sample[1] < 200));
        assertTrue("the keeper dived", samples.stream().anyMatch(sample -> sample[2] > 0));
        // Each shot adds exactly one result, and subState drops back to 0, ready for the next
        // shot.
        assertEquals(1, canvas.winCount + canvas.loseCount);
        assertTrue(height < 4);
        assertEquals(0, canvas.subState);
    }

    @Test
    public void aHighShotToTheSideScoresAndACentralShotIsSaved() throws Exception {
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.toGame();
        // shoot(true) is expected to score, with keeper frame 2; shoot(false) to be saved, with
        // frame 4. The counters add up across both shots.
        device.shoot(true);
        assertEquals(2, OfferGameCanvas.animations[4][1].getFrame());
        assertEquals(1, canvas.winCount);
        assertEquals(0, canvas.loseCount);
        device.shoot(false);
        assertEquals(4, OfferGameCanvas.animations[4][1].getFrame());
        assertEquals(1, canvas.winCount);
        assertEquals(1, canvas.loseCount);
    }

    @Test
    public void fiveSavesEndTheGameAndSelectPlaysAgain() throws Exception {
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        // Argument 1 ends the game with one goal and five saves, as loseCount and the game-over
        // text confirm.
        device.playToGameOver(1);
        device.waitForScreen(15);
        assertEquals(5, canvas.loseCount);
        assertTrue(device.shows("Play Again"));
        assertTrue(device.shows("Game over. Your score: 1"));
        device.press(GameDevice.SELECT);
        device.waitForScreen(2);
        assertEquals(0, canvas.winCount);
        assertEquals(0, canvas.loseCount);
        assertEquals(0, canvas.subState);
    }

    @Test
    public void backPausesTheGameAndHidingTheCanvasToo() throws Exception {
        GameDevice device = GameDevice.atMainMenu(false);
        OfferGameCanvas canvas = GameDevice.canvas();
        device.toGame();
        device.press(GameDevice.SELECT);
        // Pausing mid-shot and then resuming keeps subState 1, so the shot carries on from where
        // it was.
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(6);
        assertTrue(device.shows("Resume") && device.shows("Sound Off") && device.shows("Main Menu"));
        device.press(GameDevice.SELECT);
        device.waitForScreen(2);
        assertEquals("the shot goes on", 1, canvas.subState);

        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(6);
        // In the pause menu the second item toggles sound and the third returns to the main menu,
        // which resets the shot state.
        device.press(GameDevice.DOWN);
        device.press(GameDevice.SELECT);
        device.waitUntil("sound shows on", () -> device.shows("Sound On"));
        assertTrue(OfferGameCanvas.soundOn);
        device.press(GameDevice.DOWN);
        device.press(GameDevice.SELECT);
        device.waitForScreen(1);
        assertEquals(0, canvas.subState);

        device.toGame();
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(canvas.midlet);
        // Covering the canvas with another Form moves it to screen 6 and stops the sound player.
        // Showing the canvas again keeps it on the pause menu.
        display.setCurrent(new Form("a call"));
        device.waitUntil("hiding pauses the game", () -> canvas.screenState == 6);
        assertEquals(-1, canvas.soundPlayer.current);
        display.setCurrent(canvas);
        device.waitForScreen(6);
        assertTrue(device.shows("Resume"));
    }

    @Test
    public void soundPlaysAtTheTitleAndEachResultOnlyWhileOn() throws Exception {
        GameDevice device = GameDevice.atMainMenu(true);
        OfferGameCanvas canvas = GameDevice.canvas();
        // soundPlayer.current holds the index of the sound playing, or -1 for none: 0 at the
        // title, 1 after a result.
        assertEquals("the title sound", 0, canvas.soundPlayer.current);
        device.toGame();
        assertEquals("entering the game stops it", -1, canvas.soundPlayer.current);
        device.shoot(true);
        assertEquals("the result sound", 1, canvas.soundPlayer.current);
        device.press(GameDevice.SOFT_RIGHT);
        device.waitForScreen(6);
        assertEquals("pausing stops it", -1, canvas.soundPlayer.current);
        // Sound is switched off from the pause menu, then UP reaches Resume. The next result must
        // then play nothing.
        device.press(GameDevice.DOWN);
        device.press(GameDevice.SELECT);
        assertFalse(OfferGameCanvas.soundOn);
        device.press(GameDevice.UP);
        device.press(GameDevice.SELECT);
        device.waitForScreen(2);
        device.shoot(false);
        assertEquals("no sound while it is off", -1, canvas.soundPlayer.current);
    }
}
