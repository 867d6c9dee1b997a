/*
 * Stand-in for the JSR-184 (M3G) API, which no registry serves: only the members that the game
 * calls. It draws no 3D content; see Graphics3D.
 */
package javax.microedition.m3g;

public class Light extends Node
{
    public static final int AMBIENT = 128;

    int color = 0xffffff;
    float intensity = 1.0F;
    /**
     * Starts 0; M3G defaults to DIRECTIONAL.
     */
    int mode;

    public void setColor(int rgb) { color = rgb & 0xffffff; }

    public void setIntensity(float intensity) { this.intensity = intensity; }

    public void setMode(int mode) { this.mode = mode; }
}
