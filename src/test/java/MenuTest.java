/*
 * Drives keys into a freshly started game to check start-up, the menus and the screens they open,
 * the save and the error screen. The main menu's entry is read from Actor.scriptPos, and the page
 * inside a screen from GameScreen.menuIndex, each right after a tap. Screens are told apart by
 * GameScreen.state: 0 main menu, 7 help, 8 about, 9 level select, 99 error.
 */
import org.junit.Test;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Start-up, the main menu and the screens it opens, the save, and the error screen. */
public class MenuTest extends GameHarness
{
    @Test
    public void startUpLoadsTheGameAndShowsTheMainMenu() throws Exception
    {
        start();
        // Start-up builds a pool of 15 actors and loads frame counts, sprites and HUD images
        // before the menu shows.
        assertEquals(15, ((Object[])get("GameScreen", "actorPool")).length);
        byte[][] frameCounts = (byte[][])get("Actor", "frameCounts");
        assertEquals(21, frameCounts[0].length);
        assertEquals(5, frameCounts[7].length);
        assertNotNull(((Object[])get("GameScreen", "sprites"))[6]);
        assertNotNull(((Object[])get("GameScreen", "hudImages"))[0]);
        assertFalse((Boolean)get("GameScreen", "hasSave"));
        RecordStore.deleteRecordStore("TM-SHADES"); // refused while the empty save's read leaves it open
    }

    @Test
    public void mainMenuCyclesAndWrapsAndSelects() throws Exception
    {
        start();
        // Five entries wrap both ways. From 0, DOWN gives 1, two UPs give 0 then 4, and RIGHT from
        // 4 wraps to 0, so RIGHT moves like DOWN.
        assertEquals(0, num("Actor", "scriptPos"));
        tap(DOWN);
        assertEquals(1, num("Actor", "scriptPos"));
        tap(UP);
        tap(UP);
        assertEquals(4, num("Actor", "scriptPos"));
        tap(RIGHT);
        assertEquals(0, num("Actor", "scriptPos"));
        tap(LEFT);
        tap(LEFT);
        // Two LEFTs from 0 reach 3, and SOFT_LEFT then selects it like FIRE, opening about (state
        // 8).
        tap(SOFT_LEFT);
        waitState(8);
    }

    @Test
    public void helpShowsThreePagesAndReturns() throws Exception
    {
        start();
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        waitState(7);
        int[] pages = new int[4];
        for (int i = 0; i < 4; i++)
        {
            tap(RIGHT);
            pages[i] = num("GameScreen", "menuIndex");
        }
        // Help's three pages wrap: RIGHT from page 0 gives 1, 2, 0, 1, and two LEFTs from 1 go to
        // 0 and then wrap to 2.
        assertArrayEquals(new int[] {1, 2, 0, 1}, pages);
        tap(LEFT);
        tap(LEFT);
        assertEquals(2, num("GameScreen", "menuIndex"));
        tap(SOFT_RIGHT);
        waitState(0);
    }

    @Test
    public void aboutShowsTwoPagesAndReturns() throws Exception
    {
        start();
        tap(UP);
        tap(UP);
        tap(FIRE);
        waitState(8);
        tap(RIGHT);
        assertEquals(1, num("GameScreen", "menuIndex"));
        tap(RIGHT);
        assertEquals(0, num("GameScreen", "menuIndex"));
        // With two pages, UP moves like RIGHT and wraps from 0 to 1.
        tap(UP);
        assertEquals(1, num("GameScreen", "menuIndex"));
        tap(SOFT_RIGHT);
        waitState(0);
    }

    @Test
    public void exitEndsTheRunLoopAndDestroysTheMidlet() throws Exception
    {
        start();
        // One UP wraps from entry 0 to entry 4, which is exit.
        tap(UP);
        tap(FIRE);
        waitFor("the run loop to end", () -> !runLoopAlive());
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void levelSelectWrapsReturnsAndLoadsOnlyUnlockedLevels() throws Exception
    {
        start();
        tap(DOWN);
        tap(FIRE);
        waitState(9);
        tap(UP);
        // The select lists levels 0 to 7 and wraps both ways.
        assertEquals(7, num("GameScreen", "menuIndex"));
        tap(DOWN);
        assertEquals(0, num("GameScreen", "menuIndex"));
        tap(SOFT_RIGHT);
        waitMenu();
        tap(DOWN);
        tap(FIRE);
        waitState(9);
        tap(DOWN);
        tap(FIRE);
        // On a fresh save only level 0 is unlocked, so FIRE on level 1 leaves the game in state 9
        // for 5 frames.
        during(5, "a locked level does nothing", () -> num("GameScreen", "state") == 9);
        tap(UP);
        tap(FIRE);
        waitState(1);
        assertEquals(0, num("GameScreen", "levelId"));
        waitState(2);
    }

    @Test
    public void unlockIsSavedAndReadAtTheNextStart() throws Exception
    {
        newGame();
        set("GameScreen", "levelDone", true);
        // Setting levelDone ends level 0 at once; the tap from the prompt to state 4 writes the
        // unlock to the save.
        waitFor("the prompt", () -> (Boolean)get("GameScreen", "waitingContinue"));
        tap(FIRE);
        waitState(4);
        start();
        assertTrue((Boolean)get("GameScreen", "hasSave"));
        // With a save, the menu cursor opens on entry 1, the level select.
        assertEquals(1, num("Actor", "scriptPos"));
        tap(FIRE);
        waitState(9);
        tap(DOWN);
        tap(FIRE);
        waitState(2);
        assertEquals(1, num("GameScreen", "levelId"));
    }

    @Test
    public void errorWhilePaintingShowsTheErrorScreenUntilAKeyAfter100Frames() throws Exception
    {
        newGame();
        fixRandom(4);
        Object brawler = actors(1).get(0);
        set(brawler, "partner", brawler); // removing it now recurses until the stack overflows
        beat(brawler);
        // Beating the brawler has the game remove it while painting, and the error this raises
        // switches the game to state 99.
        waitState(99);
        // A key held down early must not close the error screen, so the state stays 99 for 10
        // frames.
        press(FIRE);
        during(10, "the error screen stays", () -> num("GameScreen", "state") == 99);
        set("GameScreen", "stateTicks", 95);
        // Setting stateTicks to 95 brings the 100-frame mark close, after which the FIRE still
        // held returns the game to the main menu.
        waitState(0);
        release();
    }
}
