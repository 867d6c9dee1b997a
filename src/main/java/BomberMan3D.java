import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game canvas and runs its loop in a thread of its own.
public class BomberMan3D extends MIDlet
{
    private static BomberMan3D instance;
    private GameCanvas canvas;

    public BomberMan3D()
    {
        instance = this;
    }

    public static BomberMan3D getInstance()
    {
        return instance;
    }

    public void startApp()
    {
        // The canvas is made once; a resumed MIDlet shows the same game again.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            // The loop thread starts only with the first canvas, so a resumed MIDlet never runs a
            // second loop.
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
        if (canvas != null) canvas.pauseAudio();
    }

    public void destroyApp(boolean unconditional)
    {
        if (canvas != null) canvas.stopSound();
    }

    // leaves the application
    public void quit()
    {
        // notifyDestroyed does not call destroyApp, so the sound is released here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
