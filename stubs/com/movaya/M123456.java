/*
 * STAND-IN for the outside try-and-buy wrapper com.movaya.M123456, which this project does not
 * have. It is not the real wrapper: it holds only the members GameState calls or overrides. It
 * sells nothing and always answers "not bought", so tryNBuy_123456() ends the MIDlet instead of
 * starting the game. No start, descriptor property, date or class of the project sets it to bought;
 * only test code may set the field below.
 */
package com.movaya;

import javax.microedition.midlet.MIDlet;

public abstract class M123456 extends MIDlet {

	/** The purchase answer; false (not bought). Only test code sets it. */
	public static boolean bought = false;

	/** Runs the subclass's field set-up, as the wrapper does. */
	protected M123456() {
		constructor_123456();
	}

	/** Set-up of the subclass's instance fields. */
	public abstract void constructor_123456();

	/** The subclass's real start, run only once the game is bought. */
	public abstract void startApp_123456();

	/** The purchase check: starts the game when bought, otherwise ends the MIDlet. */
	public void tryNBuy_123456() {
		if (bought) {
			startApp_123456();
			return;
		}
		notifyDestroyed();
	}
}
