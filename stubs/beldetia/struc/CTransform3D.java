package beldetia.struc;

/**
 * Replacement of the core library's 3D transform, which cannot be had: a 4x4 affine matrix that
 * maps points as column vectors (p' = M p). The set methods replace the whole matrix, except
 * {@link #setTranslation}, which replaces only the translation.
 */
public class CTransform3D {
    private final double[][] m = new double[4][4];

    /** The identity. */
    public CTransform3D() {
        setIdentity();
    }

    /** A copy of t. */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    /** Copies t into this matrix. */
    public void set(CTransform3D t) {
        for (int i = 0; i < 4; i++) {
            System.arraycopy(t.m[i], 0, m[i], 0, 4);
        }
    }

    public void setIdentity() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                m[i][j] = i == j ? 1 : 0;
            }
        }
    }

    /** Replaces this matrix by a uniform scaling by s. */
    public void setScale(double s) {
        setIdentity();
        m[0][0] = m[1][1] = m[2][2] = s;
    }

    /**
     * Replaces this matrix by a right-handed rotation by phi radians about the axis (ax, ay, az)
     * through the origin. A zero axis gives the identity.
     */
    public void setRotation(double ax, double ay, double az, double phi) {
        setIdentity();
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            return;
        }
        double x = ax / len, y = ay / len, z = az / len;
        double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
        m[0][0] = t * x * x + c;     m[0][1] = t * x * y - s * z; m[0][2] = t * x * z + s * y;
        m[1][0] = t * x * y + s * z; m[1][1] = t * y * y + c;     m[1][2] = t * y * z - s * x;
        m[2][0] = t * x * z - s * y; m[2][1] = t * y * z + s * x; m[2][2] = t * z * z + c;
    }

    /** Replaces the translation part, keeping the linear part. */
    public void setTranslation(double x, double y, double z) {
        m[0][3] = x;
        m[1][3] = y;
        m[2][3] = z;
    }

    /** this = this * t, so t is applied first. */
    public void mul(CTransform3D t) {
        double[][] r = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += m[i][k] * t.m[k][j];
                }
                r[i][j] = s;
            }
        }
        for (int i = 0; i < 4; i++) {
            System.arraycopy(r[i], 0, m[i], 0, 4);
        }
    }

    /**
     * Inverts in place (Gauss-Jordan with partial pivoting).
     *
     * @throws ArithmeticException if the matrix is singular
     */
    public void invert() {
        double[][] a = new double[4][8];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(m[i], 0, a[i], 0, 4);
            a[i][4 + i] = 1;
        }
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            if (Math.abs(a[p][c]) < 1e-12) {
                throw new ArithmeticException("Singular transform");
            }
            double[] tmp = a[c];
            a[c] = a[p];
            a[p] = tmp;
            double d = a[c][c];
            for (int j = 0; j < 8; j++) {
                a[c][j] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int j = 0; j < 8; j++) {
                        a[r][j] -= f * a[c][j];
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            System.arraycopy(a[i], 4, m[i], 0, 4);
        }
    }

    /** Transforms p in place. */
    public void transform(DPoint3 p) {
        double x = m[0][0] * p.x + m[0][1] * p.y + m[0][2] * p.z + m[0][3];
        double y = m[1][0] * p.x + m[1][1] * p.y + m[1][2] * p.z + m[1][3];
        double z = m[2][0] * p.x + m[2][1] * p.y + m[2][2] * p.z + m[2][3];
        double w = m[3][0] * p.x + m[3][1] * p.y + m[3][2] * p.z + m[3][3];
        if (w != 1 && w != 0) {
            x /= w;
            y /= w;
            z /= w;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /** The mean scale factor of the linear part: the cube root of the absolute determinant. */
    public double getScale() {
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        return Math.cbrt(Math.abs(det));
    }
}
