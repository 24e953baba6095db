/*
 * Terminated stream whose terminator is fixed when it is built. Its per-byte hook does nothing.
 */
package app.settings.device;

import app.printer.connection.Connection;

public class FixedBoundaryInputStream extends TerminatedInputStream
{ 
  public FixedBoundaryInputStream( Connection connection, long timeout, String boundary )
  {
    super( connection, timeout );
    // Assigned after super, because the parent constructor resets the terminator to null.
    terminator = boundary;
  }
  
  @Override
  public void onByteRead( int byteRead )
  { }
}
