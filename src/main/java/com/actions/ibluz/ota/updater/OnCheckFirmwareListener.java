package com.actions.ibluz.ota.updater;

/**
 * 检查固件版本回调
 *
 */
public interface OnCheckFirmwareListener {
	void onCheckFWVersionSuccess(String machineVersion,String moduleNum);

	/**
	 * Called with OTAUpdater.ERROR_UNKNOWN when the version reply can't be read.
	 */
	void onCheckFWVersionError(int errCode);
}
