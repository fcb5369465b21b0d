/*
 * Pauses the sensor while a call rings or is off-hook and retries it when the line goes idle,
 * setting phoneBusy under the service's monitor so startSensor declines during calls.
 */
package net.calmerex.bettersleep.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.calmerex.util.DebugLog;

final class PhoneCallListener extends PhoneStateListener {

	final BetterSleepServiceBase service;

	PhoneCallListener(BetterSleepServiceBase service) {
		this.service = service;
	}

	/**
	 * Also clears phoneBusy, so a call in progress at shutdown does not leave the flag set;
	 * finalize repeats this.
	 */
	public final void stopListening() {
		synchronized (service) {
			service.telephonyManager.listen(this,
					PhoneStateListener.LISTEN_NONE);
			service.phoneBusy = false;
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		stopListening();
		super.finalize();
	}

	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		synchronized (service) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				DebugLog.debug("BetterSleep", "PHONE_IDLE");
				service.phoneBusy = false;
				if (service.serviceActive && !service.sensorActive) {
					service.startSensor();
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				DebugLog.debug("BetterSleep", "PHONE_OFFHOOK");
				service.phoneBusy = true;
				service.stopSensor(false);
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				DebugLog.debug("BetterSleep", "PHONE_RINGING");
				service.phoneBusy = true;
				service.stopSensor(false);
				break;
			}
		}
	}

}
