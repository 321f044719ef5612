/*
 * Reports whether any network interface other than loopback is up.
 */
package com.fenroren.discobarbarahousemusik2018;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether this device has a network to download over
 */
public final class NetworkChecker {

	/**
	 * Has only static use.
	 */
	private NetworkChecker() {
	}

	/**
	 * Check for a network interface that is up and is not the loopback
	 *
	 * @return boolean: Whether a network is available or not
	 */
	public static boolean isAvailable() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// The first match ends the search. A device whose only interface is the loopback
				// counts as having no network.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read, so there is no network to use
		}
		return false;
	}
}
