/*
 * Runs a MIDP game canvas. It first shows a downloaded game offer, then loads resources behind a
 * progress bar and runs a menu-driven shooting game. In that game a ball is aimed with swinging
 * direction and height meters against an opponent sprite, and scores are posted to an online list.
 * Each tick, onTick advances the frame and, once the current screen has painted, handleInput reads
 * keys and changes the byte screenState. paintScreen notices the change, calls applyScreenState to
 * reset soft keys and menu fields, then dispatches to that screen's painter. The offer screen
 * reads a '~'-separated reply from the connection opened in handleStateChange and keeps the last
 * ad id in a record store. Scores travel over HTTP through loadPage, which fills scoreEntries for
 * paintScores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Relies on GameCanvasBase for frame timing, key state through isKeyDown and clearInput, text
 * drawing, strings by id through getText, and the record buffer helpers that persistSettings uses.
 */
public class OfferGameCanvas extends GameCanvasBase {
    private static SpriteData[] titleSprites;
    private static SpriteData[] cursorSprites;
    private static SpriteData[] soundSprites;
    private static SpriteData[] menuSprites;
    private static SpriteData[] helpSprites;
    private static SpriteData[] buttonSprites;
    private static SpriteData[] sliderSprites;
    private BitmapFont font;
    private BitmapFont highlightFont;
    private TextRenderer textRenderer;
    /**
     * Refreshed from getFrameTime on every tick and passed to each Animation.advance call, so all
     * animations step by the same frame time.
     */
    int frameTime;
    PlayerInfo playerInfo;   //for adding user information
    SoundPlayer soundPlayer;
    Image backgroundImage = null;
    Image offerImage = null;
    Image buttonImage = null;
    Image labelImage = null;
    Image goImage = null;
    Image skipImage = null;
    Image exitImage = null;
    HttpConnection connection = null;
    DataInputStream inputStream = null;
    ByteArrayOutputStream responseBuffer = null;
    /**
     * Starts as a single space, which paintOffer treats as "no reply read yet" and skips the
     * parsing step.
     */
    String responseText = " ";
    /**
     * Time of the first "Please wait" paint; the offer screen falls back to the Demo-Ad text once
     * 10000 ms pass from it without an offer.
     */
    long time = 0;
    /**
     * Raw code of the last key press, which handleInput compares with 112 and 113 and then resets
     * to -100 at the end of every input pass, so one press acts only once.
     */
    int keyCode = -100;
    /**
     * Shot phase on screen 2: 0 waiting, 1 direction meter swinging, 2 height meter swinging, 4
     * ball in flight. paintGame also draws a case 3 with a power bar.
     */
    byte subState = 0;
    byte pendingState = -1;
    byte lastState = -1;
    /**
     * Set once a shot has been scored as a win, so checkResult does not count the same shot twice
     * while the ball keeps moving.
     */
    boolean shotDone = false;
    int pendingScreen = -1;
    int pendingCommand = -1;
    /**
     * paintScreen compares screenState with currentScreen to detect a screen change;
     * previousScreen then keeps the screen that was left, which help pages return to and
     * paintScores checks.
     */
    byte currentScreen = -1;
    byte previousScreen = -1;
    /**
     * Shared step counter: on the loading screen it is the progress bar width in pixels, and
     * during a shot it drives the back-and-forth swing of whichever meter is active.
     */
    int stateTimer = 0;
    Timer timer = new Timer();          // runs the menus' delayed tasks
    /**
     * Rows by sprite group: 0 to 2 hold the three characters, 3 the ball and shadow used by
     * drawBall, 4 the opponent, 5 buttons, labels and badges, 6 the meters. paintLoading replaces
     * each row with an array sized to its sprite count.
     */
    public static Animation[][] animations;
    public static FrameSet[] frameSets;
    /**
     * Resource ids of the three selectable characters; playerIndex 0 to 2 picks one, and
     * frameSets[playerIndex] then draws it.
     */
    public static int[] spriteIds = {
        0x1003, 0x1004, 0x1005
    };
    byte playerIndex = 0;
    /**
     * Starts at 16, so the first paint finds currentScreen -1, runs applyScreenState and shows the
     * offer screen.
     */
    byte screenState = 16;
    Image introBackground;
    int selectedItem = 0;
    int menuY = 0;
    /**
     * Cleared on every screen change and set after each paint; onTick reads input only when it is
     * set, so keys are never handled for a screen that has not been painted yet.
     */
    boolean drawnOnce = false;
    /**
     * Mirror or no transform for the opponent animation, picked from the direction meter when a
     * shot is launched.
     */
    int keeperTransform = 0;
    /**
     * Highest selectable index rather than the item count: prevSelection and nextSelection wrap
     * between 0 and this value, so 3 gives four items.
     */
    byte menuCount = 0;
    /**
     * -1 while the shot is undecided; checkResult turns it into 0 for a win or 1 for a loss, and
     * drawBall pins the ball to the opponent on 1.
     */
    byte animResult = -1;
    /**
     * Wins are shown as a number by drawScore; five losses end the game in updateBall.
     */
    int winCount = 0;
    int loseCount = 0;
    /**
     * Static so the sound choice made on screen 14 and toggled in the menus lasts for the whole
     * run.
     */
    static boolean soundOn = false;
    int menuStartX = 0;
    int menuStartY = 0;
    /**
     * Each value is a sprite index for drawSoftKeys, and -1 hides the key; the left key is drawn
     * only for 2, the right key only for 0, 1 or 3.
     */
    int softKeyRight = -1;
    int softKeyLeft = -1;
    boolean busy = false;

    String email = "";
    String phoneNumber = "";

    Image titleImage, introImage;

    /**
     * Used as both x and y of the banner sprite drawn by drawMenu and paintBackdrop.
     */
    int labelY = 105;
    int unusedOffset = 70;

    /**
     * Latches true once the offer icon has been downloaded; from then on paintOffer draws the full
     * offer and handleInput accepts keys on screen 16.
     */
    boolean offerLoaded = false;
    /**
     * Set after the 10 second wait with no offer, when paintOffer shows the Demo-Ad property text
     * instead; it also stops further download attempts.
     */
    boolean demoMode = false;
    /**
     * Keeps paintOffer from reopening the icon URL on every paint once the icon connection has
     * been opened.
     */
    boolean linkOpened = false;
    String gameName = "";
    String iconUrl = "";
    String gameDescription = "";
    String demoAdLink = "";
    String updateFlag = "";
    Image iconImage = null;
    boolean drawingDescription = false;
    /**
     * Sent as the lastad query value; persistData(0) loads it before the request and the first
     * field of the reply replaces it.
     */
    String lastAdId = "0";
    /**
     * Tells the confirm screen (5) whether it was reached from the main menu's fourth item, which
     * changes its text and what its keys do.
     */
    boolean fullGameRequested = false;

    /**
     * Meter values that swing between 0 and 50 in steps of 5; dividing by 5 gives the 0 to 10
     * scale used for the shot's direction and height.
     */
    byte swingX = 0;
    byte swingY = 0;
    byte powerBar = 0;
    /**
     * Ball position during flight; ballY moves halfway toward the target height on each frame.
     */
    int ballX = 0;
    int ballY = 0;
    /**
     * Rest position of the ball and the base point of the flight path and meters; always reset to
     * half screen width minus 10 and half screen height plus 70.
     */
    int aimX = 0;
    int aimY = 0;
    int targetY = 0;
    boolean animDone = false;
    /**
     * Shadow y, set to ballY plus swingY plus 18 during flight; checkResult decides the shot once
     * it passes above keeperY.
     */
    int shadowY = 0;
    int characterX = -23;
    int characterY = 54;
    int keeperX = 120;
    int keeperY = 170;
    String resultText = "";
    int unusedCounter = 0;
    boolean gotLoss = false;
    boolean sfxFlag = false;
    /**
     * Zero-based page of five score entries; rank r lies on page (r - 1) / 5.
     */
    public int pageIndex = 0;
    public boolean scoreLoaded = false;
    /**
     * False while a score request is pending; paintScores shows "Loading.." and blocks paging
     * until a fetch, parse or submit sets it.
     */
    boolean dataReady = false;
    /**
     * Raw score reply: parsePageCount strips its leading total field in place, then
     * parseScoreLines reads entries from what remains.
     */
    private String scoreData = "";
    public boolean networkError = false;
    String errorText = "";
    /**
     * Rank returned by the submit request, shown in place of '*' in screen 9 text.
     */
    int scoreRank;
    /**
     * True when the current page holds the final entries; it hides the right arrow and blocks
     * paging forward.
     */
    public boolean lastPage = false;
    /**
     * Entries of the current page as "name:score" strings, at most five.
     */
    public static String[] scoreEntries;
    int requestType = 0;
    /**
     * List geometry computed once by layoutRows during loading and used by paintScores.
     */
    int listPadding;
    int listTop;
    int listWidth;
    int listHeight;
    int rowCount;
    int rowHeight;
    int tickCount = 0;
    /**
     * Line height and the width of the last measured character, both set inside drawWrappedText.
     */
    byte lineHeight;
    byte charWidth;
    /**
     * Wrapped line count from the last drawWrappedText call, used by handleInput to limit downward
     * scrolling.
     */
    int lineCount = 0;
    /**
     * Index of the first wrapped line shown; drawWrappedText raises negative values to 0 and
     * resets it when all lines fit.
     */
    int menuScroll = 0;
    int textX;
    int arrowX = 0;
    int arrowY = 0;

    /**
     * Counts terms screen paints so the selection frame is drawn on every second one.
     */
    int frameCounter = 0;
    /**
     * Both checkboxes start ticked; unticking terms hides the left soft key and blocks accepting
     * on screen 12.
     */
    boolean termsAccepted = true;
    boolean optIn = true;
    boolean saveLoaded = false;

    /**
     * Each helper gets this canvas, and they are built before any state change, so PlayerInfo and
     * SoundPlayer exist when screens and sounds need them.
     */
    public OfferGameCanvas(MIDlet midlet) {
        super(midlet);
        textRenderer = new TextRenderer(this);
        playerInfo = new PlayerInfo(this);
        soundPlayer = new SoundPlayer(this);
    }

