import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's device without a window, as the emulator starts it, and plays
// it through the canvas' key callbacks while its own loop runs.
final class Game
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final GameCanvas canvas;

    private Game(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    // a new emulator (its record stores in memory) running a new game
    static Game start() throws Exception
    {
        // Earlier tests' loops would otherwise go on running.
        stopLoops();
        // The system class loader lets the MIDlet share the tests' classes, so the GameCanvas cast
        // and its field reads work.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "208", "208", "BomberMan3D" });
        return current();
    }

    // the game started again in the same emulator, which keeps its record stores
    static Game restart() throws Exception
    {
        stopLoops();
        // getInstance is not public, so it is reached by reflection.
        Method emulator = Common.class.getDeclaredMethod("getInstance");
        emulator.setAccessible(true);
        ((Common)emulator.invoke(null)).initMIDlet(true);
        return current();
    }

    private static Game current() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (Display.getDisplay(BomberMan3D.getInstance()).getCurrent() == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Game game = new Game((GameCanvas)Display.getDisplay(BomberMan3D.getInstance()).getCurrent());
        // Ready once the title state is reached with no delay pending.
        game.waitFor(() -> game.canvas.currentState == 196608 && game.canvas.stateDelay == 0, 10000);
        return game;
    }

    // The loop of a game never ends by itself; the loops of earlier tests are stopped.
    @SuppressWarnings("deprecation")
    static void stopLoops() throws Exception
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
                {
                    // The loop has no way out, so it is stopped; join waits at most 2 s.
                    t.stop();
                    t.join(2000);
                    break;
                }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    // waits for the running game to reach a condition
    void waitFor(Condition c, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + canvas.currentState + " screen " + canvas.screenId);
            Thread.sleep(5);
        }
    }

    void waitState(int state) throws Exception
    {
        waitFor(() -> canvas.currentState == state && canvas.stateDelay == 0, 15000);
    }

    // Runs r between two frames: the loop waits for the canvas' lock at the start of a frame.
    void atFrameStart(Step r) throws Exception
    {
        Thread loop = loop();
        synchronized (canvas)
        {
            // Blocked on the lock held here, the loop is at the start of a frame, so r never sees
            // a frame half done.
            while (loop.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            r.run();
        }
    }

    interface Step
    {
        void run() throws Exception;
    }

    static Thread loop()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
                    return t;
        throw new AssertionError("no game loop");
    }

    // a key pressed and released, left to the next frames
    void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        // Held 60 ms once the loop has taken the press, so a frame sees the key down before the
        // release.
        waitFor(() -> canvas.pendingKeys == 0, 2000);
        Thread.sleep(60);
        canvas.keyReleased(keyCode);
    }

    void pressAction(int action) throws Exception
    {
        press(canvas.getKeyCode(action));
    }

    void ticks(int n) throws Exception
    {
        int start = canvas.gameTicks;
        // Allows 100 ms a tick, plus 2 s.
        waitFor(() -> canvas.gameTicks - start >= n, n * 100 + 2000);
    }

    // loads the stage of levelCode, to be called between frames
    void load(int levelCode) throws Exception
    {
        canvas.levelCode = levelCode;
        canvas.loadLevel();
    }

    // fire skips the title's intro to its menu
    void skipIntro() throws Exception
    {
        // Fire only during the intro; after it, fire would choose a menu item.
        if (canvas.stateTimer < 150)
            pressAction(Canvas.FIRE);
        waitFor(() -> canvas.stateTimer >= 150, 3000);
    }

    // from the title: "Start" on the stage of levelCode (the title's is 8), through its intro
    // into play
    void startStory(int levelCode) throws Exception
    {
        skipIntro();
        // Set between frames, so "Start" loads this stage.
        atFrameStart(() -> canvas.levelCode = levelCode);
        pressAction(Canvas.FIRE);
        // The stage intro (65537), then fire into play (65538).
        waitState(65537);
        pressAction(Canvas.FIRE);
        waitState(65538);
    }
}
