/*
 * Callbacks through which each scanner reports start, progress, found items, found sizes and
 * finish, each tagged with the scanner's int type.
 */
package net.evvolor.power.module.clean.scan;

import net.evvolor.power.module.clean.model.TrashItem;

public interface TrashListener
{

	void onItemFound(TrashItem item);

	void onProgress(int type, int progress, String message);

	void onScanStart(int type);

	void onScanFinish(int type);

	void onSizeFound(long sizeFound, int type);
}
