import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/**
 * Starts IncaQ inside MicroEmulator (org.microemu.app.Headless) in this JVM and reaches into it.
 * MicroEmulator loads the MIDlet's classes with its own class loader, so everything goes through
 * reflection; keys go through GameCore's own key handlers with device key codes.
 */
final class Midlet
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static ClassLoader loader;
    static Object game;
    /** MicroEmulator's record stores: "memory", or "file" under user.home. */
    static String rms = "memory";

    /**
     * Starts the MIDlet anew with the project's jad, plus any extra jad lines, and waits for the
     * splashes. A MIDlet started before in this JVM stays behind, unreached.
     */
    static void start(String... extraJadLines) throws Exception
    {
        Object before = game == null ? null : get("GameCore", "midlet");
        game = null;
        File jad = File.createTempFile("IncaQ", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : java.nio.file.Files.readAllLines(new File("src/main/jad/IncaQ.jad").toPath()))
        {
            out.write(line + "\n");
        }
        for (String line : extraJadLines)
        {
            out.write(line + "\n");
        }
        out.close();
        final String[] args = {"--rms", rms, "--appclasspath", "target/classes", "IncaQ", "--propertiesjad", jad.getPath()};
        // a thread of its own, so that no MIDlet context stays bound to this thread
        Thread launch = new Thread(() -> org.microemu.app.Headless.main(args));
        launch.start();
        launch.join();
        long end = System.currentTimeMillis() + 20000;
        while (game == null)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
            Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before)
            {
                loader = midlet.getClass().getClassLoader();
                game = get("IncaQ", "game");
            }
        }
        waitUntil("the first splash", () -> state() == 6 && ((Integer) get("GameCore", "splashIndex")) == 0);
    }

    /** Ends the MIDlet through its exit command and starts it anew, as a user would. */
    static void restart() throws Exception
    {
        toMainMenu();
        choose(4);
        final Object midlet = get("GameCore", "midlet");
        // MicroEmulator would wake the ended MIDlet's loop after a grace period, and its next frame
        // in state 5 would end the MIDlet current then: it sleeps on, as if the VM had ended
        org.microemu.app.util.MIDletThread.graceTerminationPeriod = Integer.MAX_VALUE;
        send("keyPressed", SOFT_LEFT);
        waitUntil("the exit", () -> state() == 5
                && org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null);
        start();
    }

    /** From the splashes: one key each, then the sound question. */
    static void skipSplashes() throws Exception
    {
        while (state() == 6)
        {
            key(FIRE);
        }
    }

    /** From the splashes to the main menu, with the sound on. */
    static void toMainMenu() throws Exception
    {
        skipSplashes();
        if (screen() == 11)
        {
            key(SOFT_LEFT);
        }
        if (state() == 0)
        {
            key(SOFT_LEFT);
            waitUntil("the pause menu", () -> screen() == 3);
            choose(3);
            waitUntil("the level list", () -> state() == 1);
        }
        for (int i = 0; screen() != 0; i++)
        {
            if (i == 20)
            {
                throw new AssertionError("no way back to the main menu from screen " + screen());
            }
            key(SOFT_RIGHT);
        }
    }

    /** Paints the whole canvas once into an off-screen image. */
    static void paint() throws Exception
    {
        Object image = call("javax.microedition.lcdui.Image", "createImage", 176, 220);
        call(game, "paint", call(image, "getGraphics"));
    }

    static String text(int i) throws Exception
    {
        return (String) call("GameCore", "getText", i);
    }

    /** A new object of a MIDlet class, through its constructor with that many arguments. */
    static Object make(String cls, Object... args) throws Exception
    {
        for (java.lang.reflect.Constructor<?> c : cls(cls).getDeclaredConstructors())
        {
            if (c.getParameterTypes().length == args.length)
            {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    /** A board of a game in that mode, laid out as advanceStage lays it, its origin at (10, 20). */
    static Object board(int mode) throws Exception
    {
        Object game = make("BubbleShooterScreen", mode);
        Object board = make("Board", game);
        set(game, "board", board);
        call(board, "loadLayout", get("GameCore", "pieceSprite"));
        call(board, "setOrigin", 10, 20);
        call(board, "reset");
        return board;
    }

    static Object cell(Object board, int x, int y) throws Exception
    {
        return call(board, "cellAt", x, y);
    }

    static int kind(Object board, int x, int y) throws Exception
    {
        return (Integer) get(cell(board, x, y), "kind");
    }

    static void put(Object board, int x, int y, int kind) throws Exception
    {
        call(cell(board, x, y), "setType", kind);
    }

    /** In play: takes the bottom row, then brings the next row in at once. */
    static void overflow(final Object menu) throws Exception
    {
        Object board = get(menu, "board");
        for (int x = 0; x < 10; x++)
        {
            put(board, x, 8, 1);
        }
        waitUntil("the message", () -> !(Boolean) get(menu, "messageVisible"));
        set(menu, "nextDropTime", 0);
    }

    /** From the main menu: puzzle, world 1, level 1, and waits for play. */
    static void playFirstPuzzle() throws Exception
    {
        toMainMenu();
        choose(0);
        choose(0);
        choose(0);
        choose(0);
        waitUntil("the game", () -> state() == 0);
    }

    /** The game being played. */
    static Object menu() throws Exception
    {
        return get("GameCore", "menu");
    }

    /** In play: waits until the next bubble may be shot, then shoots it. */
    static void shoot() throws Exception
    {
        shoot(() -> true);
    }

    /** As shoot(), with a step taken while the bubble flies. */
    static void shoot(Check inFlight) throws Exception
    {
        final Object menu = menu();
        waitUntil("a bubble to shoot", () -> state() == 0 && !(Boolean) get(menu, "bubbleInFlight")
                && !(Boolean) get(menu, "dropWait") && !(Boolean) get(menu, "stalled")
                && (Integer) call("GameCore", "getGameTime") - (Integer) get(menu, "lastMoveTime") >= 1000);
        key(FIRE);
        waitUntil("the shot", () -> (Boolean) get(menu, "bubbleInFlight"));
        inFlight.ok();
        waitUntil("the landing", () -> !(Boolean) get(menu, "bubbleInFlight"));
    }

    static Class<?> cls(String name) throws Exception
    {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String cls, String name) throws Exception
    {
        return field(cls(cls), name).get(null);
    }

    static Object get(Object obj, String name) throws Exception
    {
        return field(obj.getClass(), name).get(obj);
    }

    static void set(String cls, String name, Object value) throws Exception
    {
        field(cls(cls), name).set(null, value);
    }

    static void set(Object obj, String name, Object value) throws Exception
    {
        field(obj.getClass(), name).set(obj, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception
    {
        return invoke(cls(cls), null, name, args);
    }

    static Object call(Object obj, String name, Object... args) throws Exception
    {
        return invoke(obj.getClass(), obj, name, args);
    }

    private static Object invoke(Class<?> c, Object obj, String name, Object[] args) throws Exception
    {
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    try
                    {
                        return m.invoke(obj, args);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception
    {
        return (Integer) get("GameCore", "state");
    }

    static Object scene() throws Exception
    {
        return get("GameCore", "scene");
    }

    /** The menu screen shown, or -1 outside the menus. */
    static int screen() throws Exception
    {
        Object scene = scene();
        return state() == 1 && scene != null ? (Integer) get(scene, "anchorX") : -1;
    }

    static int focus() throws Exception
    {
        return (Integer) get(scene(), "prevAnchorY");
    }

    static int frames() throws Exception
    {
        return (Integer) get(game, "frameCount");
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) throws Exception
    {
        final int target = frames() + n;
        waitUntil("frames", () -> frames() >= target);
    }

    /** A press and a release, each seen by whole frames of the game loop. */
    static void key(int code) throws Exception
    {
        send("keyPressed", code);
        frames(3);
        send("keyReleased", code);
        frames(3);
    }

    /** The latch of the hold that has MicroEmulator's event thread now. */
    private static volatile CountDownLatch held;

    /**
     * Holds MicroEmulator's event thread until the latch is counted down, so the game loop stops
     * at the end of its frame, in serviceRepaints, waiting for its paint.
     */
    static CountDownLatch hold() throws Exception
    {
        final CountDownLatch release = new CountDownLatch(1);
        call(display(), "callSerially", (Runnable) () -> {
            held = release;
            try
            {
                release.await();
            }
            catch (InterruptedException e)
            {
            }
        });
        return release;
    }

    /** Holds the event thread and waits until the game loop has ended its frame and waits too. */
    static CountDownLatch park() throws Exception
    {
        final Object dispatcher = get(display(), "eventDispatcher");
        final CountDownLatch release = hold();
        // the loop's paint, queued behind the held event thread: the loop has ended its frame
        waitUntil("the end of a frame", () -> held == release && get(dispatcher, "scheduledPaintEvent") != null);
        return release;
    }

    /**
     * Calls the game's key handler while its loop waits between two frames, so no screen's key
     * reads and clearKeys can split around the key, then lets the loop go on.
     */
    static void send(String handler, int code) throws Exception
    {
        CountDownLatch release = park();
        call(game, handler, code);
        release.countDown();
    }

    static Object display() throws Exception
    {
        return call("javax.microedition.lcdui.Display", "getDisplay", get("GameCore", "midlet"));
    }

    /** Types a cheat code: '#' and four digits. */
    static void cheat(String digits) throws Exception
    {
        for (char c : ("#" + digits).toCharArray())
        {
            key(c);
        }
    }

    /** Moves the focus down to entry i of the list shown, then selects it. */
    static void choose(int i) throws Exception
    {
        while (focus() != i)
        {
            key(DOWN);
        }
        key(FIRE);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
