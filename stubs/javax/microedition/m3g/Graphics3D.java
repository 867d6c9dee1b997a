/*
 * Stand-in for the JSR-184 (M3G) API, which no registry serves: only the members that the game
 * calls. It draws no 3D content; see Graphics3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The stand-in renderer: it keeps the camera, lights and viewport it is given, and acts on the
 * bound lcdui Graphics only to clear the viewport to the background colour. render() draws nothing.
 */
public class Graphics3D
{
    private static Graphics3D instance;

    private Graphics target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();
    private int lightCount;

    public static Graphics3D getInstance()
    {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /**
     * Depth buffer and hints are ignored, and a second bind replaces the target, where M3G throws
     * IllegalStateException.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        this.target = (Graphics) target;
    }

    public void releaseTarget() { target = null; }

    public void setViewport(int x, int y, int width, int height)
    {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void clear(Background background)
    {
        if (target == null) throw new IllegalStateException("no target is bound");
        target.setColor(background == null ? 0 : background.color);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        if (transform == null) cameraTransform.setIdentity();
        else cameraTransform.set(transform);
    }

    public void resetLights() { lightCount = 0; }

    public int addLight(Light light, Transform transform) { return lightCount++; }

    public void render(Node node, Transform transform)
    {
        if (target == null) throw new IllegalStateException("no target is bound");
        if (node == null) throw new NullPointerException();
    }
}
