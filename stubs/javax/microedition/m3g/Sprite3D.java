/*
 * Stand-in for the JSR-184 (M3G) API, which no registry serves: only the members that the game
 * calls. It draws no 3D content; see Graphics3D.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node
{
    final boolean scaled;
    Image2D image;
    Appearance appearance;
    int cropX, cropY, cropWidth, cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance)
    {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        cropWidth = image.width;
        cropHeight = image.height;
    }

    public void setCrop(int x, int y, int width, int height)
    {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }
}
