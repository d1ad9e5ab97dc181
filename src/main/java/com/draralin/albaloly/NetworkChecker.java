/*
 * Scans the device's network interfaces on every call; nothing is cached.
 */
package com.draralin.albaloly;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a context, whether the device has a network to download through.
 */
public final class NetworkChecker
{
	private NetworkChecker() {
	}

	/** True when an interface other than loopback is up. */
	public static boolean isOnline() {
		try {
			// A null enumeration or a SocketException counts as offline. An interface that is up
			// counts even if it cannot reach any server.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
			return false;
		}
		return false;
	}
}
