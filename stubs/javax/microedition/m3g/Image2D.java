/*
 * Stand-in for the JSR-184 (M3G) API, which no registry serves: only the members that the game
 * calls. It draws no 3D content; see Graphics3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
    public static final int RGBA = 100;

    final int format, width, height;
    final byte[] pixels;

    /** An immutable image made from an lcdui Image. */
    public Image2D(int format, Object image)
    {
        this.format = format;
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
        // Keeps no pixels, where M3G copies the image's.
        pixels = null;
    }

    /** A mutable image of four bytes a pixel, set with set(). */
    public Image2D(int format, int width, int height)
    {
        this.format = format;
        this.width = width;
        this.height = height;
        pixels = new byte[width * height * 4];
    }

    public void set(int x, int y, int w, int h, byte[] image)
    {
        for (int row = 0; row < h; row++)
            System.arraycopy(image, row * w * 4, pixels, ((y + row) * width + x) * 4, w * 4);
    }
}
