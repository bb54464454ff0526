/**
 * This class holds the gradient at one pixel: its horizontal and vertical components and its
 * magnitude.
 */
public class GradVector
{
	/**horizontal component*/
	double hor;
	/**vertical component*/
	double vert;
	/**the length of the vector*/
	double mag;
	
	/**
	 * constructs a gradient vector
	 * @param hor the horizontal component
	 * @param vert the vertical component
	 * @param normalize if true, hor and vert are divided by the magnitude (both 0 when it is 0)
	 */
	public GradVector(double hor, double vert, boolean normalize)
	{
		mag = Math.sqrt(hor*hor + vert*vert);
		this.hor = hor;
		this.vert = vert;
		if(normalize)
		{
			this.hor = mag == 0 ? 0 : hor/mag;
			this.vert = mag == 0 ? 0 : vert/mag;
		}
	}
}
