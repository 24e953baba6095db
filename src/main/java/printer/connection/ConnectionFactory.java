package printer.connection;

/**
 * An interface with a single method to create and open a Connection object.
 */
public interface ConnectionFactory 
{
	/**
	 * Implementations return a Connection that is already connected.
	 */
	public Connection openConnection();
}
