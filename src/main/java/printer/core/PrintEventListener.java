/*
 * Receives print progress as a current and maximum count, then completion.
 */
package printer.core;

public interface PrintEventListener 
{
	public void onProgress(int progress, int max);
	
	public void onFinished();
}
