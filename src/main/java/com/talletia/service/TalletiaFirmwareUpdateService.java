/*
 * Firmware update service that leaves all update work to DfuBaseService and only overrides
 * binding, returning an empty Binder subclass so clients can bind without a call interface.
 */
package com.talletia.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talletia.ble.dfu.DfuBaseService;

public class TalletiaFirmwareUpdateService extends DfuBaseService {

	private final TalletiaFirmwareUpdateBinder mBinder = new TalletiaFirmwareUpdateBinder();

	public class TalletiaFirmwareUpdateBinder extends Binder {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
