/*
 * Drives the running game through GameHarness to check combat. Each test starts a new game or a
 * chosen level and pins every random roll with fixRandom, so enemies choose the same way each run.
 * It then moves the hero by writing his fields between frames and polls the game's fields until
 * the expected change shows. Actors are found in the pool by kind: 1 brawler, 2 patrol, 3 and 4
 * bosses, 5 projectile, 6 effect and 7 item. A level record has spawned once GameScreen.actorIndex
 * holds something other than -1 for it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Enemies spawning, fighting and dropping items, the camera, and the hero's deaths. */
public class FightTest extends GameHarness
{
    @Test
    public void enemiesSpawnWithTheCameraWhichWaitsForThoseLeftBehind() throws Exception
    {
        newGame();
        fixRandom(4);
        // The array is fetched once and kept, so later reads see the game's own writes; slot 2 is
        // the next brawler's record and stays -1 until it spawns.
        int[] index = (int[])get("GameScreen", "actorIndex");
        assertEquals(-1, index[2]);
        Object first = actors(1).get(0);
        set(hero(), "posX", 250);
        // With the hero far to the right, the camera moves on but stops at 128 while the first
        // brawler is still alive behind it.
        waitFor("the camera to reach the page's end", () -> num("GameScreen", "cameraX") == 128);
        // during asserts the check on every poll for 10 frames, about 800 ms, so any camera move
        // past 128 fails at once.
        during(10, "the camera waits for the enemy left behind", () -> num("GameScreen", "cameraX") == 128);
        assertEquals(-1, index[2]);
        beat(first);
        // A beaten brawler is not yet gone; the next spawn is checked only after the pool marks it
        // dead.
        waitFor("the beaten brawler to be removed", () -> (Boolean)get(first, "dead"));
        set(hero(), "posX", 300);
        waitFor("the next brawler to spawn", () -> index[2] != -1);
        assertTrue(num("GameScreen", "cameraX") > 128);
    }

    @Test
    public void beatenEnemyLeavesAnItemThatHealsUpToTheCap() throws Exception
    {
        newGame();
        fixRandom(4); // roll 4 drops item state 1, worth 40
        beat(actors(1).get(0));
        waitFor("an item", () -> actors(7).size() == 1);
        Object item = actors(7).get(0);
        assertEquals(1, num(item, "state"));
        // The hero is moved onto the item only after he is standing in state 0 again after his
        // attack.
        waitFor("the hero to stand", () -> num(hero(), "state") == 0);
        set(hero(), "energy", (short)70);
        set(hero(), "posY", get(item, "posY"));
        set(hero(), "posX", get(item, "posX"));
        waitFor("the item to be taken", () -> (Boolean)get(item, "dead"));
        // Worked: 70 plus the item's 40 would be 110, so reading 100 shows the cap.
        assertEquals(100, num(hero(), "energy"));
    }

    @Test
    public void brawlerHurtsTheHeroAndReactsToHits() throws Exception
    {
        newGame();
        fixRandom(4); // roll 4: enemies wait, but attack whatever comes in reach
        Object brawler = actors(1).get(0);
        // At 15 px the hero is inside the brawler's reach, so under roll 4 it attacks although it
        // would otherwise wait.
        placeHero(brawler, 15);
        // One hit costs 10 of the hero's 100 energy, and state 8 is the hero's reaction to this
        // melee hit.
        waitFor("the brawler's attack", () -> num(hero(), "energy") == 90);
        assertEquals(8, num(hero(), "state"));
        waitFor("the hero to stand", () -> num(hero(), "state") == 0);
        // 26 px is the distance at which the hero's plain attack connects, the same one that beat
        // uses.
        placeHero(brawler, 26);
        tap(FIRE);
        waitFor("the brawler's hit reaction", () -> num(brawler, "state") == 4);
        // 250 - 24 is the brawler's full energy less one plain attack.
        assertEquals(250 - 24, num(brawler, "energy"));
    }

    @Test
    public void patrolAttacksFromRangeWithItsEffect() throws Exception
    {
        playLevel(2);
        fixRandom(4);
        Object patrol = actors(2).get(0);
        // At 50 px the patrol is outside melee reach, so the hit has to come through its effect
        // actor of kind 6.
        placeHero(patrol, 50);
        waitFor("the effect", () -> actors(6).size() == 1);
        waitFor("the effect's hit", () -> num(hero(), "energy") == 90);
        // Hits by the effect and by the projectile leave the hero in state 9, against state 8
        // after the brawler's and the brute's hits.
        assertEquals(9, num(hero(), "state"));
    }

    @Test
    public void ambushBossThrowsAProjectile() throws Exception
    {
        playLevel(1);
        fixRandom(24); // roll 24: enemies wait, bosses attack
        set(hero(), "posY", 95); // the projectile flies 12 px up and hits 1 to 9 px below the thrower
        walkCameraTo(3, 450);
        waitFor("the projectile", () -> actors(5).size() == 1);
        waitFor("the projectile's hit", () -> num(hero(), "energy") == 90);
        assertEquals(9, num(hero(), "state"));
    }

    @Test
    public void bruteBossLandsItsLongAttackFromAfar() throws Exception
    {
        playLevel(5);
        fixRandom(21); // roll 21: the long attack, not the move that the same roll would pick next
        walkCameraTo(2, 490);
        Object brute = actors(4).get(0);
        // State 8 on the brute is its long attack; the same number on the hero below is his hit
        // reaction.
        waitFor("the long attack", () -> num(brute, "state") == 8);
        waitFor("its hit from 70 px away", () -> num(hero(), "energy") == 90);
        assertEquals(8, num(hero(), "state"));
    }

    @Test
    public void deathCostsALifeAndBelowZeroLivesFails() throws Exception
    {
        newGame();
        fixRandom(4);
        Object brawler = actors(1).get(0);
        set(hero(), "energy", (short)5);
        placeHero(brawler, 15);
        // With 5 energy one 10-point hit kills, so lives drop from 1 to 0 and the hero returns
        // with full energy.
        waitFor("the death", () -> num("GameScreen", "lives") == 0);
        assertEquals(100, num(hero(), "energy"));
        assertTrue(num("Actor", "respawnTimer") > 0);
        placeHero(brawler, 15);
        boolean attacked = false;
        // While the respawn timer runs, the loop records that the brawler did attack (state 2) and
        // asserts on every poll that the hero lost nothing. This shows he cannot be hurt in that
        // window.
        while (num("Actor", "respawnTimer") > 0)
        {
            attacked |= num(brawler, "state") == 2;
            assertEquals("nothing hits the hero while he respawns", 100, num(hero(), "energy"));
            Thread.sleep(5);
        }
        assertTrue(attacked);
        waitFor("the hero to stand", () -> num(hero(), "state") == 0);
        set(hero(), "energy", (short)5);
        placeHero(brawler, 15);
        // A second death with no lives left takes lives to -1 and the game to state 5, which one
        // FIRE tap leaves for the main menu.
        waitState(5);
        assertEquals(-1, num("GameScreen", "lives"));
        tap(FIRE);
        waitMenu();
    }
}
