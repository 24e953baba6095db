package printer.core;

/**
 * Именованный компонент.
 * Абстрактный класс
 */
public abstract class NamedComponent 
{
	/**
	 * Not set by this class, so getName() returns null until assigned.
	 */
	public String name;

	
	public String getName()
	{
		return name;
	}
}
