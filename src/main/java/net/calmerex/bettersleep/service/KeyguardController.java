/*
 * Wraps one keyguard lock created at construction and tracks whether this object has disabled it.
 * disableKeyguard and enableKeyguard touch the lock only when that tracked state actually changes.
 * isKeyguardRestricted asks the keyguard manager directly and ignores the flag.
 */
package net.calmerex.bettersleep.service;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;

import net.calmerex.util.DebugLog;

/**
 * KeyguardManager および KeyguardLock のラッパー
 */
public final class KeyguardController {
	private Context context;
	private KeyguardManager keyguardManager;
	private KeyguardLock keyguardLock;
	private boolean keyguardEnabled;

	public KeyguardController(Context context) {
		DebugLog.init(context);
    	this.context = context;
    	keyguardManager = (KeyguardManager)this.context.getSystemService(Context.KEYGUARD_SERVICE);
    	keyguardLock = keyguardManager.newKeyguardLock("BetterSleep");
    	// Starts true because nothing has disabled the lock yet; the flag mirrors only calls made
    	// through this object.
    	keyguardEnabled = true;
	}

	/**
	 * キーガードによる入力制限中であれば true
	 */
	public final boolean isKeyguardRestricted() {
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * キーガードが有効(無効化していない)状態であれば true
	 */
	public final boolean isKeyguardEnabled() { return keyguardEnabled; }

	public final synchronized void disableKeyguard() {
		// Repeated disable calls are ignored, so disable and reenable reach the lock strictly in
		// pairs; synchronized keeps the check and the flag update together.
		if (keyguardEnabled == true) {
			keyguardLock.disableKeyguard();
			keyguardEnabled = false;
			DebugLog.debug("BetterSleep", "Disabled keyguard");
		}
	}

	public final synchronized void enableKeyguard() {
		if (keyguardEnabled == false) {
			keyguardLock.reenableKeyguard();
			keyguardEnabled = true;
			DebugLog.debug("BetterSleep", "Reeanbled keyguard");
		}
	}

}
