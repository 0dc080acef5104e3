package com.cyratia.stracks;

import android.location.Address;

/**
 * Mode 3: shows the found address in the lookup's view.
 */
final class AddressRunnable implements Runnable {

	final AddressLookup lookup;
	final Address address;
	final int mode;

	@Override
	public final void run () {
		lookup.view.setText (address.getAddressLine (0));
	}

	AddressRunnable (AddressLookup lookup, Address address, int mode) {
		this.lookup = lookup;
		this.address = address;
		this.mode = mode;
	}
}
