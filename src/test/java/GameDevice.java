import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game in MicroEmulator's 240x320 device, without a window: keys go in as the emulator's
 * keyboard hands them on, and the texts that each painted frame draws come out.
 */
class GameDevice {
    /**
     * The key codes this device sends; keyPressed maps SELECT to bit 21, SOFT_LEFT to 27,
     * SOFT_RIGHT to 29 and CLEAR to 15.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    /** A text drawn: its string and its left and right edges. */
    record Text(String string, int left, int right) {
    }

    /** What a painted frame of a screen (OfferGameCanvas.screenState) drew. */
    private record Frame(int screen, List<Text> texts, List<Object> images) {
    }

    final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /**
     * volatile: the emulator's paint thread writes it while the test thread polls it.
     */
    private volatile Frame lastFrame = new Frame(-1, List.of(), List.of());
    private final Common emulator;
    /**
     * One emulator per JVM: later starts restart the game in it.
     */
    private static GameDevice running;
    private static HttpServer server;

    /** The game started afresh: the first time in this JVM, then by ending it and starting it again. */
    static GameDevice start(int serverPort) throws Exception {
        if (running == null) {
            running = new GameDevice(serverPort);
        } else {
            running.restart();
        }
        return running;
    }

    /** The server stand-in of this JVM, on a free loopback port. */
    static HttpServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the device reads it back to point the JAD
            // at it.
            server = GameServer.start(0, Paths.get("stubs"));
        }
        return server;
    }

    /** The game started afresh against the server stand-in, at its main menu. */
    static GameDevice atMainMenu(boolean sound) throws Exception {
        GameDevice device = start(server().getAddress().getPort());
        device.toMainMenu(sound);
        return device;
    }

    /** Starts the game with the JAD's URLs pointed at a server on this port. */
    private GameDevice(int serverPort) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/PenaltyKick.jad")), StandardCharsets.UTF_8);
        File jadFile = File.createTempFile("game", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.replace("localhost:8180", "localhost:" + serverPort).getBytes(StandardCharsets.UTF_8));

        J2SEInputMethod inputMethod = new J2SEInputMethod();
        J2SEFontManager fontManager = new J2SEFontManager();
        // No window: every repaint request paints straight into an off-screen frame.
        DisplayComponent display = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener listener) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
            }

            public MutableImage getDisplayImage() {
                return null;
            }

            public void repaintRequest(int x, int y, int width, int height) {
                paintFrame();
            }
        };
        EmulatorContext context = new EmulatorContext() {
            private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // Requests are only recorded; false tells the game that it need not exit for them.
                return false;
            }
        };
        emulator = new Common(context);
        // --rms memory keeps records for this JVM only, so they survive restart but not a new run.
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "PenaltyKickMIDlet", "--propertiesjad", jadFile.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Without this wait a first key could find no canvas.
        waitUntil("the canvas shows", () -> canvas() != null && canvas().isShown());
    }

    private void paintFrame() {
        DisplayAccess access = displayAccess();
        if (access == null || access.getCurrent() == null) {
            return;
        }
        DeviceDisplay deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
        // A fresh image for each frame, so nothing of the frame before remains.
        J2SEMutableImage image = new J2SEMutableImage(deviceDisplay.getFullWidth(), deviceDisplay.getFullHeight());
        List<Text> frame = new ArrayList<>();
        Graphics2D graphics = (Graphics2D) image.getImage().getGraphics();
        graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        List<Object> images = new ArrayList<>();
        access.paint(new J2SEDisplayGraphics(graphics, image) {
            public void drawImage(javax.microedition.lcdui.Image drawn, int x, int y, int anchor) {
                images.add(drawn);
                super.drawImage(drawn, x, y, anchor);
            }

            public void drawString(String string, int x, int y, int anchor) {
                int width = getFont().stringWidth(string);
                // Left edge from the anchor: HCENTER takes off half the width, RIGHT all of it.
                // Example: a text 20 wide centred at 120 spans 110 to 130.
                int left = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
                frame.add(new Text(string, left, left + width));
                super.drawString(string, x, y, anchor);
            }
        });
        // Built whole and published in one write, so a reader never sees a half-filled frame.
        lastFrame = new Frame(canvas() == null ? -1 : canvas().currentScreen, frame, images);
    }

    private static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The game's canvas, while its MIDlet runs. */
    static OfferGameCanvas canvas() {
        DisplayAccess access = displayAccess();
        // null while no game canvas is current, for example while the launcher shows.
        return access != null && access.getCurrent() instanceof OfferGameCanvas ? (OfferGameCanvas) access.getCurrent() : null;
    }

    /** Starts the game again, as a phone does after it was ended; the record stores stay. */
    void restart() throws Exception {
        OfferGameCanvas before = canvas();
        // At the launcher already, after the game ended itself, there is nothing to destroy.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher)) {
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        waitUntil("the emulator's launcher shows", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        emulator.initMIDlet(true);
        // The old canvas must not pass for the new game.
        waitUntil("the game starts again", () -> canvas() != null && canvas() != before && canvas().isShown());
    }

    /** Presses a key (a MIDP key code) and lets it go once the game has read it. */
    void press(int keyCode) {
        OfferGameCanvas canvas = canvas();
        CountDownLatch delivered = new CountDownLatch(1);
        displayAccess().keyPressed(keyCode);
        // The latch waits for the display's serial queue to reach this point after the key.
        displayAccess().getDisplay().callSerially(delivered::countDown);
        try {
            delivered.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The key is held until the game has changed canvas.keyCode from the pressed code, or this
        // times out.
        waitUntil("key " + keyCode + " is handled", () -> canvas.keyCode != keyCode);
        displayAccess().keyReleased(keyCode);
    }

    void type(String text) {
        for (char c : text.toCharArray()) {
            // Each character's code is pressed as a key code; PlayerInfo types codes 32 to 126 as
            // themselves.
            press(c);
        }
    }

    /** Resizes the display, as the emulator's Resize does. */
    void resize(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        // sizeChanged tells the canvas about the new size, as a real resize would.
        displayAccess().sizeChanged();
    }

    /** The texts of the last painted frame. */
    List<Text> texts() {
        return lastFrame.texts;
    }

    /** Waits until a frame of that screen (OfferGameCanvas.screenState) is painted. */
    void waitForScreen(int screen) {
        waitUntil("screen " + screen + " shows", () -> lastFrame.screen == screen);
    }

    /** Whether the last painted frame drew this image. */
    boolean shows(javax.microedition.lcdui.Image image) {
        return lastFrame.images.contains(image);
    }

    /** Whether the last painted frame drew a text that contains this. */
    boolean shows(String part) {
        return lastFrame.texts.stream().anyMatch(text -> text.string().contains(part));
    }

    void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 5000);
    }

    void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms while the game changes state on its own threads.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Shoots from the game screen: a goal aims at the side and high, which the keeper's dive never
     * meets; a save aims at the centre and low, where the keeper stays.
     */
    void shoot(boolean goal) {
        OfferGameCanvas canvas = canvas();
        // Screen 2 with subState 0 is the point where a new shot may start.
        waitUntil("the shot can start", () -> canvas.screenState == 2 && canvas.subState == 0);
        // The count before the kick lets the wait below tell when this shot is scored.
        int shots = canvas.winCount + canvas.loseCount;
        press(SELECT);
        int direction = goal ? 35 : 15;
        // The press goes in only when the meter shows the wanted value; a value the meter skips
        // times out.
        waitUntil("the direction meter rises to " + direction, () -> canvas.swingX == direction && canvas.stateTimer < 50);
        press(SELECT);
        // A save takes no wait for the height, so it is pressed before the height rises.
        if (goal) {
            waitUntil("the height meter rises to 40", () -> canvas.swingY == 40 && canvas.stateTimer < 50);
        }
        press(SELECT);
        waitUntil("the shot counts", () -> canvas.winCount + canvas.loseCount == shots + 1);
        // Screen 15, the game over, may follow a shot instead of a new one.
        waitUntil("the shot ends", () -> canvas.subState == 0 || canvas.screenState == 15);
    }

    /** From the main menu to the game with the first player. */
    void toGame() {
        press(SELECT);
        waitForScreen(10);
        press(SELECT);
        waitForScreen(2);
    }

    /** Plays from the main menu with the first player until the game is over. */
    void playToGameOver(int goals) {
        toGame();
        for (int index = 0; index < goals; index++) {
            shoot(true);
        }
        // Saves until the game leaves screen 2; the game decides how many that takes.
        while (canvas().screenState == 2) {
            shoot(false);
        }
        waitUntil("the game is over", () -> canvas().screenState == 15);
    }

    /** From the game over to the high scores: the details typed into the empty form, the terms accepted as they are. */
    void submit(String name, String email, String phone) {
        press(SOFT_RIGHT);
        waitForScreen(11);
        // Each detail is typed into the field in focus and DOWN moves on, so the form must start
        // empty, with the name in focus.
        for (String detail : new String[] { name, email, phone }) {
            type(detail);
            press(DOWN);
        }
        // SOFT_LEFT sends 27, which leaves the form for screen 12.
        press(SOFT_LEFT);
        waitForScreen(12);
        press(SOFT_LEFT);
        waitForScreen(9);
    }

    /** From the offer screen to the main menu, with sound on or off; an offer that ends the game is passed by. */
    void toMainMenu(boolean sound) throws Exception {
        // The longer timeout gives the offer time to load.
        waitUntil("the offer or the demo ad can be left", () -> canvas().offerLoaded || canvas().demoMode, 15000);
        if (canvas().updateFlag.equals("1")) {
            restart();
            toMainMenu(sound);
            return;
        }
        press(SOFT_RIGHT);
        waitForScreen(14);
        // At screen 14 SOFT_LEFT turns sound on and SOFT_RIGHT turns it off.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitForScreen(13);
        press(SELECT);
        waitForScreen(1);
    }
}
