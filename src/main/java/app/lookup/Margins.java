package app.lookup;

/**
 * Stores top, bottom, left, and right values.
 */
public final class Margins
{


	// Properties and Global Variables

	/**
	 * Top.
	 */
	public int top = Integer.MIN_VALUE;

	/**
	 * Bottom.
	 */
	public int bottom = Integer.MIN_VALUE;

	/**
	 * Left.
	 */
	public int left = Integer.MIN_VALUE;

	/**
	 * Right.
	 */
	public int right = Integer.MIN_VALUE;



	// Methods

	public Margins(int top,int bottom,int left,int right)
	{
		// Assignment.
		this.top = top;
		// The only constructor sets all four, so the MIN_VALUE initializers are always
		// overwritten.
		this.bottom = bottom;
		this.left = left;
		this.right = right;
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Output looks like "top= 1 bottom= 2 left= 3 right= 4".
		sb.append("top= ").append(top).append(" bottom= ").append(bottom);
		sb.append(" left= ").append(left).append(" right= ").append(right);
		return sb.toString();
	}


}
