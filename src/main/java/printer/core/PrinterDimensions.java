/*
 * Declares integer width and height accessors for printer dimensions.
 */
package printer.core;

public class PrinterDimensions
{
	public int getWidth()
	{
		throw null;
	}

	
	public int getHeight()
	{
		throw null;
	}
}
