/*
 * Plays levels to their end and checks how each one closes: at the map's end, by beating its boss,
 * or by beating the last boss. Each end raises the waitingContinue prompt, and a FIRE tap then
 * leads to state 4, where the next level's unlock flag is checked.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Ending a level at the map's end or by beating its boss, and clearing the last one. */
public class LevelTest extends GameHarness
{
    boolean prompt() throws Exception
    {
        return (Boolean)get("GameScreen", "waitingContinue");
    }

    @Test
    public void levelOneEndsAtTheMapsEndOnceNoEnemyIsAhead() throws Exception
    {
        newGame();
        fixRandom(4);
        set(hero(), "posX", 530);
        // At x 530 the hero stands at the map's end, but the first brawler, still alive, keeps the
        // prompt away.
        during(5, "an enemy ahead keeps the level going", () -> !prompt());
        beat(actors(1).get(0));
        set(hero(), "posX", 300);
        int[] index = (int[])get("GameScreen", "actorIndex");
        waitFor("the next brawler", () -> index[2] != -1);
        Object second = actors(1).get(0);
        beat(second);
        waitFor("its removal", () -> (Boolean)get(second, "dead"));
        set(hero(), "posX", 530);
        waitFor("the prompt", this::prompt);
        tap(FIRE);
        waitState(4);
        assertEquals(1, ((byte[])get("GameScreen", "unlockFlags"))[1]);
        tap(FIRE);
        // The second FIRE loads the next level through state 1 and then plays it.
        waitState(1);
        assertEquals(1, num("GameScreen", "levelId"));
        waitPlay();
    }

    @Test
    public void bossLevelEndsWhenItsBossIsBeaten() throws Exception
    {
        playLevel(1);
        fixRandom(4);
        walkCameraTo(3, 530);
        // On a boss level x 530 alone raises no prompt; levelDone is set only once the boss is
        // beaten.
        during(5, "the map's end does not end a boss level", () -> !prompt());
        beat(actors(3).get(0));
        waitFor("the boss to end the level", () -> (Boolean)get("GameScreen", "levelDone"));
        waitFor("the prompt", this::prompt);
        tap(FIRE);
        waitState(4);
        assertEquals(1, ((byte[])get("GameScreen", "unlockFlags"))[2]);
    }

    @Test
    public void beatingTheLastBossClearsTheGame() throws Exception
    {
        playLevel(7);
        fixRandom(4);
        walkCameraTo(3, 450);
        beat(actors(4).get(0));
        waitFor("the prompt", this::prompt);
        tap(FIRE);
        waitState(4);
        tap(FIRE);
        // After the last level, the tap from state 4 leads to state 100 instead of a next level,
        // and a further tap returns to the menu.
        waitState(100);
        tap(FIRE);
        waitMenu();
    }
}
