/*
 * Turns Android key events into device key presses. The first DOWN for a key presses it, and
 * further DOWNs while it is held count as repeats. UP is deferred: it only stores the code and
 * time, and the KeyRepeater thread sends the release once the key has been up long enough. That
 * thread starts on the first key event this handler sees.
 */
package com.ea.android.eadroid.plugin.vd;

import android.view.KeyEvent;

import com.ea.android.eadroid.core.DeviceLoader;

import unnamed.KeyListener;

final class KeyHandler implements KeyListener {
	/**
	 * Code of the key last lifted that has not yet been released to the device; 0 means none.
	 * KeyRepeater reads it and clears it.
	 */
	int lastKeyCode = 0;
	long lastKeyTime = 0;
	private final Thread repeatThread = new KeyRepeater(this);

	@Override
	public final boolean onKey(KeyEvent key) {
		if (!repeatThread.isAlive()) {
			repeatThread.start();
		}

		final int type = key.getAction();
		// The mapped code may be negative. Its absolute value indexes keyDown, while the signed
		// code is sent to the device: -5 marks keyDown[5] but presses -5. A code of 0 is unmapped,
		// and codes of 64 or more are not consumed.
		int code = DeviceLoader.device.mapKeyCode(key.getKeyCode());
		final long keyTime = key.getEventTime();
		final int j = Math.abs(code);

		if (code == 0 || j >= DefaultVirtualDevice.keyDown.length) {
			return false;
		} else {
			switch (type) {
			case KeyEvent.ACTION_DOWN:
				// A DOWN for a key already marked down is forwarded as a repeat only if the device
				// handles repeats; either way the event is consumed.
				if (DefaultVirtualDevice.keyDown[j]) {
					if (DeviceLoader.device.hasRepeatEvents()) {
						DeviceLoader.device.keyRepeated(code);
						String str = "Dispatch physical key event type: REPEAT [" + code + "]";
					}
				} else {
					DefaultVirtualDevice.keyDown[j] = true;
					DeviceLoader.device.keyPressed(code);
					String str = "Dispatch physical key event type: DOWN [" + code + "]";
				}
				break;
			// UP does not release the key here. It only records the code and time for KeyRepeater
			// to act on; another key still waiting for its release is released first.
			case KeyEvent.ACTION_UP:
				// For example, key 5 is lifted and then key 7 is lifted before KeyRepeater acts: 5
				// is released at once so that 7 can take the pending slot.
				if (lastKeyCode != 0 && lastKeyCode != code && DefaultVirtualDevice.keyDown[Math.abs(lastKeyCode)]) {
					DeviceLoader.device.keyReleased(lastKeyCode);
					DefaultVirtualDevice.keyDown[Math.abs(lastKeyCode)] = false;
				}
				lastKeyTime = keyTime;
				lastKeyCode = code;
				break;
			default:
				String str = "Unkown key event type:" + type + "[" + code + "]";
				// Any other action is left unconsumed.
				return false;
			}

			return true;
		}
	}
}
