package com.cyratia.stracks;

/**
 * The default action of DialogActionListener.
 */
interface ActionHandler {
	void handle ();
}