    /**
     * Code 0 sets up fonts, sprite arrays and the offer request; code 1 stops sound and sends a
     * running game to the pause menu. The base handler always runs afterwards.
     */
    public void handleStateChange(int stateChangeCode) {
        if (stateChangeCode == 0) {
            this.setFrameRate(100);
            // use bitmap font
            font = BitmapFont.create(0, 0);
            highlightFont = BitmapFont.create(5, 0xfff8dc);
            this.setLayerFlags(0x1800);
            // Seven sprite groups; the 100-slot rows are placeholders that paintLoading replaces
            // with arrays sized to each group's sprite count.
            frameSets = new FrameSet[7];
            animations = new Animation[7][100];

            introImage = ResourceLoader.getImage(0x2400);
            loadImages();
            try {
                // Must run before the URL is built so the saved lastAdId is sent instead of the
                // default "0".
                persistData(0);                 // load saved data
                // The GAME-NAME property supplies the base of the request, and version and last ad
                // id are added as query values. Only the connection is opened here; paintOffer
                // reads the reply on later paints.
                String offerUrl = super.midlet.getAppProperty("GAME-NAME") + "&appversion=" + super.midlet.getAppProperty("MIDlet-Version") + "&lastad=" + lastAdId;
                System.out.println("name  " + offerUrl);
                connection = (HttpConnection) Connector.open(offerUrl);

            } catch (Exception e) {
                System.out.println("here we arrived  " + e);
            }

        } else if (stateChangeCode == 1) {
            soundPlayer.stop();
            // Only a running game is redirected to pause; other screens stay as they are.
            if (screenState == 2) {
                screenState = 6;
            }
        }
        super.handleStateChange(stateChangeCode);
    }

