package app.settings.device;

public interface SizedSource
{
	/**
	 * Gets the size of this source
	 * @return the size of this source
	 */
	public int getSize();
}
