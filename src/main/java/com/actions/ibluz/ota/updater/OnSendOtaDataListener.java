package com.actions.ibluz.ota.updater;

/**
 * 项目回调接口
 *
 */
public interface OnSendOtaDataListener {
	/**
	 * 发送OTA数据
	 * */
	void onSend(byte[] buff);
}
