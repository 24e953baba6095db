/*
 * Callback reporting bytes sent so far against the total byte count.
 */
package printer.protocol;

/**
 * Колбэк прогресса.
 */
public interface ProgressListener 
{
	void onProgress(int bytesSent, int totalBytes);
}
