/**
 * The projective (perspective) map that takes each of four points (xi,yi) onto its partner
 * (ui,vi):
 *   u = (a*x + b*y + c) / (g*x + h*y + 1),  v = (d*x + e*y + f) / (g*x + h*y + 1)
 */
public class TextureMap
{
	/**the coefficients a, b, c, d, e, f, g, h*/
	private double[] m;
	
	/**
	 * constructs the map from four point pairs
	 * @throws IllegalArgumentException if the points admit no such map, for example when two of
	 * them coincide
	 */
	public TextureMap(double u1, double v1, double u2, double v2,
		double u3, double v3, double u4, double v4,
		double x1, double y1, double x2, double y2,
		double x3, double y3, double x4, double y4)
	{
		double[] u = {u1, u2, u3, u4};
		double[] v = {v1, v2, v3, v4};
		double[] x = {x1, x2, x3, x4};
		double[] y = {y1, y2, y3, y4};
		
		// Two linear equations a point: one for u and one for v, the last column is the right side.
		double[][] a = new double[8][9];
		for(int i=0;i<4;i++)
		{
			a[2*i] = new double[] {x[i], y[i], 1, 0, 0, 0, -x[i]*u[i], -y[i]*u[i], u[i]};
			a[2*i+1] = new double[] {0, 0, 0, x[i], y[i], 1, -x[i]*v[i], -y[i]*v[i], v[i]};
		}
		
		double scale = 0;
		for(int i=0;i<8;i++)
			for(int j=0;j<8;j++)
				scale = Math.max(scale, Math.abs(a[i][j]));
		
		// Gaussian elimination with partial pivoting.
		for(int col=0;col<8;col++)
		{
			int pivot = col;
			for(int i=col+1;i<8;i++)
				if(Math.abs(a[i][col]) > Math.abs(a[pivot][col]))
					pivot = i;
			if(Math.abs(a[pivot][col]) <= 1e-10*scale)
				throw new IllegalArgumentException("The points give no projective map.");
			double[] tmp = a[col];
			a[col] = a[pivot];
			a[pivot] = tmp;
			for(int i=col+1;i<8;i++)
			{
				double f = a[i][col]/a[col][col];
				for(int j=col;j<9;j++)
					a[i][j] -= f*a[col][j];
			}
		}
		m = new double[8];
		for(int i=7;i>=0;i--)
		{
			double s = a[i][8];
			for(int j=i+1;j<8;j++)
				s -= a[i][j]*m[j];
			m[i] = s/a[i][i];
		}
	}
	
	/**
	 * @return u of the point (x,y)
	 */
	public double texU(double x, double y)
	{
		return (m[0]*x + m[1]*y + m[2]) / (m[6]*x + m[7]*y + 1);
	}
	
	/**
	 * @return v of the point (x,y)
	 */
	public double texV(double x, double y)
	{
		return (m[3]*x + m[4]*y + m[5]) / (m[6]*x + m[7]*y + 1);
	}
}
