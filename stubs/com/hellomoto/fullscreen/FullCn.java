// Stand-in for a phone vendor's device API (its full-screen canvas interface),
// written from the game's calls; not the vendor's code.
package com.hellomoto.fullscreen;

public interface FullCn {
	void setFullScreenMode(boolean mode);

	void repaint();
}
