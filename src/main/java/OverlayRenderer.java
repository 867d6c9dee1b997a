import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

// The layer over the whole 3D view: a sprite of one pixel, stretched in front of the camera and
// blended over the scene, black with an alpha for a fade or a colour added for a flash.
public final class OverlayRenderer
{
    private final Graphics3D graphics3D;
    private final Transform cameraTransform;
    private final Transform transform = new Transform();
    private final CompositingMode compositingMode = new CompositingMode();
    private final byte[] pixel = new byte[4];
    private Image2D image;
    private Sprite3D sprite;

    public OverlayRenderer(Graphics3D graphics3D, Camera camera, Transform cameraTransform)
    {
        this.graphics3D = graphics3D;
        this.cameraTransform = cameraTransform;
    }

    public void init()
    {
        // init must run before draw, which uses the image and sprite made here.
        image = new Image2D(Image2D.RGBA, 1, 1);
        // With no depth test the overlay covers the whole scene, and with no depth write it leaves
        // the scene's depth unchanged.
        compositingMode.setDepthTestEnable(false);
        compositingMode.setDepthWriteEnable(false);
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(compositingMode);
        sprite = new Sprite3D(true, image, appearance);
    }

    // overlay false: a black fade of alpha value (0..255); true: value is an ARGB colour added
    public void draw(int value, boolean overlay)
    {
        // A fade keeps RGB at zero and clamps the alpha: 300 gives 0xFF000000, and -5 gives 0.
        int argb = overlay ? value : Math.max(0, Math.min(value, 255)) << 24;
        // RGBA takes bytes as R, G, B, A, so alpha goes last although ARGB holds it in the top
        // byte.
        pixel[0] = (byte)(argb >> 16);
        pixel[1] = (byte)(argb >> 8);
        pixel[2] = (byte)argb;
        pixel[3] = (byte)(argb >>> 24);
        image.set(0, 0, 1, 1, pixel);
        // The appearance shares this mode, so blending is set on every draw.
        compositingMode.setBlending(overlay ? CompositingMode.ALPHA_ADD : CompositingMode.ALPHA);
        // Two units ahead of the camera, four units wide: wider than the 40-degree view there.
        transform.set(cameraTransform);
        transform.postTranslate(0.0F, 0.0F, -2.0F);
        transform.postScale(4.0F, 4.0F, 1.0F);
        graphics3D.render(sprite, transform);
    }
}
