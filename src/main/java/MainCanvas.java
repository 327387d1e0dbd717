/*
 * Runs the game's one screen: a thread started in the constructor loops forever, bumping
 * BattleFlags.ticks and requesting repaints, and paint throttles those to a frame every 30 ms or
 * more. GameData.initialLevel picks the screen. keyPressed and drawScreen both branch on it, and
 * both write it to move between screens: 0 scene, 1 scene plus battle, 2 in-game menu, 3 title
 * menus, 4 shop, 6 loss, 7 splash, and 9 to 11 confirm screens. Save-slot summaries are read from
 * the record store once, at construction. The field, battle, shop and menu logic lives in Game and
 * BattleScreen, which this class feeds with keys and draws. While GameData.state is nonzero a fade
 * and map load runs in drawOverlays, and keys are ignored until it returns to 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Created with this canvas as its Runnable, so run below is the loop it executes; the
     * constructor starts it.
     */
    private Thread thread = new Thread(this);

    /**
     * Loops with no exit condition, sleeping about 1 ms per pass and ignoring interrupts. Repaints
     * are requested far more often than they are drawn, because paint drops any call within 30 ms
     * of the last frame it drew.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
            BattleFlags.ticks += 1L;
            repaint();
        }
    }

    /**
     * Holds the messages and the confirm and finish actions for screens 9 to 11. The mode and kind
     * those screens branch on are static fields of BattleFlags, not of this instance.
     */
    private BattleFlags menuScreen = new BattleFlags();

    private Game game;
    private Image background;
    private Image logo;

    /**
     * Save summaries are loaded before any screen is drawn, the splash images come next, and
     * startTime is taken right after the thread starts; the splash screen times its phases from
     * startTime.
     */
    public MainCanvas() {
        Font.getFont(0, 1, 8);
        openRecordStore();
        this.background = GameData.loadImage("l0");
        this.logo = GameData.loadImage("sflogo");
        this.thread.start();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Title sub-screen, used only while initialLevel is 3: 0 main list, 1 save-slot picker, 2 help
     * pages, 3 about.
     */
    private int menuState;
    /**
     * Stays true until the first answer to the sound question, and while it is true the title and
     * other non-field screens pass keys only to that question.
     */
    private boolean soundPromptPending = true;
    /**
     * Timestamp of the last pass through drawScreen, which skips its drawing unless more than 20
     * ms have passed.
     */
    private long lastUpdateTime;

    /**
     * The positions set the actions in handleMenuKey: index 0 starts a new game, 1 opens the slot
     * picker, 2 help, 3 about, and the last index exits.
     */
    private String[] menuItems = {"开始", "继续", "帮助", "关于", "退出"};
    private int menuIndex = 0;
    /**
     * Time of the last paint that was not skipped, used for the 30 ms throttle.
     */
    private long lastPaintTime;
    private long startTime;

    private Image[] menuImages = new Image[5];
    /**
     * Set by choosing the first title entry; drawScreen builds the new game over two frames and
     * then clears it.
     */
    private boolean loading;
    private String soundPrompt = "是否播放声音";
    private Image aboutImage;
    /**
     * Index into GameData.keyHints; up and down wrap it round that array.
     */
    private int helpPage;
    /**
     * Side of each black square in the transition grid; it grows by 3 per frame while the screen
     * fades out and shrinks by 3 while it fades back in.
     */
    private int fadeSize;
    /**
     * Opened and closed inside openRecordStore; between calls the field still holds the closed
     * store.
     */
    private RecordStore recordStore;

    /**
     * Draws four buttons, each from two strips of buttonBg: rows 0 to 18 at y and rows 41 to 55 at
     * y + 19. They are placed by the menuOffsets frame selected by scrollIndex. The label and
     * arrows appear only when scrollIndex is 0; each earlier call moves one frame closer. Example:
     * after resetMenuScroll sets scrollIndex to 4, the calls at 4, 3, 2 and 1 draw the sliding
     * buttons, and the fifth call draws the resting layout with text.
     */
    public final void drawMenuPanel(Graphics graphics, int y, String[] option, int index, int type) {
        // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which centres
        // the button art: a 100 px wide image gives left = 70.
        int left = 240 - this.buttonBg.getWidth() >> 1;
        int btnBgWidth = this.buttonBg.getWidth();
        int lowerY = y + 19;
        // Walks the four button positions of a frame; every frame row has the same count, so row 0
        // supplies the length.
        for (int j = 0; j < menuOffsets[0].length; j++) {
            GameData.drawImageRegion(graphics, this.buttonBg, 0, 0, this.buttonBg.getWidth(), 19, left + this.menuOffsets[this.scrollIndex][j][0],
                    y + this.menuOffsets[this.scrollIndex][j][1], 0);
            GameData.drawImageRegion(graphics, this.buttonBg, 0, 41, this.buttonBg.getWidth(), 15, left + this.menuOffsets[this.scrollIndex][j][0],
                    lowerY + this.menuOffsets[this.scrollIndex][j][1], 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (this.scrollIndex == 0) {
            // The selected entry's text is centred in the button width at y + 9, using the current
            // font's string width.
            GameData.drawOutlinedText(graphics, option[index], 0, -1,
                    left + (this.buttonBg.getWidth() - graphics.getFont().stringWidth(option[index])) / 2, y + 9);
            // Left and right arrows sit beside buttons 1 and 2 of the resting layout; the third
            // argument, -1 or 1, is the only thing that differs between the two calls.
            GameData.fillArrow(graphics, left + this.menuOffsets[0][1][0] + 8, y + this.menuOffsets[0][1][1] + 20, -1, 6, 16241158);
            GameData.fillArrow(graphics, left + this.menuOffsets[0][2][0] + btnBgWidth - 5, y + this.menuOffsets[0][2][1] + 16, 1, 6, 16241158);
            // Type 1 also draws the numbers 4 and 6 beside the arrows with the game's number
            // image; the title menu passes 0 and so needs no Game.
            if (type == 1) {
                Game.drawNumber(graphics, this.game.numberImage, 4, left + this.menuOffsets[0][1][0] + 22,
                        y + this.menuOffsets[0][1][1] + 15);
                Game.drawNumber(graphics, this.game.numberImage, 6, left + this.menuOffsets[0][2][0] + btnBgWidth - 32,
                        y + this.menuOffsets[0][2][1] + 14);
            }
        } else {
            // the panel slides into place one step per frame
            this.scrollIndex--;
        }
    }

    private int scrollIndex;
    public Image buttonBg;
    /**
     * Restarting at the last frame row makes the buttons slide in again; the key handlers call it
     * whenever the highlighted entry or page changes.
     */
    public final void resetMenuScroll() {
        this.scrollIndex = this.menuOffsets.length - 1;
    }

    /**
     * Indexed [frame][button][x or y] relative to the panel's left edge and y. Row 0 is the
     * resting layout. Each row above it shifts buttons 1 and 2 8 px further towards the middle:
     * button 1's x runs -40, -32, -24, -16, -8 from row 0 to row 4.
     */
    public int[][][] menuOffsets = { {{0, -10}, {-40, -5}, {40, -5}, {0, 0}},
                                     {{8, -9}, {-32, -6}, {32, -4}, {-8, -1}},
                                     {{16, -8}, {-24, -7}, {24, -3}, {-16, -2}},
                                     {{24, -7}, {-16, -8}, {16, -2}, {-24, -3}},
                                     {{32, -6}, {-8, -6}, {8, -1}, {-32, -4}} };

    /**
     * Both labels sit 50 px plus one line height above the bottom of the 320 px screen, at x 10
     * and x 210.
     */
    private static void drawYesNoButtons(Graphics graphics) {
        GameData.drawBorderedText(graphics, "是", 0, GameData.colorWhite, 10, 320 - GameData.lineHeight - 50);
        GameData.drawBorderedText(graphics, "否", 0, GameData.colorWhite, 210, 320 - GameData.lineHeight - 50);
    }

    /**
     * 1 means music on and 0 means off; it is a byte so the in-game option can flip it with 1 -
     * musicOn.
     */
    public byte musicOn = 1;

    private Player player = null;
    /**
     * Number of the track now playing, or -1 when none is, which lets playMusic skip a restart of
     * the same track.
     */
    private int currentMusic = -1;

    /**
     * Returns at once when music is off or the track is already playing. Otherwise it stops the
     * old player, builds a new one from /res/mid/<music>.mid as MIDI, and starts it looping;
     * playMusic(3), for example, opens /res/mid/3.mid. Every exception is caught and printed, so a
     * caller is never interrupted by a sound failure.
     */
    public final void playMusic(int music) {
        if (0 == this.musicOn) {
            return;
        }
        try {
            if (music == this.currentMusic) {
                return;
            }
            System.out.println("muisc=" + music);
            // stopMusic sets currentMusic to -1 and player to null, so the new number is stored
            // after it, and the null check below always builds a fresh player.
            stopMusic();
            this.currentMusic = music;
            if (this.player == null) {
                try {
                    this.player = Manager.createPlayer(getClass().getResourceAsStream("/res/mid/" + music + ".mid"), "audio/midi");
                    // In the Mobile Media API a loop count of -1 repeats the track until the
                    // player is stopped.
                    this.player.setLoopCount(-1);
                } catch (IOException e) {
                    System.out.println(e + "建立声音错误");
                } catch (MediaException e) {
                    System.out.println(e + "建立声音错误");
                }
            }
            // prefetch readies the player before start, so playback does not begin with a load
            // delay.
            if (this.player.getState() != Player.STARTED) {
                this.player.prefetch();
                this.player.start();
            }
        } catch (Exception e) {
            System.out.println("error in playMusic" + e);
        }
    }

    /**
     * Releases the player fully (stop, deallocate, close) instead of pausing it, so the next
     * playMusic has to open its file again.
     */
    public final void stopMusic() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
            // Nothing plays now, so the next playMusic starts its track even if it is the same.
            this.currentMusic = -1;
        } catch (Exception e) {
            System.out.println("error in stopMusic" + e);
        }
    }

    /**
     * Brings the canvas back to the title list. It loads the button art if it is missing, sets
     * menuState to 0, releases the game's map data, drops the game, switches to mode 3 with the
     * menu background, hides the return dialog and stops music. It is reached from the splash
     * after 4 s, from a key on the loss screen and from a yes in the return dialog.
     */
    public final void returnToMenu() {
        if (this.buttonBg == null) {
            this.buttonBg = GameData.loadImage("jnlbk");
        }
        for (int j = 0; j < this.menuImages.length; j++) {
            this.menuImages[j] = null;
        }
        this.menuState = 0;
        if (this.game != null) {
            this.game.releaseMapResources();
            this.game = null;
        }
        // Asks for a collection once the game reference is dropped, so the released map data can
        // be reclaimed before the menu image is loaded.
        System.gc();
        GameData.initialLevel = 3;
        this.background = GameData.loadImage("menu");
        this.showReturnDialog = false;
        stopMusic();
    }

    /**
     * Called on the way from the title into a game: it resets the slot-load step and drops the
     * button art. handleFieldKey reloads that art when the in-game menu opens.
     */
    private void clearResources() {
        this.loadStep = 0;
        this.buttonBg = null;
    }

    /**
     * Set by the third option on the in-game options page; drawOverlays draws its question, and
     * keyPressed in mode 2 handles its yes and no.
     */
    public boolean showReturnDialog;
    /**
     * Keys do nothing while a transition runs (state not 0) or on the splash (mode 7). In modes 0
     * and 1, an active script takes every key. On the loss screen a key returns to the title.
     * Every other mode first passes keys to the pending sound question, and only then to the
     * handler for its mode.
     */
    protected final void keyPressed(int keyCode) {
        if (GameData.state != 0) {
            return;
        }
        if (GameData.initialLevel == 7) {
            return;
        }
        if (GameData.initialLevel == 0 || GameData.initialLevel == 1) {
            if (this.game.inScript) {
                this.handleDialogKey(keyCode, this.game);
                return;
            }
            handleFieldKey(keyCode, this.game);
            return;
        } else if (GameData.initialLevel == 6) {
            // Keys in the first 1300 ms after gameOverTime are ignored, so the loss screen stays
            // up at least that long.
            if (System.currentTimeMillis() - this.game.gameOverTime > 1300L) {
                returnToMenu();
            }
            return;
        } else {
            // Codes -6, 53 and -5 answer yes and turn music on, -7 answers no; any other key is
            // swallowed and the question stays.
            if (this.soundPromptPending) {
                switch (keyCode) {
                case -6:
                case 53:
                case -5:
                    this.soundPromptPending = false;
                    this.musicOn = 1;
                    return;
                case -7:
                    this.musicOn = 0;
                    this.soundPromptPending = false;
                    return;
                default:
                    return;
                }
            }
            if (GameData.initialLevel == 2) {
                // While the return question is shown it takes every key, so nothing in the menu
                // behind it moves; a yes leaves for the title, and -7 only closes the question.
                if (this.showReturnDialog) {
                    switch (keyCode) {
                    case -5:
                    case 53:
                    case -6:
                        returnToMenu();
                        return;
                    case -7:
                        this.showReturnDialog = false;
                        return;
                    default:
                        return;
                    }
                }
                handleGameMenuKey(keyCode, this.game);
                return;
            }
            if (GameData.initialLevel == 3) {
                handleMenuKey(this, keyCode);
                return;
            } else if (GameData.initialLevel == 9) {
                this.handleConfirmKey(keyCode);
                return;
            } else if (GameData.initialLevel == 4) {
                handleShopKey(keyCode, this.game);
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Any key release clears the game's selection; there is no per-key check here.
     */
    protected final void keyReleased(int keyCode) {
        if (this.game != null) {
            this.game.clearSelection();
        }
    }

    /**
     * Static handler for mode 3; it reads and writes the canvas's menu fields directly. -7 returns
     * from any sub-screen to the main list, drops the about image and discards the Game that the
     * slot picker builds. Left and right move the main list, and up and down page help or move the
     * slot cursor.
     */
    private static void handleMenuKey(MainCanvas canvas, int keyCode) {
        switch (keyCode) {
        case -7:
            canvas.aboutImage = null;
            canvas.menuState = 0;
            if (canvas.game != null) {
                canvas.game = null;
            }
            break;
        case -6:
        case -5:
        case 53:
            // In the slot picker a confirm acts only on a slot whose GameData.buffer flag is 1.
            // Setting loadStep to 1 hands the load to drawScreen, which finishes it over the next
            // two frames.
            if (canvas.menuState == 1) {
                if (GameData.buffer[GameData.keyState] == 1) {
                    canvas.loadStep = 1;
                }
                break;
            }
            if (canvas.menuState != 0) {
                break;
            }

            // A confirm on the main list only sets a flag or a sub-screen; the new game is built
            // in drawScreen, where the loading dialog can be shown first.
            if (canvas.menuIndex == 0) {
                canvas.loading = true;
            } else if (canvas.menuIndex == 1) {
                canvas.menuState = 1;
            } else if (canvas.menuIndex == 2) {
                canvas.menuState = 2;
            } else if (canvas.menuIndex == 3) {
                canvas.menuState = 3;
            } else if (canvas.menuIndex == canvas.menuItems.length - 1) {
                // Exiting calls destroyApp and notifyDestroyed on the MIDlet and clears its static
                // instance.
                MIDlet1.instance.destroyApp(true);
                MIDlet1.instance.notifyDestroyed();
                MIDlet1.instance = null;
            }
            break;
        case -4:
        case 54:
            if (canvas.menuState == 0) {
                // Example with five entries: index 4 plus one goes past the end and wraps to 0,
                // and resetMenuScroll replays the slide for the new entry.
                canvas.menuIndex++;
                if (canvas.menuIndex > canvas.menuItems.length - 1) {
                    canvas.menuIndex = 0;
                }
                canvas.resetMenuScroll();
            }
            break;
        case -3:
        case 52:
            if (canvas.menuState == 0) {
                canvas.menuIndex--;
                if (canvas.menuIndex < 0) {
                    canvas.menuIndex = canvas.menuItems.length - 1;
                }
                canvas.resetMenuScroll();
            }
            break;
        case -2:
        case 56:
            // The same keys serve two sub-screens: on help they turn the page, in the slot picker
            // they move GameData.keyState, the selected slot, wrapping over the buffer.length
            // slots.
            if (canvas.menuState == 2) {
                canvas.helpPage++;
                if (canvas.helpPage > GameData.keyHints.length - 1) {
                    canvas.helpPage = 0;
                }
            } else if (canvas.menuState == 1) {
                GameData.keyState++;
                if (GameData.keyState > GameData.buffer.length - 1) {
                    GameData.keyState = 0;
                }
            }
            break;
        case -1:
        case 50:
            if (canvas.menuState == 2) {
                canvas.helpPage--;
                if (canvas.helpPage < 0) {
                    canvas.helpPage = GameData.keyHints.length - 1;
                }
            } else if (canvas.menuState == 1) {
                GameData.keyState--;
                if (GameData.keyState < 0) {
                    // keyState is a byte, so the wrapped-to index needs a cast.
                    GameData.keyState = (byte)(GameData.buffer.length - 1);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens the store named slv1, creating it if it is absent. A store with no records is filled
     * with 2 × buffer.length + 1 zeroed records of buffer.length bytes each: two slots give five
     * 2-byte records. Otherwise record 1, the first ID in a record store, is read into the
     * GameData save fields. Every failure is swallowed, and the store is closed before returning.
     */
    private void openRecordStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("slv1", false);
        } catch (RecordStoreFullException e2) {
        } catch (RecordStoreNotFoundException e2) {
        } catch (RecordStoreException e2) {
        }
        // The first attempt passes false, which fails when the store does not exist; the second
        // passes true and creates it.
        if (this.recordStore == null) {
            try {
                this.recordStore = RecordStore.openRecordStore("slv1", true);
            } catch (RecordStoreFullException e2) {
                e2.printStackTrace();
            } catch (RecordStoreNotFoundException e2) {
            } catch (RecordStoreException e2) {
                e2.printStackTrace();
            }
        }
        try {
            if (this.recordStore.getNumRecords() < 1) {
                byte[] record = new byte[GameData.buffer.length];
                for (int j = 0; j < (GameData.buffer.length << 1) + 1; j++) {
                    this.recordStore.addRecord(record, 0, record.length);
                }
            } else {
                // record 1: selected slot, slot flags, slot data, face masks, play times
                byte[] record = null;
                try {
                    record = this.recordStore.getRecord(1);
                } catch (RecordStoreException e2) {
                }
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                try {
                    // The read order fixes the layout of record 1: a byte, buffer.length bytes,
                    // buffer2.length bytes, a short per counter and a long per timestamp. Any
                    // writer of that record has to use the same order. A short record stops the
                    // reads with an IOException, and fields read before that keep their new
                    // values.
                    GameData.keyState = dataStream.readByte();
                    for (int j = 0; j < GameData.buffer.length; j++) {
                        GameData.buffer[j] = dataStream.readByte();
                    }
                    for (int j = 0; j < GameData.buffer2.length; j++) {
                        GameData.buffer2[j] = dataStream.readByte();
                    }
                    for (int j = 0; j < GameData.counters.length; j++) {
                        GameData.counters[j] = dataStream.readShort();
                    }
                    for (int j = 0; j < GameData.timestamps.length; j++) {
                        GameData.timestamps[j] = dataStream.readLong();
                    }
                    dataStream.close();
                } catch (IOException e2) {
                }
            }
        } catch (RecordStoreFullException e2) {
        } catch (RecordStoreNotOpenException e2) {
        } catch (RecordStoreException e2) {
        }
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
        }
    }

    /**
     * Handles mode 2. The first key after a save only dismisses the saved state. Pages 1 and 2
     * pass keys to the item and skill handlers first, and while game.menuOpen is true nothing
     * below runs. The pages are numbered 0 to 4 and wrap both ways: -6 or 54 goes forward, 52 goes
     * back. Page 4 holds the options, and there up and down flip the save-slot choice when the
     * save dialog is shown.
     */
    private static void handleGameMenuKey(int keyCode, Game game) {
        if (game.saved) {
            game.saved = false;
            return;
        }
        if (game.menuPage == 1) {
            // An item handler result of 1 means the key was used inside the item list.
            if (game.handleItemKey(keyCode) == 1) {
                return;
            }
        } else if (game.menuPage == 2) {
            game.handleSkillKey(keyCode);
        }
        if (game.menuOpen) {
            return;
        }
        switch (keyCode) {
        case -7:
            // -7 closes the save dialog if it is shown; otherwise it leaves the menu for the scene
            // and drops the menu-only images. handleFieldKey reloads those when the menu opens
            // again.
            if (!game.showSaveDialog) {
                game.numberImage = null;
                game.faceImage = null;
                GameData.initialLevel = 0;
                game.canvas.buttonBg = null;
                System.gc();
                return;
            }
            game.showSaveDialog = false;
            return;
        case -6:
        case 54:
            if (!game.showSaveDialog) {
                game.menuPage++;
                if (game.menuPage > 4) {
                    game.menuPage = 0;
                }
                game.canvas.resetMenuScroll();
            }
            break;
        case -5:
        case 53:
            if (game.menuPage == 4) {
                if (game.showSaveDialog) {
                    game.saveGame();
                    game.showSaveDialog = false;
                    return;
                }
                if (game.optionCursor == 0) {
                    // 1 - musicOn flips 1 to 0 and 0 to 1; turning music on replays the current
                    // scene's track from GameData.mapMusic.
                    game.canvas.musicOn = (byte)(1 - game.canvas.musicOn);
                    if (game.canvas.musicOn == 1) {
                        game.canvas.playMusic(GameData.mapMusic[game.sceneIndex]);
                    } else {
                        game.canvas.stopMusic();
                    }
                } else if (game.optionCursor == 1) {
                    game.showSaveDialog = true;
                } else if (game.optionCursor == 2) {
                    game.canvas.showReturnDialog = true;
                }
            }
            break;
        case -4:
            if (game.menuPage == 0) {
                game.nextPartyMember();
            }
            break;
        case -3:
            if (game.menuPage == 0) {
                game.prevPartyMember();
            }
            break;
        case -2:
        case 56:
            if (game.menuPage == 4) {
                if (game.showSaveDialog) {
                    // 1 - keyState toggles between slots 0 and 1, so this dialog picks between two
                    // slots.
                    GameData.keyState = (byte)(1 - GameData.keyState);
                } else {
                    game.optionCursor++;
                    if (game.optionCursor > game.optionLabels.length - 1) {
                        game.optionCursor = 0;
                    }
                }
            }
            break;
        case -1:
        case 50:
            if (game.menuPage == 4) {
                if (game.showSaveDialog) {
                    GameData.keyState = (byte)(1 - GameData.keyState);
                } else {
                    game.optionCursor--;
                    if (game.optionCursor < 0) {
                        game.optionCursor = game.optionLabels.length - 1;
                    }
                }
            }
            break;
        case 52:
            if (!game.showSaveDialog) {
                game.menuPage--;
                if (game.menuPage < 0) {
                    game.menuPage = 4;
                }
                game.canvas.resetMenuScroll();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles mode 9. The screen's behaviour comes from the static BattleFlags.mode, and kind
     * picks the outcome. In modes 0 and 2, -7 backs out to a screen chosen by kind, and -6 (and 53
     * in mode 0) moves to screen 10 and calls confirm. In mode 1, -7 or -6 apply kind's effect,
     * and finish runs after any key.
     */
    private void handleConfirmKey(int keyCode) {
        BattleFlags flags = this.menuScreen;
        switch (BattleFlags.mode) {
        case 0:
            switch (keyCode) {
            case -7:
                switch (BattleFlags.kind) {
                // Back-out targets by kind: 0 and 3 go to mode 7, 1 to the shop, 2 to the scene.
                case 0:
                    GameData.initialLevel = 7;
                    break;
                case 1:
                    GameData.initialLevel = 4;
                    break;
                case 2:
                    GameData.initialLevel = 0;
                    break;
                case 3:
                    GameData.initialLevel = 7;
                    break;
                default:
                    break;
                }
                break;
            case -6:
            case 53:
                GameData.initialLevel = 10;
                flags.confirm();
                break;
            default:
                break;
            }
            break;
        case 1:
            switch (keyCode) {
            case -7:
            case -6:
                switch (BattleFlags.kind) {
                // Effects by kind: 0 sets gameUnlocked and returns to the scene, 1 adds 1000 money
                // and returns to the shop, 2 sets stageUnlocked and returns to the scene, 3 sets
                // revived and returns to battle.
                case 0:
                    BattleFlags.gameUnlocked = true;
                    GameData.initialLevel = 0;
                    break;
                case 1:
                    Game.money += 1000;
                    GameData.initialLevel = 4;
                    break;
                case 2:
                    GameData.initialLevel = 0;
                    BattleFlags.stageUnlocked = true;
                    break;
                case 3:
                    BattleFlags.revived = true;
                    GameData.initialLevel = 1;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            // Outside the key switch, so finish is called for every key in mode 1, including keys
            // that change nothing above.
            flags.finish();
            break;
        case 2:
            switch (keyCode) {
            case -7:
                switch (BattleFlags.kind) {
                case 0:
                    GameData.initialLevel = 7;
                    break;
                case 1:
                    GameData.initialLevel = 4;
                    break;
                case 2:
                    GameData.initialLevel = 0;
                    break;
                case 3:
                    GameData.initialLevel = 7;
                    break;
                default:
                    break;
                }
                break;
            case -6:
                GameData.initialLevel = 10;
                flags.confirm();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles mode 4. A pending reward notice takes the key first. -7 leaves the shop for the
     * scene and resumes the script. -6 switches between buying and selling and resets the cursor.
     * Confirm sells one of the highlighted bag entry, or buys one of the highlighted stock item if
     * the money covers it. Up stops at 0, and down stops at the end of whichever list is shown.
     */
    private static void handleShopKey(int keyCode, Game game) {
        if (game.dismissReward()) {
            return;
        }
        switch (keyCode) {
        case -7:
            GameData.initialLevel = 0;
            game.shopCursor = 0;
            game.numberImage = null;
            game.inScript = true;
            game.advanceScript();
            return;
        case -6:
            game.sellMode = !game.sellMode;
            game.shopCursor = 0;
            return;
        case -5:
        case 53:
            if (game.sellMode) {
                if (!game.bag.isEmpty()) {
                    // item entry: [0] item id, [1] count; selling returns half the price
                    byte[] item = (byte[]) game.bag.elementAt(game.shopCursor);
                    item[1] = (byte)(item[1] - 1);
                    // Selling pays half the price from column 0 of itemTable, rounded down by
                    // integer division: a price of 25 returns 12.
                    Game.money += game.itemTable[item[0]][0] / 2;
                    if (item[1] < 1) {
                        game.bag.removeElementAt(game.shopCursor);
                        // When the last entry of the bag is sold the cursor moves back onto the
                        // new last entry; with an empty bag this stores -1, and the isEmpty check
                        // above then blocks further sales.
                        if (game.shopCursor >= game.bag.size()) {
                            game.shopCursor = (byte)(game.bag.size() - 1);
                        }
                    }
                    return;
                }
                break;
            }
            // shopStock[shopCategory][shopCursor] is the highlighted item ID, and column 0 of its
            // itemTable row is the price that is checked and then deducted.
            if (Game.money >= game.itemTable[game.shopStock[game.shopCategory][game.shopCursor]][0]) {
                Game.money -= game.itemTable[game.shopStock[game.shopCategory][game.shopCursor]][0];
                game.selectedItem = game.shopStock[game.shopCategory][game.shopCursor];
                // selectedItem and rewardAmount are set before addItem so the purchase can be
                // shown through the reward notice, which the next key dismisses.
                game.rewardAmount = 1;
                game.addItem(game.shopStock[game.shopCategory][game.shopCursor], (byte) 1);
                return;
            }
            // When the price cannot be paid, only settings flag 1 is set; money and bag stay
            // unchanged.
            game.settings.setFlag(1);
            return;
        case -2:
            if (game.sellMode) {
                if (game.shopCursor < game.bag.size() - 1) {
                    game.shopCursor++;
                }
                break;
            }
            if (game.shopCursor < game.shopStock[game.shopCategory].length - 1) {
                game.shopCursor++;
            }
            break;
        case -1:
            if (game.shopCursor > 0) {
                game.shopCursor--;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles keys while a script runs. An active mini game takes them all. Otherwise a key acts
     * only once the current command has finished (commandDone). Text commands ("a") split
     * commandArgs[2] into pages of GameData.charsPerRow characters and step through them before
     * the script advances. Any other command clears the selected item and advances.
     */
    private void handleDialogKey(int keyCode, Game game) {
        if (game.miniGameActive) {
            handleMiniGameKey(keyCode, game.miniGame);
            return;
        }
        if (game.commandDone) {
            // Cleared at once, so further keys do nothing until the next command reports that it
            // has finished.
            game.commandDone = false;
            if (game.commandArgs[0].equals("a")) {
                // Example with 10 characters a page: 25 characters steps textPage 0 to 1 to 2 and
                // then advances; 20 characters steps 0 to 1 and then advances; 8 characters
                // advances on the first key.
                if (game.commandArgs[2].length() / GameData.charsPerRow > 0 &&
                        game.commandArgs[2].length() % GameData.charsPerRow == 0 &&
                        game.textPage >= game.commandArgs[2].length() / GameData.charsPerRow - 1) {
                    game.advanceScript();
                    game.textPage = 0;
                } else if (game.commandArgs[2].length() / GameData.charsPerRow >= 1 && game.textPage <
                        game.commandArgs[2].length() / GameData.charsPerRow) {
                    game.textPage++;
                } else {
                    game.advanceScript();
                    game.textPage = 0;
                }
            } else {
                if (game.selectedItem != -1) {
                    game.selectedItem = -1;
                }
                game.advanceScript();
            }
        }
    }

    /**
     * Each mini-game mode reads different keys. Mode 0 starts a round on confirm and uses up a
     * chance, only from state 0. Mode 1 records a direction: 1 for -3 or 52, 2 for -4 or 54. Mode
     * 2 reads digit keys.
     */
    private static void handleMiniGameKey(int keyCode, ComboState miniGame) {
        switch (miniGame.mode) {
        case 0:
            if (miniGame.state == 0 && (keyCode == -5 || keyCode == 53)) {
                miniGame.state = 1;
                miniGame.chances--;
            }
            break;
        case 1:
            if (keyCode == -3 || keyCode == 52) {
                miniGame.direction = 1;
            } else if (keyCode == -4 || keyCode == 54) {
                miniGame.direction = 2;
            }
            break;
        case 2:
            // 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9 codes, so subtracting 48 gives the
            // digit pressed.
            if (keyCode >= 48 && keyCode <= 57) {
                int digit = keyCode - 48;
                for (int i = 0; i < miniGame.targets.size(); i++) {
                    if (digit == ((long[]) miniGame.targets.elementAt(i))[0]) {
                        miniGame.score += digit;
                        miniGame.targets.removeElementAt(i);
                        // Stepping back after a removal checks the element that slid into this
                        // index, so every matching target is taken: pressing 7 with two targets of
                        // 7 adds 14 to the score.
                        i--;
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles the scene. Battle keys go to handleBattleKey. An open mini map takes every key, and
     * only -7 closes it. Otherwise a key is used only if no reward notice was dismissed, no script
     * is running, and a confirm key did not fire a trigger; checkTrigger is called only for
     * confirm keys because of the short-circuit. The keys then toggle the mini map, open the menu,
     * or set the walking direction.
     */
    private static void handleFieldKey(int keyCode, Game game) {
        if (GameData.initialLevel == 1) {
            handleBattleKey(keyCode, game.battle);
            return;
        }
        if (game.showMiniMap) {
            if (keyCode == -7) {
                game.showMiniMap = false;
                game.miniMap.icon = null;
            }
            return;
        }
        if (!game.dismissReward() && !game.inScript && (keyCode != -5 && keyCode != 53 || !game.checkTrigger())) {
            switch (keyCode) {
            case -7:
                game.showMiniMap = !game.showMiniMap;
                return;
            case -6:
                // Opening the menu loads the button art each time, but the number and face images
                // only when they are missing; mode 2 is then set.
                game.canvas.buttonBg = GameData.loadImage("jnlbk");
                if (game.numberImage == null) {
                    game.numberImage = GameData.loadImage("num0");
                    game.faceImage = GameData.loadImage("face");
                }
                GameData.initialLevel = 2;
                // The menu opens on a filled member: 0 in partyActive marks an empty one.
                if (game.partyActive[game.partyIndex] == 0) {
                    game.nextPartyMember();
                }
                return;
            case -5:
            case 53:
                if (!game.inScript && game.checkTrigger()) {
                    return;
                }
                break;
            case -4:
            case 54:
                // Direction codes: 54 sets 3, 52 sets 2, 56 sets 0 and 50 sets 1, together with
                // the matching negative codes. 50, 52, 54 and 56 are the KEY_NUM2, 4, 6 and 8
                // digit keys.
                GameData.direction = 3;
                return;
            case -3:
            case 52:
                GameData.direction = 2;
                break;
            case -2:
            case 56:
                GameData.direction = 0;
                return;
            case -1:
            case 50:
                GameData.direction = 1;
                return;
            default:
                break;
            }
        }
    }

    /**
     * While a flee result is shown (escapeState above 0), any key clears it, and a failed flee (1)
     * also passes the turn.
     */
    private static void handleBattleKey(int keyCode, BattleScreen battle) {
        // A value of 0 or less means no flee result is shown, so keys go to the normal battle
        // handling.
        if (battle.escapeState <= 0) {
            // In the results phase (7), -7, -5 and -6 step through it. At resultPhase 3 a key
            // moves to 4. At 5 a key ends the battle. At 4 each key clears one pending level-up
            // flag, and clearing the last one ends the battle: with two members leveled, the first
            // key clears one and the second ends the battle.
            if (battle.phase == 7) {
                if (keyCode == -7 || keyCode == -5 || keyCode == -6) {
                    if (battle.resultPhase == 3) {
                        battle.resultPhase = 4;
                        return;
                    }
                    if (battle.resultPhase == 5) {
                        battle.game.endBattle();
                        return;
                    }
                    if (battle.resultPhase == 4) {
                        for (int i = 0; i < battle.partyUnits.length; i++) {
                            if (battle.levelUpFlags[i]) {
                                battle.levelUpFlags[i] = false;
                                boolean allShown = true;
                                for (int j = 0; j < battle.partyUnits.length; j++) {
                                    if (battle.levelUpFlags[j]) {
                                        allShown = false;
                                        break;
                                    }
                                }
                                if (allShown) {
                                    battle.game.endBattle();
                                }
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
            } else if (battle.notEnoughMp) {
                battle.notEnoughMp = false;
                return;
            }
            // In phase 5 the item and skill lists see keys first. An item handler result of 100
            // means an item was used. That shows a popup and ends the turn, and any nonzero result
            // consumes the key.
            if (battle.phase == 5) {
                if (battle.menuMode == BattleScreen.ITEM_MENU) {
                    // The entry is taken before the use, which removes it from the bag when it was the last one.
                    byte[] item = battle.game.menuOpen ? (byte[]) battle.game.bag.elementAt(battle.game.selectedItemIndex) : null;
                    int result = battle.game.handleItemKey(keyCode);
                    // 100: an item was used on the current member
                    if (result == 100) {
                        // Popup entry layout: itemTable column 4, the current member's x, its y -
                        // 20 twice, then itemTable column 3.
                        int[] effect = {battle.game.itemTable[item[0]][4], battle.game.party[battle.game.partyIndex].posX,
                                battle.game.party[battle.game.partyIndex].posY - 20,
                                battle.game.party[battle.game.partyIndex].posY - 20, battle.game.itemTable[item[0]][3]};
                        battle.popups.addElement(effect);
                        // Zeroing the active unit's tickCount restarts its turn timing once the
                        // item is used.
                        battle.allUnits[battle.activeUnit].tickCount = 0L;
                        battle.finishTurn();
                    }
                    if (result != 0) {
                        return;
                    }
                } else if (battle.menuMode == BattleScreen.SKILL_MENU && !battle.actionConfirmed) {
                    battle.game.handleSkillKey(keyCode);
                }
            }
            switch (keyCode) {
            case -7:
                // Menu keys act only when the active unit's kind is 0; the battle does not take
                // these keys for any other unit.
                if (battle.phase == 5 && battle.allUnits[battle.activeUnit].kind == 0) {
                    // -7 first cancels a confirmed target choice, and a second -7 goes back to the
                    // top command list.
                    if (battle.actionConfirmed) {
                        battle.actionConfirmed = false;
                        return;
                    }
                    battle.menuMode = 0;
                    return;
                }
                break;
            case -5:
            case 53:
                if (battle.phase == 5 && battle.allUnits[battle.activeUnit].kind == 0) {
                    // Below COMMAND_MENU the cursor is on the top-level command list; confirming
                    // adds menuLabels.length, which moves it into the sub-modes compared below.
                    if (battle.menuMode < BattleScreen.COMMAND_MENU) {
                        battle.game.skillCursor = 0;
                        // the last command is the escape attempt
                        if (battle.menuMode == BattleScreen.menuLabels.length - 1) {
                            if (battle.game.bossBattle) {
                                battle.escapeState = 2;
                                return;
                            }
                            // Fleeing succeeds when randomInt(0, 100) returns below 20; otherwise
                            // escapeState 1 shows the failure and costs the turn.
                            if (GameData.randomInt(0, 100) < 20) {
                                battle.escapeState = 0;
                                battle.game.endBattle();
                                return;
                            }
                            battle.escapeState = 1;
                            return;
                        }
                        battle.menuMode += BattleScreen.menuLabels.length;
                        return;
                    }
                    // In COMMAND_MENU a confirm starts an approach from the active unit to the
                    // monster under monsterCursor.
                    if (battle.menuMode == BattleScreen.COMMAND_MENU) {
                        battle.beginApproach(battle.allUnits[battle.activeUnit], battle.monsterUnits[battle.monsterCursor]);
                        return;
                    }
                    // A skill runs only if its cost, a string in column 3 of skillTable parsed as
                    // an int, is no more than the member's mp; otherwise the key does nothing.
                    if (battle.menuMode == BattleScreen.SKILL_MENU
                            && Integer.parseInt(GameData.skillTable[battle.partyUnits[battle.activeMember].memberIndex][battle.game.skillCursor][3])
                            <= battle.partyUnits[battle.activeMember].mp) {
                        battle.executeAction();
                        return;
                    }
                }
                break;
            case -2:
                if (battle.phase == 5 && battle.allUnits[battle.activeUnit].kind == 0) {
                    // Down wraps the top-level command list. In COMMAND_MENU it moves to the next
                    // monster. In SKILL_MENU it moves only after the action is confirmed, picking
                    // party members when skillType is 2 and monsters otherwise.
                    if (battle.menuMode < BattleScreen.COMMAND_MENU) {
                        battle.menuMode++;
                        if (battle.menuMode > BattleScreen.menuLabels.length - 1) {
                            battle.menuMode = 0;
                            return;
                        }
                        break;
                    }
                    if (battle.menuMode != BattleScreen.COMMAND_MENU) {
                        if (battle.menuMode != BattleScreen.SKILL_MENU || !battle.actionConfirmed) {
                            break;
                        }
                        // Target mode 2 picks among party members instead of monsters.
                        if (battle.skillType == 2) {
                            battle.selectNextMember();
                            return;
                        }
                    }
                    battle.selectNextMonster();
                }
                break;
            case -1:
                if (battle.phase == 5 && battle.allUnits[battle.activeUnit].kind == 0) {
                    // Up mirrors down: it wraps the command list backwards, or moves to the
                    // previous monster or member under the same conditions.
                    if (battle.menuMode < BattleScreen.COMMAND_MENU) {
                        battle.menuMode--;
                        if (battle.menuMode < 0) {
                            battle.menuMode = BattleScreen.menuLabels.length - 1;
                            return;
                        }
                        break;
                    }
                    if (battle.menuMode == BattleScreen.COMMAND_MENU) {
                        battle.selectPrevMonster();
                        return;
                    }
                    if (battle.menuMode == BattleScreen.SKILL_MENU && battle.actionConfirmed) {
                        if (battle.skillType == 2) {
                            battle.selectPrevMember();
                            return;
                        }
                        battle.selectPrevMonster();
                        return;
                    }
                }
                break;
            default:
                break;
            }
            return;
        }
        // A shown boss refusal (2) only clears; a failed flee (1) also passes the turn before
        // clearing.
        if (battle.escapeState == 1) {
            battle.finishTurn();
        }
        battle.escapeState = 0;
    }

    /**
     * Slot-load step: 0 idle, 1 draws the loading dialog for one frame, 2 loads the slot on the
     * next frame and returns to 0.
     */
    private byte loadStep;
    private String loadingText = "载入中……";
    private boolean loadDone = false;
    /**
     * Paints within 30 ms of the last drawn frame return at once. Otherwise the screen is cleared
     * to black and the GameData font is set. The mode's screen is drawn first, and the overlays go
     * on top.
     */
    protected final void paint(Graphics graphics) {
        if (System.currentTimeMillis() - this.lastPaintTime < 30L) {
            return;
        }
        this.lastPaintTime = System.currentTimeMillis();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(GameData.font);
        drawScreen(graphics, this);
        this.drawOverlays(graphics);

    }


    /**
     * Draws the screen for the current mode. It skips its drawing unless more than 20 ms have
     * passed since its last pass, and it restores the full-canvas clip at the end.
     */
    private static void drawScreen(Graphics graphics, MainCanvas canvas) {
        if (System.currentTimeMillis() - canvas.lastUpdateTime > 20L) {
            canvas.lastUpdateTime = System.currentTimeMillis();
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            switch (GameData.initialLevel) {
            case 0:
                // Mode 0 checks for a Game before painting, while modes 1, 2, 4 and 6 use
                // canvas.game directly.
                if (canvas.game != null) {
                    canvas.game.paintScene(graphics);
                }
                break;
            case 1:
                canvas.game.paintScene(graphics);
                canvas.game.battle.render(graphics);
                break;
            case 2:
                canvas.game.paintMenu(graphics);
                break;
            case 3:
                if (canvas.menuState == 1) {
                    // The slot picker needs a Game for its face image and party size, so it builds
                    // one here; -7 on the title discards it.
                    if (canvas.game == null) {
                        canvas.game = new Game(canvas);
                    }
                    if (canvas.background != null) {
                        graphics.drawImage(canvas.background, 0, 0, 0);
                    }
                    Game game = canvas.game;
                    graphics.setClip(0, 0, 240, 320);
                    int j;
                    for (j = 0; j < GameData.buffer.length; j++) {
                        if (j == GameData.keyState) {
                            graphics.setColor(16078464);
                        } else {
                            graphics.setColor(12770946);
                        }
                        // Each slot is a 220 × 100 box at y 25 + j × 100: slot 0 at 25, slot 1 at
                        // 125. The highlighted slot is filled in a different colour.
                        graphics.fillRoundRect(10, 25 + j * 100, 220, 100, 5, 5);
                        graphics.setColor(16777215);
                        GameData.drawOutlinedText(graphics, "记录" + (j + 1), 0, 16777215,
                                240 / 2 - GameData.font.stringWidth("记录1") / 2, 25 + j * 100 + 5);
                        graphics.setColor(11141120);
                        graphics.drawRoundRect(10, 25 + j * 100, 220, 100, 5, 5);
                        graphics.setColor(5592405);
                        graphics.drawRoundRect(10 + 1, 25 + j * 100 + 1, 220, 100, 5, 5);
                    }
                    graphics.setColor(-1);
                    for (j = 0; j < GameData.buffer.length; j++) {
                        if (GameData.buffer[j] == 1) {
                            if (game.faceImage == null) {
                                game.faceImage = GameData.loadImage("face");
                            }
                            int faceCount = 0;
                            // one bit per party member stored in the slot
                            for (int i = 0; i < game.partyActive.length; i++) {
                                // Bit i of counters[j] selects face i, cut from x = i × 24 of the
                                // face strip; faces are packed left to right. Example: counters of
                                // 5 (binary 101) draws faces 0 and 2 at x 30 and 54.
                                if ((GameData.counters[j] & (1 << i)) >> i == 1) {
                                    GameData.drawImageClipped(graphics, game.faceImage, i * 24, 0, 24, 24, 10 + faceCount * 24 + 20, 25 + j * 100 + 35);
                                    faceCount++;
                                }
                            }
                            graphics.setClip(0, 0, 240, 320);
                            // The slot's timestamp is play time in milliseconds: 125000 shows as 2
                            // minutes and 5 seconds.
                            graphics.drawString((GameData.timestamps[j] / 1000L / 60L) + "分" + (GameData.timestamps[j] / 1000L % 60L) + "秒", 160, 25 + j * 100 + 50, 0);
                        } else {
                            graphics.drawString("空", 240 / 2, 25 + j * 100 + 50, 0);
                        }
                    }
                    // Step 1 draws the loading dialog on this frame, and the slow loadMap waits
                    // for step 2 on the next, so the dialog is on screen during the load.
                    if (canvas.loadStep == 1) {
                        GameData.drawDialog(graphics, "数据载入中……", 0);
                        canvas.background = null;
                        canvas.loadStep = 2;
                    } else if (canvas.loadStep == 2) {
                        // Slots load with an empty map name and type 1, while a new game uses
                        // loadMap("2", 0); the music follows the scene the load sets.
                        canvas.game.loadMap("", 1);
                        canvas.playMusic(GameData.mapMusic[canvas.game.sceneIndex]);
                        canvas.clearResources();
                        GameData.initialLevel = 0;
                        // Setting playStartTime this far back resumes the slot's play time: now
                        // minus playStartTime equals the saved total.
                        GameData.playStartTime = System.currentTimeMillis() - GameData.timestamps[GameData.keyState];
                        canvas.loadStep = 0;
                        canvas.background = null;
                        return;
                    } else {
                        GameData.drawBorderedText(graphics, "选择", 0, GameData.colorWhite, 1, 320 - GameData.lineHeight);
                        GameData.drawBorderedText(graphics, "返回", 0, GameData.colorWhite, 240 - (GameData.charWidth << 1) - 1, 320 - GameData.lineHeight);
                    }
                } else if (canvas.menuState == 0) {
                    if (canvas.loading) {
                        // A new game takes two frames. On the first, the background is still
                        // present, so the dialog below is drawn and the background dropped. On the
                        // second, the background is null, so a fresh Game is built. That build
                        // resets its per-map role flags and ten script variables, loads map "2",
                        // starts track 0, runs trigger 0, and sets party leader 0.
                        if (canvas.background == null) {
                            canvas.clearResources();
                            canvas.game = new Game(canvas);
                            canvas.game.sceneIndex = -1;
                            canvas.game.roleFlags = new short[GameData.mapIds.length];
                            canvas.game.roleFlagMask = new short[GameData.mapIds.length];
                            Game.scriptVars = new int[10];
                            canvas.game.loadMap("2", 0);
                            canvas.playMusic(0);
                            Game.scriptVars[0] = 0;
                            canvas.game.runTrigger(0);
                            canvas.game.scriptStep = 0;
                            Game.partyLeader = 0;
                            // Stats come from row 0 of each member's growthTable entry, and the
                            // last party slot is left out by the length - 1 bound.
                            for (int i = 0; i < canvas.game.party.length - 1; i++) {
                                canvas.game.party[i].setStats(GameData.growthTable[i][0][0],
                                        GameData.growthTable[i][0][1], GameData.growthTable[i][0][2],
                                        GameData.growthTable[i][0][3], GameData.growthTable[i][0][4],
                                        (short)0, (short)0, (short)0, (short)0);
                            }
                            // The play clock for a new game starts at zero; slot loads instead
                            // offset it by the saved time.
                            GameData.playStartTime = System.currentTimeMillis();
                            GameData.initialLevel = 0;
                            canvas.loading = false;
                            return;
                        }
                        // show the loading screen for one frame before building the new game
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(canvas.background, 0, 0, 0);
                        GameData.drawDialog(graphics, "数据载入中……", 0);
                        canvas.background = null;
                        return;
                    } else if (!canvas.soundPromptPending) {
                        // Once the sound question is answered, the title shows the centred
                        // background with the button panel at y 280.
                        graphics.drawImage(canvas.background, 240 - canvas.background.getWidth() >> 1, 320 - canvas.background.getHeight() >> 1, 0);
                        canvas.drawMenuPanel(graphics, 280, canvas.menuItems, canvas.menuIndex, 0);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(canvas.background, 0, 0, 0);
                        // The question is centred using an estimated width of length × (cellWidth
                        // + 2) rather than the font's measured width.
                        GameData.drawOutlinedText(graphics, canvas.soundPrompt, 0, GameData.colorWhite,
                                240 / 2 - canvas.soundPrompt.length() * (GameData.cellWidth + 2) / 2, 283);
                        drawYesNoButtons(graphics);
                    }
                } else if (canvas.menuState == 3) {
                    if (canvas.aboutImage == null) {
                        canvas.aboutImage = GameData.loadImage("about");
                    }
                    graphics.drawImage(canvas.aboutImage, 240 - canvas.aboutImage.getWidth() >> 1, 20, 0);
                    GameData.drawBorderedText(graphics, "返回", 0, GameData.colorWhite, 240 - (GameData.charWidth << 1) - 1, 320 - GameData.lineHeight);
                } else if (canvas.menuState == 2) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(255, 235, 174);
                    graphics.fillRoundRect(2, 2, 240 - 4, 320 - 4, 10, 10);
                    graphics.setColor(149, 116, 17);
                    graphics.drawRoundRect(2, 2, 240 - 4, 320 - 4, 10, 10);
                    graphics.setColor(GameData.colorBlue);
                    for (int i = 0; i < GameData.keyHints[canvas.helpPage].length; i++) {
                        GameData.drawOutlinedText(graphics, GameData.keyHints[canvas.helpPage][i], GameData.colorWhite, 0, 14, 20 + i * 20);
                    }
                    GameData.drawBorderedText(graphics, "返回", 0, GameData.colorWhite, 240 - (GameData.charWidth << 1) - 1, 320 - GameData.lineHeight);
                }
                break;
            case 4:
                canvas.game.paintShop(graphics);
                break;
            case 6: {
                canvas.game.paintScene(graphics);
                GameData.drawDialog(graphics, "游戏失败", 0);
                break;
            }
            case 7:
                // Splash timing from startTime: up to 2 s the logo on white, then the background
                // image. After 3 s the "menu" image takes the place of the constructor's "l0".
                // After 4 s returnToMenu switches to the title.
                if (System.currentTimeMillis() - canvas.startTime < 2000L) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(canvas.logo, 120 - (canvas.logo.getWidth() >> 1), 160 - (canvas.logo.getHeight() >> 1), 0);
                } else {
                    canvas.logo = null;
                    if (System.currentTimeMillis() - canvas.startTime > 4000L) {
                        canvas.returnToMenu();
                        return;
                    } else if (System.currentTimeMillis() - canvas.startTime > 3000L) {
                        canvas.background = null;
                        canvas.background = GameData.loadImage("menu");
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(canvas.background, 120 - (canvas.background.getWidth() >> 1), 160 - (canvas.background.getHeight() >> 1), 0);
                }
                break;
            case 9:
            case 10:
            case 11:
                // Screens 9 to 11 share a layout: a filled screen, confirm and back labels, and a
                // centred message. Screen 9 shows messages[kind] in mode 0, messages[6] in mode 1
                // and messages[7] in mode 2. Screen 10 shows messages[5], and screen 11
                // messages[4].
                BattleFlags flags = canvas.menuScreen;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(3176640);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                String message = "";
                switch (GameData.initialLevel) {
                case 9:
                    switch (BattleFlags.mode) {
                    case 0:
                        message = flags.messages[0 + BattleFlags.kind];
                        break;
                    case 1:
                        message = flags.messages[6];
                        break;
                    case 2:
                        message = flags.messages[7];
                        break;
                    default:
                        break;
                    }
                    break;
                case 10:
                    message = flags.messages[5];
                    break;
                case 11:
                    message = flags.messages[4];
                    break;
                default:
                    break;
                }
                GameData.font.stringWidth(message);
                // Packs red, green and blue of 248 each into one RGB int.
                graphics.setColor(248 << 16 | 248 << 8 | 248);
                graphics.drawString("确定", 5, 320 - GameData.lineHeight - 5, 0);
                graphics.drawString("返回", 240 - (GameData.charWidth << 1) - 5, 320 - GameData.lineHeight - 5, 0);
                int length = message.length();
                // messages wider than the screen are split into two lines
                if (length * GameData.charWidth > 240) {
                    graphics.drawString(message.substring(0, length >> 1), 10, 160 - (GameData.lineHeight >> 1) - 8, 0);
                    graphics.drawString(message.substring((length >> 1), length), 10, 160 - (GameData.lineHeight >> 1) + 8, 0);
                } else {
                    graphics.drawString(message, 120 - (message.length() * GameData.charWidth >> 1), 160 - (GameData.lineHeight >> 1), 0);
                }
                break;
            default:
                break;
            }
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * Runs after the mode's screen on every drawn frame: the return question, a loading label
     * outside the title screen, and, while GameData.state is nonzero, the transition.
     */
    private void drawOverlays(Graphics graphics) {
        if (this.showReturnDialog) {
            graphics.setClip(0, 0, 240, 320);
            GameData.drawOutlinedText(graphics, "是否返回选单", GameData.colorBackground, 0, 77, 160);
            drawYesNoButtons(graphics);

        }
        if (GameData.initialLevel != 3 && this.loading) {
            graphics.setClip(0, 0, 240, 320);
            GameData.drawOutlinedText(graphics, this.loadingText, 0, GameData.colorWhite, 240 / 2 - this.soundPrompt.length() * (GameData.cellWidth + 2) / 2, 160);
        }
        if (GameData.state != 0) {
            this.drawTransition(graphics);
        }
    }

    /**
     * State 1 grows the squares by 3 per frame and shows a waiting label above 30. Above 34 it
     * loads the pending map, plays that map's track, places the hero by transitionType, and
     * switches to state 2. State 2 shrinks the squares by 3 per frame until they reach 0 and then
     * sets state 0, which lets keys through again. From 0 the load comes on the twelfth frame, at
     * 36.
     */
    private void drawTransition(Graphics graphics) {
        int columns, rows;
        graphics.setColor(0);
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Squares are spaced 32 px apart by the shift below; for a 240 × 320 canvas this count
        // works out to 23 columns and 10 rows.
        columns = getWidth() / 32 + getWidth() % 32;
        rows = getHeight() / 32 + getHeight() % 32;
        int row, column;
        // grid of growing (state 1) or shrinking (state 2) black squares
        for (row = 0; row < rows; row++) {
            for (column = 0; column < columns; column++) {
                graphics.fillRect(column << 5, row << 5, this.fadeSize, this.fadeSize);
            }
        }
        if (GameData.state == 1) {
            this.fadeSize += 3;
            if (this.fadeSize > 30) {
                String text = "载入中，请稍候";
                GameData.drawOutlinedText(graphics, text, 16777215, 0, (getWidth() - GameData.font.stringWidth(text)) >> 1, getHeight() - 80);
            }
            if (this.fadeSize > 34) {
                Game game = this.game;
                // Type 3 loads the map as type 0 and then sets the hero by hand. commandArgs[3] is
                // the column and commandArgs[2] the row, in 16 px tiles: row 5, column 7 puts the
                // hero at x 112, y 80. The hero's roleLayer cell is set to heroIndex + 1, and the
                // script restarts from trigger 0.
                game.loadMap(game.pendingMap, (game.transitionType == 3 ? 0 : game.transitionType));
                playMusic(GameData.mapMusic[game.sceneIndex]);
                if (game.transitionType == 3) {
                    Game.mapRoles[game.heroIndex].posX = Integer.parseInt(game.commandArgs[3]) << 4;
                    Game.mapRoles[game.heroIndex].posY = Integer.parseInt(game.commandArgs[2]) << 4;
                    Game.roleLayer[Integer.parseInt(game.commandArgs[2])][Integer
                            .parseInt(game.commandArgs[3])] = (byte)(game.heroIndex + 1);
                    game.scriptOffset = 0;
                    game.scriptStep = 0;
                    game.runTrigger(0);
                } else if (game.transitionType == 2) {
                    // Type 2 puts the hero back at the position saved in targetX and targetY.
                    Game.mapRoles[game.heroIndex].posX = game.targetX;
                    Game.mapRoles[game.heroIndex].posY = game.targetY;
                }
                // Switching to state 2 here means the map loads once per transition; the next
                // frames only shrink the squares.
                GameData.state = 2;
            }
        } else if (GameData.state == 2) {
            this.fadeSize -= 3;
            // The last step can take fadeSize to -3, so it is clamped to 0, which leaves the next
            // transition starting from empty squares.
            if (this.fadeSize < 0) {
                this.fadeSize = 0;
                GameData.state = 0;
            }
        }
    }
}
