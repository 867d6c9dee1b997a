/*
 * Stand-in for the JSR-184 (M3G) API, which no registry serves: only the members that the game
 * calls. It draws no 3D content; see Graphics3D.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;

    /**
     * Starts at ALPHA; M3G's default is REPLACE.
     */
    int blending = ALPHA;
    float alphaThreshold;
    boolean depthWrite = true, depthTest = true;

    public void setBlending(int mode) { blending = mode; }

    public void setAlphaThreshold(float threshold) { alphaThreshold = threshold; }

    public void setDepthWriteEnable(boolean enable) { depthWrite = enable; }

    public void setDepthTestEnable(boolean enable) { depthTest = enable; }
}
