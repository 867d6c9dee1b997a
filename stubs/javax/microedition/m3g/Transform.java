/*
 * Stand-in for the JSR-184 (M3G) API, which no registry serves: only the members that the game
 * calls. It draws no 3D content; see Graphics3D.
 */
package javax.microedition.m3g;

/** A 4x4 matrix, row-major as get and set exchange it. */
public class Transform
{
    private final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1.0F : 0.0F;
    }

    public void set(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }

    public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }

    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

    /** this = this * other */
    private void postMultiply(float[] o)
    {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r[i * 4 + j] += m[i * 4 + k] * o[k * 4 + j];
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz)
    {
        postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    /** Rotation by angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle is ignored; M3G throws IllegalArgumentException.
        if (angle == 0.0F || len == 0.0F) return;
        float x = ax / len, y = ay / len, z = az / len;
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1.0F - c;
        postMultiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 });
    }
}
