/*
 * Base for the scanners. It holds the required listener, a type number, a progress value and a
 * volatile cancelled flag that the scan loops poll, so a cancel set from another thread is seen.
 * scan is marked for a worker thread.
 */
package net.evvolor.power.module.clean.scan;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.Objects;

public abstract class TrashScanner
{
	@NonNull protected TrashListener listener;
	protected int type;

	protected volatile boolean cancelled;
	protected int progress;

	public TrashScanner(TrashListener listener)
	{
		Objects.requireNonNull(listener, "listener is null");
		this.listener = listener;
	}

	@WorkerThread
	public abstract void scan();
}