    /**
     * Each image loads only while its field is null, so repeated calls skip those already loaded;
     * all loads share one try, so a failed image leaves the ones after it null.
     */
    private void loadImages() {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/GameOffer_BG.png");
            }
            if (offerImage == null) {
                offerImage = Image.createImage("/TodaysOffer.png");
            }
            if (buttonImage == null) {
                buttonImage = Image.createImage("/GameOffer_Button.png");
            }
            if (labelImage == null) {
                labelImage = Image.createImage("/GameOffer_Lable.png");
            }
            if (goImage == null) {
                goImage = Image.createImage("/Go.png");
            }
            if (skipImage == null) {
                skipImage = Image.createImage("/Skip.png");
            }
            if (exitImage == null) {
                exitImage = Image.createImage("/GameOffer_exit.png");
            }

        } catch (Exception e) {
            System.out.println("Exception at Load Images" + e);
        }
    }

    protected void keyPressed(int keyCode) {
        // Keeps the raw code for the 112 and 113 checks in handleInput before the base class
        // records the press.
        this.keyCode = keyCode;
        super.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    /**
     * Input is read only after the current screen has been painted once, so a key press never acts
     * on a screen whose applyScreenState setup has not run.
     */
    public void onTick() {
        frameTime = this.getFrameTime();
        this.updateFrame();
        if (drawnOnce) {
            handleInput();
        }
    }

    public void paintScreen(Graphics g) {

        // When the display limit is over 240 only the "not supported" message is drawn; returning
        // here also postpones the screen change logic until the mode is left.
        if (this.getDisplayLimit() > 240) {
            g.setColor(0x000000);
            g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            g.setColor(0x0000ff);
            g.drawString("This game does not support", (this.getScreenWidth() >> 1) - 95, (this.getScreenHeight() >> 1) - 25, 20);

            g.drawString("this mode. Kindly slide", (this.getScreenWidth() >> 1) - 85, (this.getScreenHeight() >> 1) - 5, 20);
            g.drawString("back to resume", (this.getScreenWidth() >> 1) - 75, (this.getScreenHeight() >> 1) + 15, 20);
            return;
        }
        // Setup runs during paint, so soft keys and menu fields are reset before the new screen's
        // first frame is drawn.
        if (currentScreen != screenState) {
            previousScreen = currentScreen;
            currentScreen = screenState;
            applyScreenState();
            drawnOnce = false;
        }

        switch (screenState) {
            case 0:
                paintLoading(g);
                break;
            case 1:
                paintMenu(g);
                break;
            case 2:
                paintGame(g);
                break;
            case 3:
            case 4:
            case 8:
                paintHelpPage(g);
                break;
            case 5:
                paintConfirm(g);
                break;
            case 6:
                paintPauseMenu(g);
                break;
            case 7:
                paintHelpMenu(g);
                break;
            case 9:
                paintScores(g);
                break;
            case 10:
                paintPlayerSelect(g);
                break;
            case 11:
                playerInfo.paint(g);
                break;
            case 12:
                paintTerms(g);
                break;
            case 13:
                paintTitle(g);
                break;
            case 14:
                paintSoundChoice(g);
                break;
            case 15:
                paintGameOver(g);
                break;
            case 16:
                paintOffer(g);
                break;
            default:
                break;
        }
        // On the first paint after a change drawnOnce is still false, so soft keys appear from the
        // second frame of a screen.
        if (drawnOnce) {
            drawSoftKeys(g, softKeyLeft, softKeyRight);
        }
        drawnOnce = true;
    }

    /**
     * Resets soft keys and per-screen fields whenever paintScreen detects a screen change; screens
     * without a case keep the previous values.
     */
    void applyScreenState() {

        switch (screenState) {

            case 0:
                stateTimer = 0;
                softKeyRight = -1;
                softKeyLeft = -1;
                break;
            case 10:
                softKeyLeft = 2;
                softKeyRight = 0;
                playerIndex = 0;
                break;
            // menuCount 3 means four items, drawn by paintMenu from text ids 0 to 3; the cursor
            // animation restarts at frame 0.
            case 1:
                softKeyLeft = 2;
                softKeyRight = -1;
                selectedItem = 0;
                menuCount = 3;
                animations[5][0].setFrame(0);
                menuY = 111;
                menuStartX = 140;
                menuStartY = 125;
                break;

            case 2:
                softKeyLeft = -1;
                softKeyRight = 1;
                // Meters reset only for a fresh shot; returning from pause with a shot in progress
                // keeps its values.
                if (subState == 0) {
                    stateTimer = 0;
                    swingX = 0;
                    swingY = 0;
                    powerBar = 0;
                }
                break;
            case 3:
            case 4:
            case 8:
                softKeyLeft = -1;
                softKeyRight = 0;
                break;
            case 9:
                // The scores screen fetches and parses synchronously during the paint that first
                // shows it; a failed fetch skips parsing and leaves networkError set for
                // paintScores.
                fetchScores();
                if (!networkError) {
                    parseScoreLines();
                }
                break;

            case 13:
                softKeyLeft = 2;
                softKeyRight = -1;
                soundPlayer.play((byte) 0);
                break;
            case 14:
                softKeyLeft = 2;
                softKeyRight = 3;
                break;
            case 11:
                softKeyLeft = -1;
                softKeyRight = -1;
                // The player fields are cleared every time the details screen opens, so PlayerInfo
                // starts from empty input.
                PlayerInfo.playerName = "";
                PlayerInfo.playerEmail = "";
                PlayerInfo.playerPhone = "";
                break;
            case 15:
                menuCount = 0;
                selectedItem = 0;
                softKeyLeft = 2;
                softKeyRight = 0;
                break;
            case 6:
                softKeyLeft = 2;
                softKeyRight = -1;
                selectedItem = 0;
                menuCount = 2;
                animations[5][0].setFrame(0);
                menuY = 111;
                menuStartX = 140;
                menuStartY = 125;
                break;
            case 7:
                softKeyLeft = 2;
                softKeyRight = 0;
                selectedItem = 0;
                menuScroll = 0;
                menuCount = 2;
                animations[5][0].setFrame(0);
                menuY = 111;
                menuStartX = 140;
                menuStartY = 125;
                break;
            case 5:
                softKeyLeft = 2;
                softKeyRight = 0;
                break;

            // selectedItem -1 means no checkbox is focused, so the arrow keys scroll the terms
            // text first.
            case 12:
                selectedItem = -1;
                menuScroll = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Combines network reading with drawing: until the icon arrives, each paint tries to read the
     * offer reply and the icon, then shows either the full offer, a wait message or the Demo-Ad
     * fallback.
     */
    private void paintOffer(Graphics g) {
        try {

            g.setColor(0x000000);
            g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Downloads are retried on every paint while the icon is missing, unless demo mode is
            // on or the connection was dropped.
            if (iconImage == null && !demoMode && connection != null) {
                System.out.println("############# " + connection);
                try {
                    // On HTTP 200 the body is copied byte by byte into responseText; any other
                    // code closes the connection and nulls it, which stops later attempts.
                    if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                        inputStream = connection.openDataInputStream();
                        responseBuffer = new ByteArrayOutputStream();
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            responseBuffer.write(read);
                        }
                        responseText = responseBuffer.toString();
                        System.out.println("here new link text " + responseText);
                        responseBuffer.close();
                        connection.close();
                        inputStream.close();
                    } else {
                        connection.close();
                        connection = null;
                    }
                } catch (Exception e) {
                    System.out.println("33333333333  " + e);
                }
                try {
                    // fields separated by '~': last ad id, name, icon URL, description, link, update flag
                    if (!responseText.equals(" ")) {
                        int startIndex = 0;
                        int endIndex = 0;
                        int index;

                        endIndex = responseText.indexOf('~', startIndex);
                        lastAdId = responseText.substring(startIndex, endIndex);
                        System.out.println("lastAd  " + lastAdId);

                        // Extract Game Name
                        index = responseText.indexOf('~');
                        System.out.println("index  " + index);
                        endIndex = responseText.indexOf('~', index + 1);
                        gameName = responseText.substring(index + 1, endIndex);
                        System.out.println("gameName  " + gameName);

                        // Extract Game Icon URL
                        index = responseText.indexOf('~', index + 1);
                        endIndex = responseText.indexOf('~', index + 1);
                        iconUrl = responseText.substring(index + 1, endIndex);
                        System.out.println("iconURL  " + iconUrl);

                        // Extract Game Description
                        index = responseText.indexOf('~', index + 1);
                        endIndex = responseText.indexOf('~', index + 1);
                        gameDescription = responseText.substring(index + 1, endIndex);
                        System.out.println("gameDesc  " + gameDescription);

                        // Extract Game Ad Link
                        index = responseText.indexOf('~', index + 1);
                        endIndex = responseText.indexOf('~', index + 1);
                        demoAdLink = responseText.substring(index + 1, endIndex);
                        System.out.println("gameOVI  " + demoAdLink);

                        // Extract Update Flag
                        index = responseText.indexOf('~', index + 1);
                        endIndex = responseText.indexOf('~', index + 1);
                        updateFlag = responseText.substring(index + 1, endIndex);
                        System.out.println("gameUpdate  " + updateFlag);

                        // Load image if game update is available
                        if (updateFlag.equals("1")) {
                            try {
                                offerImage = Image.createImage("/Update.png");
                            } catch (Exception e) {
                            }
                        }
                        System.out.println("data  " + gameName + "  " + iconUrl + "  " + gameDescription + "  " + demoAdLink + "  " + updateFlag);
                    }
                } catch (Exception e) {
                    System.out.println("ZZZZZzzz  " + e);
                }
                // The offer connection is reused for the icon URL, and linkOpened keeps it from
                // being reopened while the icon is still being read on later paints.
                try {
                    if (!linkOpened) {
                        connection = (HttpConnection) Connector.open(iconUrl);
                        System.out.println("A3a3a3a3a3a3a3a3");
                        linkOpened = true;
                    }
                    if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                        inputStream = connection.openDataInputStream();
                        if (inputStream != null)
                            iconImage = ResourceLoader.readImage(inputStream);
                        connection.close();
                        inputStream.close();
                        // The ad id is saved only after its icon has been read, so an offer that
                        // never loads is not recorded as seen.
                        persistData(1);
                    } else {
                        connection.close();
                        connection = null;
                    }
                } catch (Exception e) {
                    System.out.println("XXXXXXxx " + e);
                }
            }

            // Once set, the offer stays on screen even if no later paint reads anything more.
            if (iconImage != null && !offerLoaded) {
                offerLoaded = true;
            }
            if (offerLoaded) {
                if (labelImage != null) {
                    g.drawImage(labelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (offerImage != null) {
                    g.drawImage(offerImage, 18, 20, Graphics.TOP | Graphics.LEFT);
                }

                if (gameName != null) {
                    g.setColor(0xfff8dc);
                    this.setFont(0);
                    // long names are split at the first space onto two lines
                    if ((gameName.length() * 16) > this.getScreenWidth() - 30 && gameName.indexOf(" ", 0) > 0) {
                        drawText(g, gameName.substring(0, (gameName.indexOf(" ", 0))), (this.getScreenWidth() >> 1) - 5, (this.getScreenHeight() >> 3) + 45 - 18, 17);
                        drawText(g, gameName.substring((gameName.indexOf(" ", 0)), gameName.length()), (this.getScreenWidth() >> 1) - 5, (this.getScreenHeight() >> 3) + 45, 17);
                    } else {
                        drawText(g, gameName, (this.getScreenWidth() >> 1) - 5, (this.getScreenHeight() >> 3) + 45, 17);
                    }
                }

                if (iconImage != null) {
                    g.drawImage(iconImage, (this.getScreenWidth() >> 1) - (iconImage.getWidth() / 2) - 15, (this.getScreenHeight() >> 2) + 30, Graphics.TOP | Graphics.LEFT);
                }
                // drawingDescription is true only while the offer description is being drawn.
                drawingDescription = true;
                if (gameDescription != null) {
                    drawWrappedText(g, gameDescription, this.getScreenWidth() >> 1, (this.getScreenHeight() >> 1) + 50, this.getScreenWidth() - 70, 3, 17, 0);
                }
                drawingDescription = false;
                if (buttonImage != null) {
                    g.drawImage(buttonImage, 10, this.getScreenHeight() - buttonImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                }
                if (goImage != null) {
                    g.drawImage(goImage, 20, this.getScreenHeight() - buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                // Without the update flag the right button shows Skip; with it the button is
                // raised by 5 pixels and shows Exit.
                if (updateFlag != null) {
                    if (!updateFlag.equals("1")) {
                        if (buttonImage != null) {
                            g.drawImage(buttonImage, this.getScreenWidth() - buttonImage.getWidth() - 5, this.getScreenHeight() - buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        if (skipImage != null) {
                            g.drawImage(skipImage, this.getScreenWidth() - buttonImage.getWidth(), this.getScreenHeight() - buttonImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        if (buttonImage != null) {
                            g.drawImage(buttonImage, this.getScreenWidth() - buttonImage.getWidth() - 5, this.getScreenHeight() - buttonImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                        }
                        if (exitImage != null) {
                            g.drawImage(exitImage, this.getScreenWidth() - buttonImage.getWidth(), this.getScreenHeight() - buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                return;
            }

            // The first paint without an offer records the start time, and "Please wait.." is
            // shown for 10 seconds from then.
            if (time <= 0) {
                time = System.currentTimeMillis();
            }
            if (time + 10000 > System.currentTimeMillis()) {
                drawText(g, "Please wait..", this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, 17);
                return;
            }

            // After the wait, the Demo-Ad property text and link are used instead, and demoMode
            // stops further download attempts and the link opening in handleInput.
            drawWrappedText(g, midlet.getAppProperty("Demo-Ad"), this.getScreenWidth() >> 1, (this.getScreenHeight() >> 1) - 15, this.getScreenWidth() - 70, 7, 17, 0);
            demoAdLink = midlet.getAppProperty("Demo-Ad-Link");
            demoMode = true;
            if (buttonImage != null) {
                g.drawImage(buttonImage, this.getScreenWidth() - buttonImage.getWidth() - 5, this.getScreenHeight() - buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            if (skipImage != null) {
                g.drawImage(skipImage, this.getScreenWidth() - buttonImage.getWidth(), this.getScreenHeight() - buttonImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            }

        } catch (Exception e) {
            System.out.println("Excep:  " + e);
        }
    }

    /**
     * Flag 0 reads lastAdId from record 1 of the "0a1" store, and flag 1 writes it there; the
     * store is created if missing. Errors are printed and the store is left as it was.
     */
    void persistData(int flag) {
        try {
            RecordStore rs = RecordStore.openRecordStore("0a1", true);
            if (flag == 0) {
                if (rs.getNumRecords() > 0) {
                    byte bData[] = rs.getRecord(1);

                    if (bData != null) {
                        ByteArrayInputStream bin = new ByteArrayInputStream(bData);
                        DataInputStream din = new DataInputStream(bin);

                        lastAdId = din.readUTF();
                        din.close();
                        bin.close();

                    }
                }

            } else if (flag == 1) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                dout.writeUTF(lastAdId);
                byte b[] = bout.toByteArray();
                dout.close();
                bout.close();
                // RMS numbers the first added record 1, so an empty store gets addRecord and later
                // saves overwrite record 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(b, 0, b.length);
                } else
                    rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("SAVEDATA ERR:  " + e);
        }
    }

    /**
     * One input pass per tick for the current screen; at most one branch acts per pass. keyCode
     * and the base input state are cleared at the end, so a press is handled once.
     */
    void handleInput() {

        switch (screenState) {

            case 15:
                // Game over screen: the only item, 0, starts a new game with counters reset, and a
                // RestartTask runs 500 ms later on the timer thread.
                if (isKeyDown((byte) FIRE) || isKeyDown((byte) 34) || isKeyDown((byte) 27) || keyCode == 113) {
                    switch (selectedItem) {
                        case 0:
                            screenState = 2;
                            winCount = 0;
                            loseCount = 0;
                            subState = 0;
                            resultText = "";
                            aimX = (this.getScreenWidth() >> 1) - 10;
                            aimY = (this.getScreenHeight() >> 1) + 70;
                            try {
                                timer.schedule(new RestartTask(this), 500);
                            } catch (Exception e) {
                            }
                            break;
                        default:
                            break;
                    }
                } else if (isKeyDown((byte) 29) || keyCode == 112 || isKeyDown((byte) 15)) {
                    screenState = 1;
                    try {
                        timer.schedule(new ScoreTask(this), 500);
                    } catch (Exception e) {
                    }
                } else if (isKeyDown((byte) UP) || isKeyDown((byte) 30)) {
                    selectedItem = prevSelection(menuCount);
                } else if (isKeyDown((byte) DOWN) || isKeyDown((byte) 31)) {
                    selectedItem = nextSelection(menuCount);
                }
                break;
            case 14:
                // Sound choice: one key turns sound on, the other off, and both go on to the title
                // screen (13).
                if (isKeyDown((byte) 27) || keyCode == 113) {
                    soundOn = true;
                    screenState = 13;
                } else if (isKeyDown((byte) 29) || keyCode == 112) {
                    soundOn = false;
                    screenState = 13;
                }
                break;
            case 16:
                // Offer keys only work once an offer is shown or demo mode is on. One key opens
                // demoAdLink through platformRequest outside demo mode. The other schedules a
                // LinkTask when updateFlag is "1" and otherwise goes to loading (0). Up and down
                // scroll the description by three lines.
                if (offerLoaded || demoMode) {
                    if (isKeyDown((byte) 27)) {
                        if (!demoMode) {
                            try {
                                midlet.platformRequest(demoAdLink);
                            } catch (Exception e) {
                            }
                        }
                    } else if (isKeyDown((byte) 29)) {
                        if (updateFlag.equals("1")) {
                            try {
                                timer.schedule(new LinkTask(this), 500);
                            } catch (Exception e) {
                            }
                        } else if (updateFlag.equals("1") && !demoMode) {
                        } else {
                            screenState = 0;
                        }
                    } else if (isKeyDown((byte) UP)) {
                        menuScroll -= 3;
                    } else if (isKeyDown((byte) DOWN)) {
                        if (menuScroll < (lineCount - 3)) {
                            menuScroll += 3;
                        }
                    }
                }
                break;

            case 13:
                if (isKeyDown((byte) FIRE) || isKeyDown((byte) 34) || isKeyDown((byte) 27) || keyCode == 113) {
                    // Title images are dropped when leaving the title, since later screens do not
                    // draw them.
                    titleImage = null;
                    introImage = null;
                    screenState = 1;
                }
                break;
            case 12:
                // Up scrolls the text while nothing is focused, otherwise it moves focus up; from
                // 0 it goes to -1, which gives scrolling back to the arrows.
                if (isKeyDown((byte) UP) || isKeyDown((byte) 30)) {
                    if (selectedItem == -1) {
                        menuScroll -= 4;
                    } else {
                        selectedItem--;
                    }
                } else if (isKeyDown((byte) DOWN) || isKeyDown((byte) 31)) {
                    // Down scrolls until the last four lines are shown, then focuses the
                    // checkboxes; focus stops at 1.
                    if (menuScroll < (lineCount - 4)) {
                        menuScroll += 4;
                    } else {
                        selectedItem++;
                        if (selectedItem > 1) {
                            selectedItem = 1;
                        }
                    }
                } else if (isKeyDown((byte) 34) || isKeyDown((byte) FIRE)) {
                    // Fire toggles the focused checkbox; unticking the terms hides the left soft
                    // key, matching the termsAccepted check on the accept branch.
                    if (selectedItem == 0) {
                        termsAccepted = !termsAccepted;

                        if (!termsAccepted) {
                            softKeyLeft = -1;
                        } else {
                            softKeyLeft = 2;
                        }
                    } else if (selectedItem == 1) {
                        optIn = !optIn;
                    }
                } else if (termsAccepted && (isKeyDown((byte) 27) || keyCode == 113)) {
                    persistSettings((byte) 0);
                    loadPage(1);
                    screenState = 9;
                } else if (isKeyDown((byte) 29) || keyCode == 112) {
                    screenState = 1;
                }
                break;
            case 11:
                playerInfo.update();
                break;
            case 1:
                // Main menu: 0 character select, 1 sound toggle, 2 help menu, 3 confirm screen
                // with fullGameRequested set.
                if (isKeyDown((byte) FIRE) || isKeyDown((byte) 34) || isKeyDown((byte) 27) || keyCode == 113) {
                    switch (selectedItem) {
                        case 0:
                            screenState = 10;
                            break;
                        case 1:
                            soundOn = !soundOn;
                            break;
                        case 2:
                            screenState = 7;
                            break;
                        case 3:
                            screenState = 5;
                            fullGameRequested = true;
                            break;
                    }
                } else if (isKeyDown((byte) UP) || isKeyDown((byte) 30)) {
                    selectedItem = prevSelection(menuCount);
                } else if (isKeyDown((byte) DOWN) || isKeyDown((byte) 31)) {
                    selectedItem = nextSelection(menuCount);
                }
                break;
            case 7:
                // Help menu items open screens 8, 3 and 4, and each of them returns to screen 7
                // through previousScreen.
                if (isKeyDown((byte) FIRE) || isKeyDown((byte) 34) || isKeyDown((byte) 27) || keyCode == 113) {
                    switch (selectedItem) {
                        case 0:
                            screenState = 8;
                            break;
                        case 1:
                            screenState = 3;
                            break;
                        case 2:
                            screenState = 4;
                            break;
                    }
                } else if (isKeyDown((byte) UP) || isKeyDown((byte) 30)) {
                    selectedItem = prevSelection(menuCount);
                } else if (isKeyDown((byte) DOWN) || isKeyDown((byte) 31)) {
                    selectedItem = nextSelection(menuCount);
                } else if (isKeyDown((byte) 29) || keyCode == 112) {
                    screenState = 1;
                }
                break;
            case 6:
                // Pause menu: 0 resumes the game with subState kept, 1 toggles sound, 2 schedules
                // a ResumeTask and returns to the menu with the shot reset.
                if (isKeyDown((byte) FIRE) || isKeyDown((byte) 34) || isKeyDown((byte) 27) || keyCode == 113) {
                    switch (selectedItem) {
                        case 0:
                            screenState = 2;
                            break;
                        case 1:
                            soundOn = !soundOn;
                            break;
                        case 2:
                            try {
                                timer.schedule(new ResumeTask(this), 500);
                            } catch (Exception e) {
                            }
                            screenState = 1;
                            subState = 0;
                            break;
                    }
                } else if (isKeyDown((byte) UP) || isKeyDown((byte) 30)) {
                    selectedItem = prevSelection(menuCount);
                } else if (isKeyDown((byte) DOWN) || isKeyDown((byte) 31)) {
                    selectedItem = nextSelection(menuCount);
                }
                break;
            case 8:
            case 4:
            case 3:
                // Help pages go back to whichever screen opened them and scroll by four lines,
                // stopping once the last four lines are shown.
                if (isKeyDown((byte) 29) || keyCode == 112) {
                    screenState = previousScreen;
                } else if (isKeyDown((byte) UP) || isKeyDown((byte) 30)) {
                    menuScroll -= 4;
                } else if (isKeyDown((byte) DOWN) || isKeyDown((byte) 31)) {
                    if (menuScroll < (lineCount - 4)) {
                        menuScroll += 4;
                    }
                }
                break;
            case 2:
                // Each press of key 21 or 34 moves the shot one phase on: start the direction
                // meter, freeze it and start the height meter, then freeze height and launch.
                switch (subState) {
                    case 0:
                        if (isKeyDown((byte) 21) || isKeyDown((byte) 34)) {
                            subState = 1;
                            animations[6][0].setFrame(0);
                            animations[6][0].setLoop(0);
                        }
                        break;
                    case 1:
                        if (isKeyDown((byte) 21) || isKeyDown((byte) 34)) {
                            stateTimer = 0;
                            subState = 2;
                        }
                        break;
                    case 2:
                        if (isKeyDown((byte) 21) || isKeyDown((byte) 34)) {
                            // Launch setup. Direction is swingX / 5 - 5 (-5 to 5) and height is
                            // swingY / 5 (0 to 10). For swingX 25 and swingY 40, direction 0 and
                            // height 8 give animIndex 3. For swingX 35 and swingY 45, direction 2
                            // mirrors the opponent, and height 9 falls to animIndex 2.
                            subState = 4;
                            ballX = this.getScreenWidth() >> 1;
                            ballY = (this.getScreenHeight() >> 1) + 70;
                            shadowY = ballY;
                            targetY = 150;
                            if (swingX / 5 - 5 > 0) {
                                keeperTransform = Sprite.TRANS_MIRROR;
                            } else {
                                keeperTransform = Sprite.TRANS_NONE;
                            }
                            System.out.println("swingCounter  " + (swingX / 5 - 5) + "  " + (swingY / 5));
                            int animIndex = 3;
                            if ((swingY / 5) >= 7 && (swingY / 5) <= 10 && (swingX / 5 - 5) > -2 && (swingX / 5 - 5) < 2) {
                                animIndex = 3;
                            } else if ((swingX / 5 - 5) > -2 && (swingX / 5 - 5) < 2 && (swingY / 5) <= 6) {
                                animIndex = 4;
                            } else if ((swingY / 5) < 4) {
                                animIndex = 0;
                            } else if ((swingY / 5) < 7) {
                                animIndex = 1;
                            } else if ((swingY / 5) <= 10) {
                                animIndex = 2;
                            }

                            System.out.println("Anim Index  " + animIndex);
                            animations[playerIndex][0].setFrame(0);
                            animations[playerIndex][0].setLoop(0);
                            // The opponent's frame is set from animIndex, and checkResult later
                            // reads it back to decide whether the shot height was guessed.
                            animations[4][1].setFrame(animIndex);
                            animations[4][1].setLoop(2);
                            animations[3][2].setFrame(3);
                            animations[3][2].setLoop(0);
                            animations[3][1].setFrame(1);
                            animations[3][1].setLoop(0);

                            // Starts the flight; drawOpponent clears animDone when the opponent
                            // animation's advance returns false, and updateBall then resets for
                            // the next shot.
                            animDone = true;
                        }
                        break;
                    default:
                        break;
                }
                // Back during a game schedules a DelayTask, stops sound and blocks the tick thread
                // for 500 ms before showing the pause menu.
                if (isKeyDown((byte) 29) || keyCode == 112) {
                    try {
                        timer.schedule(new DelayTask(this), 500);
                    } catch (Exception e) {
                    }

                    soundPlayer.stop();

                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    screenState = 6;
                }
                break;

            case 5:
                // Confirm screen: when reached from the menu, accepting opens the FullGame_URL
                // property and declining only clears the flag. Otherwise accepting schedules a
                // NextTask, and declining schedules an ExitTask, sleeps 500 ms and returns to the
                // menu.
                if (isKeyDown((byte) 27) || keyCode == 113) {
                    if (fullGameRequested) {
                        fullGameRequested = false;
                        try {
                            midlet.platformRequest(midlet.getAppProperty("FullGame_URL"));
                        } catch (Exception e) {
                        }
                        screenState = 1;
                    } else {
                        try {
                            timer.schedule(new NextTask(this), 500);
                        } catch (Exception e) {
                        }
                    }
                } else if (isKeyDown((byte) 29) || keyCode == 112) {
                    if (fullGameRequested) {
                        fullGameRequested = false;
                    } else {
                        try {
                            timer.schedule(new ExitTask(this), 500);
                        } catch (Exception e) {
                        }

                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }

                        screenState = 1;
                    }
                }
                break;

            case 9:
                // Paging is blocked while a request is pending; forward paging needs a full page
                // of five entries and a page that is not the last.
                if (isKeyDown((byte) 29) || keyCode == 112 || isKeyDown((byte) 15)) {
                    screenState = 1;
                } else if (isKeyDown((byte) LEFT) || isKeyDown((byte) 32)) {
                    if (dataReady) {
                        if ((pageIndex - 1) >= 0) {
                            pageIndex--;
                            loadPage(0);
                        }
                    }
                } else if (isKeyDown((byte) RIGHT) || isKeyDown((byte) 33)) {
                    if (!lastPage) {
                        if (dataReady) {
                            if (scoreEntries.length == 5) {
                                pageIndex++;
                                loadPage(0);
                            }
                        }
                    }
                }
                break;
            case 10:
                // Starting from character select clears every shot and score field, so the game
                // always begins at 0 wins and 0 losses.
                if (isKeyDown((byte) FIRE) || isKeyDown((byte) 34) || isKeyDown((byte) 27) || keyCode == 113) {
                    soundPlayer.stop();
                    screenState = 2;
                    subState = 0;
                    winCount = 0;
                    loseCount = 0;
                    resultText = "";
                    ballX = 0;
                    ballY = 0;
                    shadowY = 0;
                    animResult = -1;
                    stateTimer = 0;
                    swingX = 0;
                    swingY = 0;
                    shotDone = false;
                    aimX = (this.getScreenWidth() >> 1) - 10;
                    aimY = this.getScreenHeight() + 70;
                    aimX = (this.getScreenWidth() >> 1) - 10;
                    aimY = (this.getScreenHeight() >> 1) + 70;
                } else if (isKeyDown((byte) 29) || keyCode == 112) {
                    screenState = 1;
                } else if (isKeyDown((byte) LEFT) || isKeyDown((byte) 32) || isKeyDown((byte) 20)) {
                    // The character index wraps: left from 0 goes to 2 and right from 2 goes to 0.
                    playerIndex--;
                    if (playerIndex < 0) {
                        playerIndex = 2;
                    }
                } else if (isKeyDown((byte) RIGHT) || isKeyDown((byte) 33) || isKeyDown((byte) 22)) {
                    playerIndex++;
                    if (playerIndex > 2) {
                        playerIndex = 0;
                    }
                }
                break;

            default:
                break;
        }
        keyCode = -100;
        this.clearInput();
    }

    /**
     * Wraps upward: with itemCount 3, moving up from 0 gives 3, and from 2 gives 1.
     */
    public final int prevSelection(int itemCount) {
        if (selectedItem > 0) {
            return (selectedItem - 1);
        } else {
            return itemCount;
        }
    }

    /**
     * Wraps downward: with itemCount 3, moving down from 3 gives 0.
     */
    public final int nextSelection(int itemCount) {
        if (selectedItem < itemCount) {
            return (selectedItem + 1);
        } else {
            return 0;
        }
    }

    /**
     * Each paint grows stateTimer and the red bar by 5 pixels and runs the load step for that
     * exact value, so each step runs once.
     */
    void paintLoading(Graphics g) {
        stateTimer += 5;
        g.setColor(0);
        g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        g.drawImage(introImage, this.getScreenWidth() >> 1, (this.getScreenHeight() >> 2) - 20, Graphics.HCENTER | Graphics.TOP);

        g.setColor(255, 255, 255);
        g.drawRect(this.getScreenWidth() >> 2, this.getScreenHeight() - 75, this.getScreenWidth() - (this.getScreenWidth() >> 1) + 4, 10);
        g.setColor(255, 0x00, 0x00);

        g.fillRect((this.getScreenWidth() >> 2) + 2, this.getScreenHeight() - 75 + 2, stateTimer, 6);
        // resources are loaded step by step while the progress bar grows
        switch (this.stateTimer) {
            case 5:
                soundPlayer.start();
                break;
            case 10:
                soundSprites = ResourceLoader.loadSpriteData(0x1001, ResourceLoader.getResourceName(spriteIds[0]));
                frameSets[0] = ResourceLoader.createFrameSet(0x1000);
                frameSets[0].setSprites(soundSprites);
                // Each group gets one Animation per sprite, each starting on the frame of its own
                // index.
                animations[0] = new Animation[frameSets[0].getSpriteCount()];
                for (int index = 0; index < frameSets[0].getSpriteCount(); index++) {
                    animations[0][index] = new Animation();
                    animations[0][index].setFrameSet(frameSets[0]);
                    animations[0][index].setFrame(index);
                }
                menuSprites = ResourceLoader.loadSpriteData(0x1001, ResourceLoader.getResourceName(spriteIds[1]));
                frameSets[1] = ResourceLoader.createFrameSet(0x1000);
                frameSets[1].setSprites(menuSprites);
                animations[1] = new Animation[frameSets[1].getSpriteCount()];
                for (int index = 0; index < frameSets[1].getSpriteCount(); index++) {
                    animations[1][index] = new Animation();
                    animations[1][index].setFrameSet(frameSets[1]);
                    animations[1][index].setFrame(index);
                }
                helpSprites = ResourceLoader.loadSpriteData(0x1001, ResourceLoader.getResourceName(spriteIds[2]));
                frameSets[2] = ResourceLoader.createFrameSet(0x1000);
                frameSets[2].setSprites(helpSprites);
                animations[2] = new Animation[frameSets[2].getSpriteCount()];
                for (int index = 0; index < frameSets[2].getSpriteCount(); index++) {
                    animations[2][index] = new Animation();
                    animations[2][index].setFrameSet(frameSets[2]);
                    animations[2][index].setFrame(index);
                }
                break;
            case 20:
                titleSprites = ResourceLoader.loadSpriteSet(0x801);
                frameSets[3] = ResourceLoader.createFrameSet(0x800);
                frameSets[3].setSprites(titleSprites);
                animations[3] = new Animation[frameSets[3].getSpriteCount()];
                for (int index = 0; index < frameSets[3].getSpriteCount(); index++) {
                    animations[3][index] = new Animation();
                    animations[3][index].setFrameSet(frameSets[3]);
                    animations[3][index].setFrame(index);
                }
                break;
            case 30:
                cursorSprites = ResourceLoader.loadSpriteSet(0xc01);
                frameSets[4] = ResourceLoader.createFrameSet(0xc00);
                frameSets[4].setSprites(cursorSprites);
                animations[4] = new Animation[frameSets[4].getSpriteCount()];
                for (int index = 0; index < frameSets[4].getSpriteCount(); index++) {
                    animations[4][index] = new Animation();
                    animations[4][index].setFrameSet(frameSets[4]);
                    animations[4][index].setFrame(index);
                }
                break;
            case 40:
                titleImage = ResourceLoader.getImage(0x1402);
                introBackground = ResourceLoader.getImage(0x1401);
                break;

            case 50:
                layoutRows(this.getScreenWidth(), this.getScreenHeight());
                break;
            case 60:
                buttonSprites = ResourceLoader.loadSpriteSet(0x1c01);
                frameSets[5] = ResourceLoader.createFrameSet(0x1c00);
                frameSets[5].setSprites(buttonSprites);
                animations[5] = new Animation[frameSets[5].getSpriteCount()];
                for (int index = 0; index < frameSets[5].getSpriteCount(); index++) {
                    animations[5][index] = new Animation();
                    animations[5][index].setFrameSet(frameSets[5]);
                    // All button animations start on frame 0; only the second one is then moved to
                    // frame 1.
                    animations[5][index].setFrame(0);
                }
                animations[5][1].setFrame(1);
                break;
            case 70:
                sliderSprites = ResourceLoader.loadSpriteSet(0x2001);
                frameSets[6] = ResourceLoader.createFrameSet(0x2000);
                frameSets[6].setSprites(sliderSprites);
                animations[6] = new Animation[frameSets[6].getSpriteCount()];
                for (int index = 0; index < frameSets[6].getSpriteCount(); index++) {
                    animations[6][index] = new Animation();
                    animations[6][index].setFrameSet(frameSets[6]);
                    animations[6][index].setFrame(index);
                }
                break;

            default:
                break;
        }

        // Loading ends when the bar reaches half the width minus 4: on a 240 pixel screen, at
        // stateTimer 120 after 24 paints, moving to the sound choice screen.
        if (stateTimer >= (this.getScreenWidth() >> 1) - 4) {
            screenState = 14;
            introImage = ResourceLoader.getImage(0x1400);
        }
    }

    void paintMenu(Graphics g) {
        paintBackdrop(g);
        // Text ids 0 to 3 give the four main menu items, matching menuCount 3.
        drawMenu(g, 0, 3, 17, selectedItem);
    }

    void paintConfirm(Graphics g) {
        paintBackdrop(g);
        frameSets[5].drawSprite(g, 0x25, 104, 70, 0);

        // Text 0x28 is shown for the full game request and 0x8 otherwise.
        int textID = fullGameRequested ? 0x28 : 0x8;

        g.setColor(0xfff8dc);
        drawSmallText(g, this.getText(0x3), this.getScreenWidth() >> 1, (this.getScreenWidth() >> 3) + 20, 17, 1);
        drawTextById(g, textID, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, this.getScreenWidth() - 80, 4, 17, 0);
    }

    /**
     * The gradient overlay is skipped on the game screen (2); the banner is drawn here only for
     * the player details screen (11).
     */
    void paintBackdrop(Graphics g) {

        g.drawImage(introBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (screenState != 2) {
            g.setColor(0xddeef6);
            fillGradient(g, 0, 0, this.getScreenWidth(), this.getScreenHeight(), 180);
        }
        if (screenState == 11) {
            frameSets[5].drawSprite(g, 0x25, labelY, labelY, 0);
        }

    }

    /**
     * Draws items firstItemIndex to lastItemIndex as text ids, 30 pixels apart. selectedItemIndex
     * counts from firstItemIndex, so pause menu item 0 is text 9.
     */
    void drawMenu(Graphics g, int firstItemIndex, int lastItemIndex, int anchor, int selectedItemIndex) {

        frameSets[5].drawSprite(g, 0x25, labelY, labelY, 0);

        for (int index = firstItemIndex; index <= lastItemIndex; index++) {
            frameSets[5].drawSprite(g, 0x4, 20, menuStartY + ((index - firstItemIndex) * 30), 0);
        }
        for (int index = firstItemIndex; index <= lastItemIndex; index++) {
            int padding = 70;
            String item = this.getText(index);
            // The sound item's text gets the on or off suffix from text 4 or 5, but only on the
            // main and pause menus.
            if ((screenState == 1 || screenState == 6) && item.equals("Sound ")) {
                item = item + (soundOn ? this.getText(0x4) : this.getText(0x5));
            }

            if (selectedItemIndex == (index - firstItemIndex)) {
                animations[5][0].advance(frameTime);
                // The cursor is placed left of the centered text: on a 240 pixel screen with a 50
                // pixel item, x is 120 - (70 + 50) / 2 = 60.
                animations[5][0].setX((this.getScreenWidth() >> 1) - ((padding + font.measure(item)) >> 1));
                animations[5][0].setY(menuY + 10 + ((index - firstItemIndex) * 30));
                animations[5][0].paint(g);

                g.setColor(0xffff00);
            } else {
                g.setColor(0xffffff);
            }

            this.setFont(0);
            this.drawText(g, item, this.getScreenWidth() >> 1, menuY + 8 + 10 + ((index - firstItemIndex) * 30), 17);
        }
    }

    /**
     * Each shot phase adds one more meter on top of the opponent and character; phase 4 animates
     * the flight and shows the result badge.
     */
    void paintGame(Graphics g) {
        paintBackdrop(g);
        switch (subState) {
            case 0:
                drawOpponent(g);
                drawBall(g, aimX, aimY);
                drawCharacter(g);
                frameSets[5].drawSprite(g, 43, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, 0);
                break;
            case 1:
                drawOpponent(g);
                drawDirectionMeter(g);
                drawCharacter(g);
                break;
            case 2:
                drawOpponent(g);
                drawDirectionMeter(g);
                drawHeightMeter(g);
                drawCharacter(g);
                break;
            case 3:
                drawOpponent(g);
                drawDirectionMeter(g);
                drawHeightMeter(g);
                drawPowerBar(g);
                drawCharacter(g);
                break;
            case 4:
                // the ball is drawn behind the opponent until it passes him
                if (animResult != 1 && shadowY < keeperY) {
                    updateBall(g);
                    drawOpponent(g);
                } else {
                    drawOpponent(g);
                    updateBall(g);
                }
                drawCharacter(g);
                drawResult(g, resultText);
                break;
            default:
                break;
        }
        drawScore(g);
    }

    /**
     * In phase 1 swingX rises by 5 for stateTimer 0 to 45, holds at 50, falls from 55, and when it
     * reaches 0 at 100 the cycle restarts, giving 0, 5 ... 50, 50, 45 ... 0.
     */
    void drawDirectionMeter(Graphics g) {
        g.setColor(255, 100, 0);
        if (subState == 1) {
            if (stateTimer < 50) {
                swingX += 5;
            } else if (stateTimer > 50) {
                swingX -= 5;
            }
            if (swingX == 0) {
                stateTimer = 0;
            }
            stateTimer += 5;
        }
        if (subState == 1) {
            animations[6][0].advance(frameTime);
        }
        animations[6][0].setX(aimX - 32);
        animations[6][0].setY(aimY - 20);
        animations[6][0].paint(g);
        drawBall(g, aimX, aimY);
    }

    /**
     * In phase 2 swingY rises for stateTimer 0 to 45 and falls from 50 on, with no hold, so it
     * peaks at 50 once per cycle and restarts at 0.
     */
    void drawHeightMeter(Graphics g) {
        g.setColor(100, 50, 255);
        if (subState == 2) {
            if (stateTimer < 50) {
                swingY += 5;
            } else if (stateTimer >= 50) {
                swingY -= 5;
            }
            if (swingY == 0) {
                stateTimer = 0;
            }
            stateTimer += 5;
        }
        frameSets[6].drawSprite(g, 11, this.getScreenWidth() - 50, this.getScreenHeight() - 155, 0);
        // The clip's top moves up by swingY pixels, so the visible part of the height bar sprite
        // follows the meter; the full clip is restored before the ball is drawn.
        g.setClip(209, 230 - swingY, 9, 60);
        frameSets[6].drawSprite(g, 12, this.getScreenWidth() - 29, this.getScreenHeight() - 139, 0);
        g.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
        drawBall(g, aimX, aimY);
    }

    /**
     * Same swing as the height meter, drawn as a bar up to 50 pixels wide.
     */
    void drawPowerBar(Graphics g) {
        g.setColor(100, 50, 255);
        if (subState == 3) {
            if (stateTimer < 50) {
                powerBar += 5;
            } else if (stateTimer >= 50) {
                powerBar -= 5;
            }
            if (powerBar == 0) {
                stateTimer = 0;
            }
            stateTimer += 5;
        }
        g.fillRect(10, 85, powerBar, 10);
        g.setColor(0);
        this.setFont(0);
        this.drawText(g, "POWER", 12, 82, 20);
        drawBall(g, aimX, aimY);
    }

    /**
     * Moves the ball along a straight line from its rest point toward a target 20 pixels per
     * direction step sideways and targetY minus 7 per height step upward. The ball moves only once
     * the character animation reaches step 5.
     */
    void updateBall(Graphics g) {
        int x = this.aimX;
        int height = swingY / 5;
        // Direction 0 (swingX / 5 == 5) is replaced by 1, so the sideways offset is never zero.
        int direction = swingX / 5 == 5 ? 1 : swingX / 5 - 5;
        // Example: aimY 230, targetY 150, height 8 and direction 2 give target y 94 and slope (230
        // - 94) * 10 / -40 = -34.
        int slope = computeSlope(this.aimX + direction * 20, targetY - height * 7, this.aimX, aimY);
        int startX;
        if (slope == 0) {
            startX = this.ballX;
        } else {
            startX = this.aimX + direction * 20;
        }
        if (animations[playerIndex][0].getCurrentStep() >= 5) {
            x = computeX(startX, targetY - height * 7, slope, ballY - 1);
        }
        drawBall(g, x, ballY);
        if (animations[playerIndex][0].getCurrentStep() >= 5) {
            // Each frame the ball covers half the remaining distance: from 230 toward 94 it goes
            // 162, 128, 111 and so on, and it stops one pixel short when the remaining half rounds
            // to 0.
            int distance = targetY - height * 7 - ballY;
            if (ballY > targetY - height * 7) {
                this.ballX += distance % 2;
                ballY -= distance * -1 / 2;
                shadowY = ballY + swingY + 18;
            }
        }
        if (animResult == -1) {
            checkResult();
        }
        // Runs once the opponent animation has finished. It restores the ball and meters for a new
        // shot and ends the game at five losses, without going back to phase 0.
        if (!animDone) {
            System.out.println("here reached");
            this.ballX = 0;
            ballY = 0;
            shadowY = 0;
            animResult = -1;
            stateTimer = 0;
            swingX = 0;
            swingY = 0;
            shotDone = false;
            this.aimX = (this.getScreenWidth() >> 1) - 10;
            aimY = (this.getScreenHeight() >> 1) + 70;
            animDone = true;
            resultText = "";
            if (loseCount >= 5) {
                screenState = 15;
                return;
            }
            subState = 0;
        }
    }

    /**
     * Returns the slope times 10 in integer form; for a vertical line (equal x) it returns 0.
     */
    public int computeSlope(int x1, int y1, int x2, int y2) {
        if (x2 != x1) {
            return (y2 - y1) * 10 / (x2 - x1);
        }
        return 0;
    }

    /**
     * Inverse of computeSlope: the x where the line through (x, y) with the given slope reaches
     * toY. The slope must be non-zero, and integer division truncates toward zero.
     */
    public int computeX(int x, int y, int slope, int toY) {
        return (toY - y) * 10 / slope + x;
    }

    /**
     * Before flight, shows a still frame equal to the phase, with phase 2 reusing frame 1. In
     * flight, the chosen animation advances only after the character reaches step 7.
     */
    void drawOpponent(Graphics g) {
        int offset = 0;
        if (subState != 4) {
            if (subState == 2) {
                offset = -1;
            }
            frameSets[4].drawSprite(g, subState + offset, keeperX, keeperY, 0);
            return;
        }
        if (animations[playerIndex][0].getCurrentStep() >= 7) {
            animDone = animations[4][1].advance(frameTime);
        }
        animations[4][1].setX(keeperX);
        animations[4][1].setY(keeperY);
        animations[4][1].setTransform(keeperTransform);
        animations[4][1].paint(g);
    }

    /**
     * A lost shot pins the ball just under the opponent. In flight the shadow and ball animations
     * are drawn; otherwise still sprites show the ball with its shadow 16 pixels lower.
     */
    void drawBall(Graphics g, int x, int y) {
        if (animResult == 1) {
            y = keeperY + 2;
        }
        if (subState == 4 && animations[playerIndex][0].getCurrentStep() >= 5) {
            animations[3][2].advance(frameTime);
            animations[3][2].setX(x);
            animations[3][2].setY(shadowY);
            animations[3][2].paint(g);
            animations[3][1].advance(frameTime);
            animations[3][1].setX(x);
            animations[3][1].setY(y);
            animations[3][1].paint(g);
            return;
        }
        frameSets[3].drawSprite(g, 16, x, y + 16, 0);
        frameSets[3].drawSprite(g, 0, x, y, 0);
    }

    /**
     * The still character frame is the phase minus 2 from phase 2 on, so phases 0 and 2 share
     * frame 0 and phases 1 and 3 share frame 1.
     */
    void drawCharacter(Graphics g) {
        int offset = 0;
        if (subState != 4) {
            if (subState >= 2) {
                offset = -2;
            }
            frameSets[playerIndex].drawSprite(g, subState + offset, characterX, characterY, 0);
            return;
        }
        animations[playerIndex][0].advance(frameTime);
        animations[playerIndex][0].setX(characterX);
        animations[playerIndex][0].setY(characterY);
        animations[playerIndex][0].paint(g);
    }

    /**
     * "win" and "lose" show badge sprites; any other string, including an empty one, is laid out
     * by textRenderer in the highlight font.
     */
    void drawResult(Graphics g, String s) {
        if (s.equals("win")) {
            frameSets[5].drawSprite(g, 45, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, 0);
            return;
        }
        if (s.equals("lose")) {
            frameSets[5].drawSprite(g, 44, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, 0);
            return;
        }
        g.setColor(200, 150, 100);
        textRenderer.setText(highlightFont, s, this.getScreenWidth() >> 1);
        textRenderer.draw(g, this.getScreenWidth() >> 2, this.getScreenHeight() >> 2, 1);
    }

    /**
     * One marker per loss, 20 pixels apart from x 75, and the win count as a number.
     */
    void drawScore(Graphics g) {
        frameSets[5].drawSprite(g, 40, 20, 20, 0);
        for (int index = 1; index <= loseCount; index++) {
            frameSets[5].drawSprite(g, 41, 55 + index * 20, 7, 0);
        }
        g.setColor(0);
        drawSmallText(g, "" + winCount, 115, 20, 20, 1);
    }

    /**
     * Decides the shot once the shadow has passed above the opponent and the shot is not already
     * won. A win needs animResult to equal the height; no matching case leaves -1 and counts as a
     * loss.
     */
    void checkResult() {
        try {
            System.out.println("shadowY  " + shadowY + "  " + keeperY + "  " + (swingY / 5));
            if (shadowY < keeperY && !shotDone) {
                int height = swingY / 5;
                // the shot scores when the opponent's pick matches the shot height
                if (animations[4][1].getFrame() == 0) {
                    switch (height) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            animResult = (byte) (new GameRandom().nextInt() % 4);
                            break;
                        default:
                            break;
                    }
                    System.out.println("ANIM 0 STOPED  " + animResult + "  " + height);
                } else if (animations[4][1].getFrame() == 1) {
                    switch (height) {
                        case 4:
                            animResult = (byte) height;
                            break;
                        case 5:
                        case 6:
                            animResult = (byte) (new GameRandom().nextInt() % 2 + 5);
                            break;
                        default:
                            break;
                    }
                    System.out.println("ANIM 1 STOPED  " + animResult + "  " + height);
                } else if (animations[4][1].getFrame() == 2) {
                    switch (height) {
                        case 7:
                        case 8:
                            animResult = (byte) (new GameRandom().nextInt() % 2 + 7);
                            break;
                        case 9:
                        case 10:
                            animResult = (byte) height;
                            break;
                        default:
                            break;
                    }
                    System.out.println("ANIM 2 STOPED  " + animResult + "  " + height);
                } else if (animations[4][1].getFrame() == 3) {
                    switch (height) {
                        case 7:
                        case 8:
                        case 9:
                            animResult = 10;
                            break;
                        case 10:
                            animResult = (byte) (new GameRandom().nextInt() % 3 + 8);
                            break;
                        default:
                            break;
                    }
                    System.out.println("ANIM 3 STOPED  " + animResult + "  " + height);
                }
                // After this, animResult is only 0 or 1, so updateBall stops calling checkResult
                // for the shot.
                if (animResult == height) {
                    animResult = 0;
                } else {
                    animResult = 1;
                }
                if (animResult == 0) {
                    shotDone = true;
                    winCount++;
                    resultText = "win";
                    soundPlayer.play((byte) 1);
                } else if (animResult == 1) {
                    shotDone = false;
                    gotLoss = true;
                    loseCount++;
                    resultText = "lose";
                    soundPlayer.play((byte) 1);
                }
                // After every third decided shot, whichever way it went, a RoundTask is scheduled
                // for 500 ms later.
                if ((winCount + loseCount) % 3 == 0) {
                    try {
                        timer.schedule(new RoundTask(this), 500);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("exception " + e);
        }
    }

    void paintPauseMenu(Graphics g) {
        paintBackdrop(g);
        // Pause items are text ids 9 to 11, matching menuCount 2.
        drawMenu(g, 9, 11, 17, selectedItem);
    }

    void paintHelpMenu(Graphics g) {
        paintBackdrop(g);
        drawMenu(g, 12, 14, 17, selectedItem);
    }

    /**
     * Screen 3 uses texts 0x10 and 0x0d, screen 4 uses 0x11 and 0x0e, and screen 8 uses 0x7 and
     * 0x0c. Screens 3 and 8 show 7 lines; screen 4 shows 12 lines from y 95, with '#' replaced by
     * the version.
     */
    void paintHelpPage(Graphics g) {
        paintBackdrop(g);
        int textID = 0x10;
        byte titleID = -40;

        if (screenState == 3) {
            textID = 0x10;
        } else if (screenState == 4) {
            textID = 0x11;
        } else {
            textID = 0x7;
        }

        if (screenState == 3) {
            titleID = 0x0d;
        } else if (screenState == 4) {
            titleID = 0x0e;
        } else {
            titleID = 0x0c;
        }

        g.setColor(0xfff8dc);
        g.setColor(0x808080);
        fillGradient(g, 0, 0, this.getScreenWidth(), this.getScreenHeight(), 180);
        g.setColor(0xffffff);
        if (screenState == 3 || screenState == 8) {
            drawSmallText(g, this.getText(titleID), this.getScreenWidth() >> 1, (this.getScreenWidth() >> 3) + 20, 17, 1);
            drawTextById(g, textID, this.getScreenWidth() >> 1, (this.getScreenWidth() >> 2) + 20, this.getScreenWidth() - 30, 7, 17, 0);
        } else {
            drawSmallText(g, this.getText(titleID), this.getScreenWidth() >> 1, (this.getScreenWidth() >> 3), 17, 1);
            drawTextById(g, textID, this.getScreenWidth() >> 1, 95, this.getScreenWidth() - 30, 12, 17, 0);
        }
    }

    void paintScores(Graphics g) {

        paintBackdrop(g);
        int titleID = 33;
        // The loading and error states hide the left soft key; the error state also restores the
        // right one so the player can leave.
        if (!dataReady) {
            g.setColor(0x000000);
            drawSmallText(g, "Loading..", this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, 17, 1);

            softKeyLeft = -1;
            softKeyRight = -1;
            return;

        } else if (networkError) {
            g.setColor(0x000000);
            drawWrappedText(g, "To get connected, please check your Wi-Fi connection.", this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, 240, 4, 17, 1);
            softKeyLeft = -1;
            softKeyRight = 0;
            return;
        }
        softKeyLeft = -1;
        softKeyRight = 0;
        g.setColor(0x000000);
        fillGradient(g, 0, 0, this.getScreenWidth(), this.getScreenHeight(), 180);

        g.setColor(0xfff8dc);
        drawSmallText(g, this.getText(titleID), this.getScreenWidth() >> 1, (this.getScreenWidth() >> 3) + 20, 17, 1);

        g.setColor(0xfff8dc);
        // After the terms screen or game over, text 37 is shown with '*' replaced by the rank from
        // the last submit.
        if (previousScreen == 12 || previousScreen == 15) {
            drawWrappedText(g, this.getText(37), this.getScreenWidth() >> 1, this.getScreenHeight() - 80, 180, 4, 17, 1);
        }
        int screenCenterX = this.getScreenWidth() >> 1;

        int y = listTop - (rowHeight >> 1) - 20;
        g.setColor(255, 255, 255);
        g.drawString("Page " + (pageIndex + 1), screenCenterX, y + rowHeight, 17);
        int pageIndexWidth = font.measure("Page " + (pageIndex + 1));
        y += (rowHeight + 3);
        int left = screenCenterX - (pageIndexWidth + 5);
        int right = screenCenterX + pageIndexWidth;
        // small arrows show that previous or next pages exist
        if ((pageIndex) > 0) {
            g.setColor(0xff3333);
            g.drawLine(left + 4, y, left + 4, y + 5);
            g.drawLine(left + 3, y + 1, left + 3, y + 4);
            g.drawLine(left + 2, y + 2, left + 2, y + 3);
        }

        if (!lastPage) {
            g.setColor(0xff3333);
            g.drawLine(right + 2, y, right + 2, y + 5);
            g.drawLine(right + 3, y + 1, right + 3, y + 4);
            g.drawLine(right + 4, y + 2, right + 4, y + 3);
        }

        g.setColor(255, 255, 255);

        int rankX = 30;
        int nameX = 70;
        int scoreX = 180;
        int colonIndex;
        int firstRowY = listTop + (rowHeight << 1) - 25;
        try {
            if (scoreEntries != null) {
                // Rank is the row plus five per page plus one, so "Sam:1200" in row 0 of page 1
                // shows as 6, Sam, 1200. Names are cut to 7 characters. A malformed entry throws
                // and the rows after it are not drawn.
                for (int index = 0; index < scoreEntries.length; index++) {

                    g.drawString((index + (pageIndex * 5) + 1) + "", rankX, firstRowY + index * rowHeight, 20);
                    colonIndex = scoreEntries[index].indexOf(':', 0);
                    g.drawString(scoreEntries[index].substring(0, colonIndex <= 7 ? colonIndex : 7), nameX, firstRowY + index * rowHeight, 20);
                    long score = Long.parseLong(scoreEntries[index].substring(colonIndex + 1, scoreEntries[index].length()).trim());
                    g.drawString(score + "", scoreX, firstRowY + index * rowHeight, 20);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * On HTTP 200 the body is kept in scoreData and dataReady is left for parseScoreLines to set.
     * Any other code or exception sets networkError and dataReady. The connection is closed again
     * in finally, which ignores errors.
     */
    private void fetchScores() {
        HttpConnection scoreConnection = null;
        try {
            String url = midlet.getAppProperty("GET_SCORE");
            url = url + "?page=" + pageIndex + ";interface=wifi";

            if (url == null) {
                return;
            }
            scoreConnection =
                    (HttpConnection) Connector.open(url);
            if (scoreConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                DataInputStream in = scoreConnection.openDataInputStream();
                ByteArrayOutputStream out =
                        new ByteArrayOutputStream();
                int read;
                while ((read = in.read()) != -1) {
                    out.write(read);
                }
                scoreData = out.toString();
                System.out.println("scoreString  " + scoreData);
                out.close();
                scoreConnection.close();
                in.close();
            } else {
                networkError = true;
                dataReady = true;
            }
        } catch (Exception e) {
            errorText = "" + e;
            networkError = true;
            dataReady = true;
        } finally {
            closeConnection(scoreConnection);
        }

    }

    /**
     * Sends name, email and phone percent-encoded, the score and the opt-in flag as Y or N to the
     * UPDATE_SCORE URL, then passes the reply to parseRank. dataReady is set in finally for every
     * outcome.
     */
    private void submitScore(String name, String email, String phone, String score) {
        String optInFlag;
        HttpConnection scoreConnection = null;
        try {
            if (optIn) {
                optInFlag = "Y";
            } else {
                optInFlag = "N";
            }
            String url = midlet.getAppProperty("UPDATE_SCORE");
            url = url + "?name=" + encodeParam(name) + "&email=" + encodeParam(email) + "&phoneno=" + encodeParam(phone) + "&score=" + score + "&optin=" + optInFlag + ";interface=wifi";
            if (url != null) {
                scoreConnection =
                        (HttpConnection) Connector.open(url);
                if (scoreConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                    DataInputStream in = scoreConnection.openDataInputStream();
                    ByteArrayOutputStream out =
                            new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read()) != -1) {
                        out.write(read);
                    }
                    String responseString = out.toString();
                    out.close();
                    scoreConnection.close();
                    in.close();

                    parseRank(responseString);
                } else {
                    networkError = true;
                    dataReady = true;
                }
            }
        } catch (Exception ioe) {
            errorText = "" + ioe;
            networkError = true;
            dataReady = true;
        } finally {
            dataReady = true;
            closeConnection(scoreConnection);
        }

    }

    /**
     * Lets callers close in finally without a second try block; close errors are ignored.
     */
    private static void closeConnection(HttpConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    // Percent-encodes a value for use in a URL query string
    private static String encodeParam(String value) {
        // String.valueOf turns null into "null". Only letters, digits, '-', '_' and '.' pass
        // through; every other UTF-8 byte becomes %XX, so "a b" gives "a%20b" and "é" gives
        // "%C3%A9".
        value = String.valueOf(value);
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int index = 0; index < bytes.length; index++) {
            int c = bytes[index] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                out.append((char) c);
            } else {
                out.append('%');
                out.append("0123456789ABCDEF".charAt(c >> 4));
                out.append("0123456789ABCDEF".charAt(c & 0xf));
            }
        }
        return out.toString();
    }

    /**
     * The reply is a bare rank: 12 gives page (12 - 1) / 5 = 2, the third page, which is then
     * fetched. A non-numeric reply is ignored and the page stays as it was.
     */
    public void parseRank(String resultStr) {
        try {
            scoreRank = Integer.parseInt(resultStr.trim());
            pageIndex = (scoreRank - 1) / 5;
            loadPage(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the leading "total~" field and returns how many entries this page has. With 12 in
     * total, page 2 holds 2 and is last, page 1 holds 5 and is not last; with 10 in total, page 1
     * holds 5 and is last.
     */
    public int parsePageCount() {
        int count = 0;
        int lineEnd = scoreData.indexOf('~', 0); // first field is the total number of entries
        String totalText = scoreData.substring(0, lineEnd);
        scoreData = scoreData.substring(lineEnd + 1, scoreData.length());
        count = Integer.parseInt(totalText);
        if (!(count >= (pageIndex * 5) + 5)) {
            count = count - ((pageIndex * 5) + 5 - 5);
            lastPage = true;
        } else {
            if (count == (pageIndex * 5) + 5) {
                lastPage = true;
            } else {
                lastPage = false;
            }
            count = 5;
        }

        return count;
    }

    /**
     * Each entry must end with '~'; a missing one throws and marks a network error. An empty reply
     * leaves scoreEntries unchanged but still sets dataReady.
     */
    public void parseScoreLines() {

        try {
            if (scoreData.length() != 0) {
                int entryCount = parsePageCount();
                scoreEntries = new String[entryCount];
                int fromIndex = 0;
                int to = 0;
                for (int index = 0; index < scoreEntries.length; index++) {
                    to = scoreData.indexOf('~', fromIndex);
                    String scoreEntry = scoreData.substring(fromIndex, to);
                    scoreEntries[index] = scoreEntry;
                    fromIndex = to + 1;
                }
            }
            dataReady = true;
        } catch (Exception e) {
            errorText = "" + e;
            networkError = true;
            dataReady = true;
        }
    }

    /**
     * Clears the error and ready flags first, so paintScores shows "Loading.." until the request
     * finishes. Type 0 fetches the current page; type 1 submits the score, and parseRank then
     * fetches the rank's page.
     */
    public void loadPage(int reqType) {
        networkError = false;
        requestType = reqType;
        dataReady = false;

        if (requestType == 0) {
            fetchScores();
            if (!networkError) {
                parseScoreLines();
            }
        } else if (requestType == 1) {
            submitScore(PlayerInfo.playerName.trim(),
                    this.email, this.phoneNumber, this.winCount + "");
        }
    }

    /**
     * Sizes a four-row list with rows 3 pixels taller than the font and centers it vertically; it
     * runs in loading step 50, after the font exists.
     */
    public void layoutRows(int width, int height) {
        rowCount = 4;
        rowHeight = font.getHeight() + 3;
        listHeight = rowCount * rowHeight;
        listPadding = (10);
        listTop = (height >> 1) - (listHeight >> 1);
        listWidth = width - (listPadding << 1);

    }

    public void drawTextById(Graphics g, int textID, int x, int y, int wrapWidth, int lines, int anchor, int textAlign) {
        drawWrappedText(g, this.getText(textID), x, y, wrapWidth, lines, anchor, textAlign);
    }

    /**
     * Method to draw formatted string on screen with scroll arrows
     */
    public void drawWrappedText(Graphics g, String textString, int x, int y, int wrapWidth, int lines, int anchor, int textAlign) {
        // Lays text out into rows by word, then draws `lines` rows from menuScroll, 20 pixels
        // apart.
        lineHeight = charWidth = 0;
        lineHeight = (byte) getLineHeight();

        int row = -1;
        char[] charArray = textString.toCharArray();
        int textLength = textString.length();
        // Holds the end index of each row, with slot 0 at -1 so row i's text is substring(ends[i]
        // + 1, ends[i + 1]).
        int[] stringPositionArray = new int[(textLength * (8 - 1)) / wrapWidth + 50];
        int[] widthsArray = new int[stringPositionArray.length - 1];
        stringPositionArray[0] = -1;
        int columnCount = 0;

        lineCount = 0;

        // '^' forces a line break, words are wrapped at wrapWidth
        for (int i = 0; i < textLength; i++) {

            charWidth = (byte) charWidth(charArray[i]);

            if ((charArray[i] != ' ') && (charArray[i] != '^')) {
                columnCount += charWidth;

            }
            // A word is placed at a space, a '^' or the last character. With 6-pixel letters and
            // wrapWidth 100, "aaaa bbbbbbbbbb cc" packs 24 and 60 onto row 0 (24 + 60 + 8 = 92),
            // then "cc" starts row 1 because 90 + 12 + 8 = 110.
            if ((i == (textLength - 1)) || (charArray[i] == ' ') || (charArray[i] == '^')) {
                if ((row == -1) || ((widthsArray[row] + columnCount + 8) > wrapWidth)) {
                    row++;
                } else {
                    widthsArray[row] += charWidth;
                }

                widthsArray[row] += columnCount;
                stringPositionArray[row + 1] = ((i == (textLength - 1)) ? i + 1 : i);
                columnCount = 0;
                // After '^' the next word begins a new row, since the row just ended is left for
                // the break.
                if (charArray[i] == '^') {
                    charArray[i] = ' ';
                    row++;
                }
            }
        }

        lineCount = row + 1;
        StringBuffer bf = new StringBuffer(0);
        if (menuScroll < 0) {
            menuScroll = 0;
        }
        // When every line fits, scrolling is reset so the text always starts at its first line.
        if (row < lines) {
            menuScroll = 0;
        }
        textX = x;

        for (int i = menuScroll; i < (menuScroll + lines); i++) {
            if ((i < row + 1) && (i >= 0)) {
                bf.setLength(0);
                bf.insert(0, textString.substring(stringPositionArray[i] + 1, stringPositionArray[i + 1]));
                if (bf.length() > 0) {
                    // placeholders: '#' is the version, '*' the score or the rank
                    if (screenState == 4) {
                        int markIndex = bf.toString().indexOf('#');
                        if (markIndex >= 0) {
                            bf = bf.deleteCharAt(markIndex);

                            bf.append(midlet.getAppProperty("MIDlet-Version"));
                        }
                    } else if (screenState == 15) {
                        int markIndex = bf.toString().indexOf('*');
                        if (markIndex >= 0) {
                            bf = bf.deleteCharAt(markIndex);

                            bf.append(winCount + "");
                        }
                    } else if (screenState == 9) {
                        int markIndex = bf.toString().indexOf('*');
                        if (markIndex >= 0) {
                            bf = bf.deleteCharAt(markIndex);

                            bf.append(scoreRank + "");
                        }

                    }
                }
                drawSmallText(g, bf.toString(), textX, (y + (i - menuScroll) * 20), 17, textAlign);
            }
        }

        // Arrows show when there are more lines than fit: down while lines remain below, up once
        // scrolled. The offer screen draws them 60 pixels lower.
        if ((row + 1) > lines) {
            if (screenState != 16) {
                if (menuScroll < ((row + 1) - lines)) {
                    arrowX = (this.getScreenWidth() >> 1) - 13;
                    arrowY = this.getScreenHeight() - 20;
                    g.setColor(0xfff8dc);
                    g.fillTriangle(117, 232, 127, 232, 122, 237);
                }
                if (menuScroll > 0) {
                    arrowX = (this.getScreenWidth() >> 1);
                    arrowY = this.getScreenHeight() - 20;
                    g.setColor(0xfff8dc);
                    g.fillTriangle(127, 237, 137, 237, 132, 232);
                }
            } else {
                if (menuScroll < ((row + 1) - lines)) {
                    arrowX = (this.getScreenWidth() >> 1) - 13;
                    arrowY = this.getScreenHeight() - 20;
                    g.setColor(0xfff8dc);
                    g.fillTriangle(117, 292, 127, 292, 122, 297);
                }
                if (menuScroll > 0) {
                    arrowX = (this.getScreenWidth() >> 1);
                    arrowY = this.getScreenHeight() - 20;
                    g.setColor(0xfff8dc);
                    g.fillTriangle(127, 297, 137, 297, 132, 292);
                }

            }
        }
    }

    public void drawSmallText(Graphics g, String text, int x, int y, int anchor, int textAlign) {
        // The player details screen uses font 1 and every other screen font 0.
        if (screenState == 12) {
            this.setFont(0);
        } else if (screenState == 11) {
            this.setFont(1);
        } else this.setFont(0);
        this.drawText(g, text, x, y, anchor);
    }

    /**
     * The current character's sprite 0x13 sits between two arrow sprites, the right one mirrored,
     * and the label is text 0x17.
     */
    void paintPlayerSelect(Graphics g) {
        paintBackdrop(g);
        final int labelX = 104;
        final int labelTop = 70;
        final int leftX = 35;
        final int rowY = 140;
        final int rightX = 210;
        final int portraitX = 125;

        frameSets[5].drawSprite(g, 0x25, labelX, labelTop, 0);
        frameSets[5].drawSprite(g, 0x26, leftX, rowY, 0);
        frameSets[5].drawSprite(g, 0x26, rightX, rowY, Sprite.TRANS_MIRROR);
        frameSets[playerIndex].drawSprite(g, 0x13, portraitX, rowY, 0);
        g.setColor(0xfff8dc);
        this.setFont(1);
        drawText(g, this.getText(0x17), this.getScreenWidth() >> 1, (this.getScreenHeight() >> 2) + 7, 17);
    }

    /**
     * Key values are sprite indices: the left key always uses sprite 2, and the right key draws
     * the sprite equal to its own value.
     */
    void drawSoftKeys(Graphics g, int leftKey, int rightKey) {
        if (leftKey == 2) {
            frameSets[5].drawSprite(g, 0x2, 5, this.getScreenHeight() - 25, 0);
            g.setColor(0);
            this.setFont(0);

        }
        if (rightKey == 1 || rightKey == 0 || rightKey == 3) {
            frameSets[5].drawSprite(g, rightKey, this.getScreenWidth() - 25, this.getScreenHeight() - 25, 0);
            g.setColor(0);
            this.setFont(0);
        }
    }

    /**
     * The terms box swaps between sprites 0x2 and 0x27 when ticked, and the opt-in box uses the
     * opposite pair.
     */
    void paintTerms(Graphics g) {
        g.setColor(0xfffff5);
        g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());

        g.setColor(0x000000);
        drawSmallText(g, this.getText(0x13), this.getScreenWidth() >> 1, 10, 17, 1);
        drawTextById(g, 0x1c, this.getScreenWidth() >> 1, 30, this.getScreenWidth() - 25, 4, 17, 0);

        int x = 25;
        int offsetY = -15;
        if (termsAccepted) {
            frameSets[5].drawSprite(g, 0x2, x, (this.getScreenHeight() - 86) + offsetY, 0);
        } else frameSets[5].drawSprite(g, 0x27, x, (this.getScreenHeight() - 86) + offsetY, 0);
        g.setColor(0x000000);
        drawSmallText(g, this.getText(0x1d), 70, (this.getScreenHeight() - 86) + offsetY, 20, 1);
        if (optIn) {
            frameSets[5].drawSprite(g, 0x27, x, (this.getScreenHeight() - 60) + offsetY, 0);
        } else frameSets[5].drawSprite(g, 0x2, x, (this.getScreenHeight() - 60) + offsetY, 0);

        g.setColor(0x000000);
        // the second option's label is split over three lines
        drawSmallText(g, this.getText(0x1e).substring(0, 29), 70, (this.getScreenHeight() - 70) + offsetY, 20, 1);
        drawSmallText(g, this.getText(0x1e).substring(29, 60), 70, (this.getScreenHeight() - 50) + offsetY, 20, 1);
        drawSmallText(g, this.getText(0x1e).substring(60, this.getText(0x1e).length()), 70, (this.getScreenHeight() - 30) + offsetY, 20, 1);

        // the selection frame blinks every other frame
        frameCounter++;
        if (frameCounter % 2 == 0) {
            if (selectedItem == 0) {
                g.drawRect(24, (this.getScreenHeight() - 86) + offsetY, 23, 23);
            } else if (selectedItem == 1) {
                g.drawRect(24, (this.getScreenHeight() - 60) + offsetY, 23, 23);
            }
        }
    }

    void paintTitle(Graphics g) {
        g.drawImage(introBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(titleImage, 5, 90, Graphics.TOP | Graphics.LEFT);
    }

    void paintSoundChoice(Graphics g) {
        paintBackdrop(g);
        final int labelX = 104;
        final int labelY = 70;


        frameSets[5].drawSprite(g, 0x25, labelX, labelY, 0);

        g.setColor(0xfff8dc);
        drawTextById(g, 0x20, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, this.getScreenWidth() - 80, 4, 17, 0);
    }

    /**
     * Type 1 reads record 8 and type 0 writes it, with fields in the same order: opt-in, then
     * name, email and phone. Changing one side means changing the other. When no record exists,
     * the fields are set to defaults.
     */
    public void persistSettings(byte type) {
        if (type == 1) {
            readBuffer = readRecord(8);
            readPos = 0;

            if (readBuffer != null) {
                optIn = readBoolean();
                PlayerInfo.playerName = readString();
                PlayerInfo.playerEmail = readString();
                PlayerInfo.playerPhone = readString();
                System.out.println("save data  " + PlayerInfo.playerName + "  " + PlayerInfo.playerEmail + "  " + PlayerInfo.playerPhone);
                saveLoaded = true;
                writeBuffer = null;
            } else {
                PlayerInfo.playerName = "";
                PlayerInfo.playerEmail = "";
                PlayerInfo.playerPhone = "";
                optIn = true;
                saveLoaded = false;
            }
        } else if (type == 0) {
            writeBuffer = new byte[256];
            writePos = 0;

            writeBoolean(optIn);

            writeString(PlayerInfo.playerName);
            writeString(PlayerInfo.playerEmail);
            writeString(PlayerInfo.playerPhone);
            writeRecord(8, writeBuffer);
            writeBuffer = null;
        }
    }

    /**
     * A one-item menu with text 35, matching menuCount 0, above text 0x24, where '*' is replaced
     * by the win count.
     */
    void paintGameOver(Graphics g) {
        paintBackdrop(g);

        drawMenu(g, 35, 35, 17, selectedItem);
        g.setColor(0xfff8dc);
        drawTextById(g, 0x24, this.getScreenWidth() >> 1, (this.getScreenHeight() >> 1) + 50, this.getScreenWidth() - 80, 4, 17, 0);
    }
}
