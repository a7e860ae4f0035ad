/*
 * Starts the game's MIDlet in MicroEmulator's headless host and gives the tests a small vocabulary
 * over it. start, newGame and playLevel bring the game to its menu or into play. tap feeds keys
 * through the host's display access, and get, set and num reach fields by name through reflection
 * on classes from the MIDlet's own class loader. Reads run on the test thread while the game runs,
 * but every key and write goes through onGame, which queues it with callSerially so it runs
 * between two frames. waitFor polls a check every 2 ms for up to 20 s, and during asserts a check
 * over a span of 80 ms frames. Each test begins with an empty save, and stop ends the run loop so
 * the next start gets a fresh game.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host, as the README's run does, and reaches the
 * game's classes in the emulator's MIDlet class loader by reflection.
 */
public abstract class GameHarness
{
    /**
     * Test key codes: rawKey turns the arrows and FIRE into the canvas's own key codes, while the
     * soft keys go out unchanged as -6 and -7.
     */
    static final int UP = 20, DOWN = 21, LEFT = 22, RIGHT = 23, FIRE = 24, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * MicroEmulator's folder in the user's home; start runs with --rms file, so the save is
     * written here, and clearSave deletes it before each test.
     */
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator");

    /**
     * The GameScreen canvas, read from the MIDlet's screen field; null when no game has been
     * started or after stop.
     */
    Object screen;
    /**
     * Game classes are looked up through the loader of the running MIDlet, so the statics read are
     * those of the game that is running.
     */
    ClassLoader loader;
    MIDlet midlet;
    /**
     * Raw code of the last key pressed, so that release lets go of that same key.
     */
    int lastKey;

    @Before
    public void clearSave()
    {
        delete(STORE);
    }

    @After
    public void stop() throws Exception
    {
        // State 3 is the value that ends the game's run loop; it is written only when the game is
        // not already there.
        if (screen != null && num("GameScreen", "state") != 3)
        {
            field("GameScreen", "state").set(null, 3);
        }
        // Polls until no thread is inside GameScreen.run, so the next test does not find the old
        // loop still running.
        waitFor("the run loop to end", () -> !runLoopAlive());
        screen = null;
    }

    /** Starts the game and waits for its main menu. */
    void start() throws Exception
    {
        if (screen != null)
        {
            // A second start within one test stops the running game first, as the save test does
            // to read its save back.
            stop();
        }
        // The MIDlet current before the launch is kept so the assert can prove that Headless.main
        // started a new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet != before && midlet.getClass().getName().equals("GameMIDlet"));
        loader = midlet.getClass().getClassLoader();
        // The value of GameMIDlet's screen field is the canvas that rawKey asks for key codes.
        screen = get(midlet, "screen");
        waitMenu();
    }

    /** Waits for the main menu, ready for keys. */
    void waitMenu() throws Exception
    {
        waitState(0);
        // State 0 alone is not enough, because the menu is only ready for keys once menuActor has
        // reached state 1.
        waitFor("the menu", () -> get("GameScreen", "menuActor") != null && num(get("GameScreen", "menuActor"), "state") == 1);
    }

    /** Waits for play, with the level's first enemy spawned. */
    void waitPlay() throws Exception
    {
        waitState(2);
        // stateTicks above 5 lets play run a few frames, and actorIndex[1] leaves -1 once the
        // level's first enemy record has spawned.
        waitFor("the first enemy", () -> num("GameScreen", "stateTicks") > 5
            && ((int[])get("GameScreen", "actorIndex"))[1] != -1);
    }

    /** Starts a new game from the main menu and waits for play. */
    void newGame() throws Exception
    {
        start();
        tap(FIRE);
        waitPlay();
    }

    /** Unlocks a level through the save's flags and loads it from the level select. */
    void playLevel(int levelId) throws Exception
    {
        start();
        ((byte[])get("GameScreen", "unlockFlags"))[levelId] = 1;
        // The flag is written straight into the array before any key is sent. From the main menu,
        // DOWN then FIRE opens the level select (state 9), where the cursor then moves down
        // levelId times.
        tap(DOWN);
        tap(FIRE);
        waitState(9);
        for (int i = 0; i < levelId; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        waitPlay();
    }

    // ---- keys ----

    /** Presses a key the way the host does, on its event thread, and waits until it is delivered. */
    void press(int key) throws Exception
    {
        // The raw code is stored before sending, so release sends the same code.
        lastKey = rawKey(key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(lastKey);
        // An empty step queued after the key returns only once the event thread has reached it, so
        // the key has been delivered by then.
        onGame(() -> true);
    }

    void release() throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(lastKey);
        onGame(() -> true);
    }

    /** Runs a step on the host's event thread, between two frames, and waits for it. */
    void onGame(Check step) throws Exception
    {
        // The latch and the one-slot array carry completion and any exception from the event
        // thread back to the test thread.
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try
            {
                step.ok();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
            done.countDown();
        });
        // If the event thread does not run the step within 20 s, the test fails instead of
        // hanging.
        assertTrue("the event thread runs", done.await(20, TimeUnit.SECONDS));
        if (failure[0] != null)
        {
            // A step's exception is thrown again here, so a failed reflective write fails the
            // test.
            throw failure[0];
        }
    }

    /** Presses a key until the game has used it, then lets it go. */
    void tap(int key) throws Exception
    {
        press(key);
        // The game clears keyCode to 0 once it has used the key, so the release waits for that
        // rather than for a fixed delay.
        waitFor("key " + key + " to be used", () -> num("GameScreen", "keyCode") == 0);
        release();
    }

