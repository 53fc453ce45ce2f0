package com.actions.ibluz.ota.updater;

/**
 * 项目回调接口
 */
public interface OnReceiveOtaDataListener {
	/**
	 * 接收OTA数据
	 */
	void onReceive(byte[] buff);

}
