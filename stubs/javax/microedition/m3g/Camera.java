/*
 * Stand-in for the JSR-184 (M3G) API, which no registry serves: only the members that the game
 * calls. It draws no 3D content; see Graphics3D.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
    float fovy, aspectRatio, near, far;

    /**
     * Unchecked; M3G rejects bad ranges.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