    int rawKey(int key) throws Exception
    {
        int action = key == UP ? Canvas.UP : key == DOWN ? Canvas.DOWN : key == LEFT ? Canvas.LEFT
            : key == RIGHT ? Canvas.RIGHT : key == FIRE ? Canvas.FIRE : 0;
        // Arrow and FIRE actions become the canvas's key codes; any other value, such as 49 for
        // key 1 or -6 for a soft key, is sent as it is.
        return action == 0 ? key : ((Canvas)screen).getKeyCode(action);
    }

    // ---- the game's state ----

    Class<?> type(String name) throws Exception
    {
        return loader.loadClass(name);
    }

    Object get(Object owner, String name) throws Exception
    {
        // A String owner names a class and reads one of its static fields; any other owner reads
        // that object's own field.
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    /** Sets a field of the game between two frames. */
    void set(Object owner, String name, Object value) throws Exception
    {
        // The field is looked up on the test thread, and only the write is queued between frames.
        Field f = field(owner, name);
        onGame(() -> {
            f.set(owner instanceof String ? null : owner, value);
            return true;
        });
    }

    int num(Object owner, String name) throws Exception
    {
        // Reading through Number makes byte, short and int fields all come back as int.
        return ((Number)get(owner, name)).intValue();
    }

    Field field(Object owner, String name) throws Exception
    {
        // getDeclaredField sees only fields declared by that exact class, not inherited ones.
        Class<?> c = owner instanceof String ? type((String)owner) : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object call(Object owner, String name, Object... args) throws Exception
    {
        // getMethods lists public methods, inherited ones included. The first one with the right
        // name and argument count is invoked, with no check of the argument types.
        for (Method m : owner.getClass().getMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object hero() throws Exception
    {
        // The hero is whatever the static Actor.target holds.
        return get("Actor", "target");
    }

    /** The live actors of one kind in the pool. */
    List<Object> actors(int kind) throws Exception
    {
        // Dead slots stay in the pool and are skipped, so the list holds only live actors of the
        // kind, in pool order.
        Object[] pool = (Object[])get("GameScreen", "actorPool");
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < pool.length; i++)
        {
            if (!(Boolean)get(pool[i], "dead") && num(pool[i], "kind") == kind)
            {
                found.add(pool[i]);
            }
        }
        return found;
    }

    /** Makes every roll of the game's random numbers the same value. */
    void fixRandom(int value) throws Exception
    {
        set("GameScreen", "random", new Random() { public int nextInt() { return value; } });
    }

    /** Waits for an actor to stand still, then puts the hero at the given distance on its left, facing it. */
    void placeHero(Object actor, int distance) throws Exception
    {
        // Waiting for state 0 keeps the actor from moving while the three writes below are queued.
        waitFor("the actor to stand", () -> num(actor, "state") == 0);
        // Worked: with the actor at x 300 and distance 26, the hero lands at x 274 on the actor's
        // row, facing right toward it.
        Object hero = hero();
        set(hero, "posY", get(actor, "posY"));
        set(hero, "facingRight", Boolean.TRUE);
        set(hero, "posX", num(actor, "posX") - distance);
    }

    /** Lowers an enemy's energy and lets the hero's attack beat it. */
    void beat(Object enemy) throws Exception
    {
        set(enemy, "energy", (short)1);
        // At energy 1 a single plain attack beats the enemy, and 26 px puts the enemy in that
        // attack's reach.
        placeHero(enemy, 26);
        tap(FIRE);
        // Energy can fall below zero, so the check is <= 0.
        waitFor("the enemy to be beaten", () -> num(enemy, "energy") <= 0);
    }

    /** Lets the camera walk until the level record has spawned, with the hero beside its spot. */
    void walkCameraTo(int record, int heroX) throws Exception
    {
        set("GameScreen", "screenPage", (byte)4);
        set(hero(), "facingRight", Boolean.TRUE);
        set(hero(), "posX", heroX);
        // Once screenPage is 4 and the hero stands at heroX, the camera walks on until
        // actorIndex[record] leaves -1.
        int[] index = (int[])get("GameScreen", "actorIndex");
        waitFor("record " + record + " to spawn", () -> index[record] != -1);
    }

    // ---- waiting ----

    interface Check
    {
        boolean ok() throws Exception;
    }

    void waitState(int state) throws Exception
    {
        waitFor("state " + state, () -> num("GameScreen", "state") == state);
    }

    static void waitFor(String what, Check check) throws Exception
    {
        // The 20 s limit turns a hang into a failure that names what was awaited.
        long end = System.currentTimeMillis() + 20000L;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    /** Waits a number of frames (80 ms each) while a condition holds throughout. */
    static void during(int frames, String what, Check check) throws Exception
    {
        // Frames are taken as 80 ms, so during(10, ...) watches for about 800 ms.
        long end = System.currentTimeMillis() + 80L * frames;
        while (System.currentTimeMillis() < end)
        {
            assertTrue(what, check.ok());
            Thread.sleep(5);
        }
    }

    static boolean runLoopAlive()
    {
        // Ten spare slots cover threads that start between activeCount and enumerate; enumerate
        // drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++)
        {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (int j = 0; j < stack.length; j++)
            {
                // A thread counts as the run loop when GameScreen.run appears anywhere on its
                // stack, matched by class and method name.
                if (stack[j].getClassName().equals("GameScreen") && stack[j].getMethodName().equals("run"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    static void delete(File f)
    {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there;
        // f.delete then removes the entry itself.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        f.delete();
    }
}
