package com.cyratia.stracks;

import android.location.Address;

/**
 * Mode 3: adds the found address to the lookup's view.
 */
final class AddressRunnable implements Runnable {

	final AddressLookup lookup;
	final Address address;

	@Override
	public final void run () {
		lookup.view.append ("\n" + address.getAddressLine (0));
	}

	AddressRunnable (AddressLookup lookup, Address address, int mode) {
		this.lookup = lookup;
		this.address = address;
	}
}
