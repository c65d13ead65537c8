/*
 * Background loop that finishes deferred key releases. Every 40 ms it checks whether the key
 * KeyHandler last lifted is still marked down and whether its UP is at least 120 ms old. If both
 * hold, it releases the key to the device, clears its keyDown entry and resets lastKeyCode to 0.
 * Once started, the loop never exits.
 */
package com.ea.android.eadroid.plugin.vd;

import android.os.SystemClock;

import com.ea.android.eadroid.core.DeviceLoader;

final class KeyRepeater extends Thread {
	private KeyHandler keyHandler;

	KeyRepeater(KeyHandler handler) {
		super();
		keyHandler = handler;
	}

	@Override
	public final void run() {
		while (true) {
			// The event time and uptimeMillis share Android's uptime clock. An UP at 1000 is
			// released at the first check at or after 1120.
			if (DefaultVirtualDevice.keyDown[Math.abs(keyHandler.lastKeyCode)] && keyHandler.lastKeyCode != 0
					&& (SystemClock.uptimeMillis() - keyHandler.lastKeyTime) >= 120) {
				DeviceLoader.device.keyReleased(keyHandler.lastKeyCode);
				String str = "Dispatch physical key event type: UP [" + keyHandler.lastKeyCode + "]";
				DefaultVirtualDevice.keyDown[Math.abs(keyHandler.lastKeyCode)] = false;
				keyHandler.lastKeyCode = 0;
			}
			SystemClock.sleep(40);
		}
	}
}
