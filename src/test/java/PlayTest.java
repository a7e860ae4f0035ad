/*
 * Checks play itself: a new game's start values, the hero's moves under the arrows, FIRE and
 * number keys, and the combo that chains two hits into the chosen special. It also checks pausing
 * through SOFT_LEFT and through the host's hideNotify. Each move is recognised by the hero's state
 * number after the key, and keys 7 and 9 move Actor.skillCursor among Actor.skillCount specials.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** A new game, the hero's moves, the combo and the specials, and the pause menu. */
public class PlayTest extends GameHarness
{
    /**
     * Raw codes of the characters '1', '7' and '9', which rawKey sends unchanged.
     */
    static final int KEY_1 = 49, KEY_7 = 55, KEY_9 = 57;

    @Test
    public void newGameStartsLevelOneWithTheHeroFromTheLevelFile() throws Exception
    {
        start();
        tap(FIRE);
        waitState(1);
        waitPlay();
        assertEquals(1, num("GameScreen", "difficulty"));
        assertEquals(0, num("GameScreen", "levelId"));
        assertEquals(1, num("GameScreen", "lives"));
        assertEquals(1, num("Actor", "skillCount"));
        Object hero = hero();
        assertEquals(0, num(hero, "kind"));
        // posY 90 comes from level 0's file.
        assertEquals(90, num(hero, "posY"));
        assertEquals(100, num(hero, "energy"));
        assertSame(hero, get("GameScreen", "focusActor"));
    }

    @Test
    public void heroWalksRunsJumpsAndAttacks() throws Exception
    {
        newGame();
        fixRandom(4);
        Object hero = hero();
        int x = num(hero, "posX");
        press(RIGHT);
        waitFor("a walk", () -> num(hero, "state") == 2);
        Thread.sleep(400);
        release();
        waitFor("the walk to end", () -> num(hero, "state") == 0);
        assertTrue(num(hero, "posX") > x);
        // Press, release and press again on RIGHT is the double tap that starts a run (state 3).
        press(RIGHT);
        release();
        press(RIGHT);
        waitFor("a run", () -> num(hero, "state") == 3);
        press(FIRE);
        // FIRE during a run gives the running attack, state 12, rather than the standing attack,
        // state 13.
        waitFor("the running attack", () -> num(hero, "state") == 12);
        release();
        waitFor("the attack to end", () -> num(hero, "state") == 0);
        press(KEY_1);
        waitFor("a jump", () -> num(hero, "state") == 5);
        release();
        assertFalse((Boolean)get(hero, "facingRight"));
        waitFor("the landing", () -> num(hero, "state") == 0);
        tap(FIRE);
        waitFor("an attack", () -> num(hero, "state") == 13);
        tap(KEY_9);
        // With skillCount 1, KEY_9 wraps the cursor straight back to 0.
        assertEquals("level 1 allows one special", 0, num("Actor", "skillCursor"));
    }

    @Test
    public void hitsOpenTheComboThatEndsInTheSelectedSpecial() throws Exception
    {
        playLevel(2);
        assertEquals(2, num("Actor", "skillCount"));
        tap(KEY_9);
        // With two specials, KEY_9 steps forward and KEY_7 steps back, both wrapping: 0 to 1 to 0,
        // then back to 1.
        assertEquals(1, num("Actor", "skillCursor"));
        tap(KEY_9);
        assertEquals(0, num("Actor", "skillCursor"));
        tap(KEY_7);
        assertEquals(1, num("Actor", "skillCursor"));

        fixRandom(4);
        Object hero = hero();
        Object patrol = actors(2).get(0);
        // The patrol stands at the camera's left edge, so no knock-back moves it out of reach.
        waitFor("the patrol to stand", () -> num(patrol, "state") == 0);
        set(hero, "facingRight", false);
        set(patrol, "posY", num(hero, "posY"));
        set(patrol, "posX", num(hero, "posX") - 27);
        // The patrol now stands 27 px behind the left-facing hero's back... in front of him,
        // within his reach, on his row.
        tap(FIRE);
        // combo reads 0 after the first hit and 10 after the second, and FIRE then starts the
        // selected special, state 18.
        waitFor("the first hit", () -> num("Actor", "combo") == 0);
        tap(FIRE);
        waitFor("the second attack", () -> num(hero, "state") == 14);
        waitFor("the second hit", () -> num("Actor", "combo") == 10);
        tap(FIRE);
        waitFor("the selected special", () -> num(hero, "state") == 18);
        waitFor("the special to end", () -> num(hero, "state") == 0);
        tap(FIRE);
        // Once the special ends the combo window is shut, so FIRE gives the plain attack again.
        waitFor("a plain attack once the window is shut", () -> num(hero, "state") == 13);
    }

    @Test
    public void pauseMenuFreezesTheWorldResumesAndReturnsToTheMenu() throws Exception
    {
        newGame();
        Object hero = hero();
        tap(SOFT_LEFT);
        assertTrue((Boolean)get("Actor", "frozen"));
        press(RIGHT);
        int x = num(hero, "posX");
        // While frozen, a held RIGHT neither moves the hero nor changes his state.
        during(5, "the world is frozen", () -> num(hero, "posX") == x && num(hero, "state") == 0);
        release();
        // The pause cursor opens on entry 1. Two UPs wrap it to 3, so there are four entries, and
        // DOWN wraps it to 0, which resumes.
        assertEquals(1, num("Actor", "scriptPos"));
        tap(UP);
        tap(UP);
        assertEquals(3, num("Actor", "scriptPos"));
        tap(DOWN);
        tap(SOFT_LEFT);
        assertFalse((Boolean)get("Actor", "frozen"));
        assertEquals(2, num("GameScreen", "state"));

        // hideNotify runs on the event thread, as the host calls it, and has to freeze the world
        // just as SOFT_LEFT does.
        onGame(() -> call(screen, "hideNotify") == null);
        waitFor("the host's hide to pause", () -> (Boolean)get("Actor", "frozen"));
        tap(DOWN);
        tap(SOFT_LEFT);
        waitMenu();
        assertFalse((Boolean)get("Actor", "frozen"));
    }
}
