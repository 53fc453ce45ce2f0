package com.actions.ibluz.ota.updater;

/**
 * 检查固件版本回调
 *
 */
public interface OnCheckFirmwareListener {
	void onCheckFWVersionSuccess(String machineVersion,String moduleNum);

	/**
	 * Nothing in OTAUpdater calls this error callback.
	 */
	void onCheckFWVersionError(int errCode);
}
