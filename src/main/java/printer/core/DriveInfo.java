/*
 * Holds a drive's type and letter as plain public fields.
 */
package printer.core;

import com.zebra.sdk.printer.DriveType;

public class DriveInfo
{
	public DriveType	driveType;
	public char			driveLetter;
}
