/*
 * Receives per-package progress, OTAUpdater error codes, and the final completion.
 */
package com.actions.ibluz.ota.updater;

/**
 * 升级回调
 *
 */
public interface OnUpdateListener {

	void onUpdateProgress(int progress, int total);

	void onUpdateError(int errorCode);

	void onUpdateComplete();
}
