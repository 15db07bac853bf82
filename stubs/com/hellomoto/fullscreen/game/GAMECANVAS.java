// Stand-in for a phone vendor's device API (its game canvas), written from the game's
// calls; not the vendor's code. It hands each key to KEYPRESSED/KEYRELEASED in this device's
// codes, translated from MicroEmulator's default device.
package com.hellomoto.fullscreen.game;

import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas implements FullCn {

	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(deviceCode(keyCode));
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(deviceCode(keyCode));
	}

	public void KEYPRESSED(int code) {
	}

	public void KEYRELEASED(int code) {
	}

	private int deviceCode(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode;
		}
		if (keyCode == -6) { // left soft key
			return -21;
		}
		if (keyCode == -7) { // right soft key
			return -22;
		}
		switch (getGameAction(keyCode)) {
		case UP: return -1;
		case DOWN: return -6;
		case LEFT: return -2;
		case RIGHT: return -5;
		case FIRE: return -20;
		default: return keyCode;
		}
	}
}
