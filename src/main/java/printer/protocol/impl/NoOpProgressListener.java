package printer.protocol.impl;

import printer.protocol.ProgressListener;

/**
 * For callers that must pass a ProgressListener but ignore progress.
 */
public class NoOpProgressListener implements ProgressListener 
{
	@Override
	public void onProgress(int bytesSent, int totalBytes) 
	{
		// Ничего не делаем (пассивный слушатель)
	}
}
