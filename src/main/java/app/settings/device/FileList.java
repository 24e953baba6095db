/*
 * Mutable, ordered list of named entries. getEntries returns the live backing list, so
 * filterDrives can remove items from it in place.
 */
package app.settings.device;

import printer.core.NamedComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileList 
{
  public List<NamedComponent> entries = new ArrayList<NamedComponent>();


  public void add( NamedComponent element )
  {
    entries.add( element );
  }

  public void addAll( Collection<? extends NamedComponent> _list )
  {
    entries.addAll( _list );
  }

  public List<NamedComponent> getEntries() 
  {
    return entries;
  }
}
