/*
 * Checks how and where a call is made. It tests whether a stored token decodes to text containing
 * a marker, whether the caller is on the main thread, whether the call came through reflection,
 * and whether any stack frame's class name hashes to an entry in a fixed list. setToken must run
 * before isTokenValid or isSafeEnvironment, since both read the provider it installs.
 */
package com.fenrelio.sdk.common;

import android.os.Looper;
import android.util.Base64;

import com.fenrelio.sdk.utils.internal.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class TokenGuard {

	private interface TokenProvider {
		String get();
	}

	private static TokenProvider tokenProvider;

	static void setToken(String token) {
		tokenProvider = () -> token;
	}

	/**
	 * Counts stack frames from java.lang.reflect.Method and returns true once a second one is
	 * seen, so a single reflective frame gives false.
	 */
	public static boolean isCalledViaReflection() {
		int count = 0;
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (element.getClassName().compareTo("java.lang.reflect.Method") == 0) {
				count++;
			}
			if (count > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each frame's class name is SHA-1 hex hashed and compared with the list; the first match
	 * returns true.
	 */
	public static boolean containsBlacklistedFrame() {
		List<String> blacklist = new ArrayList<>();
		blacklist.add("1dc2e5462f15295ba56ae27145aa5c03d9526a96");
		blacklist.add("0114bba3eeb3d5d14b769e71baa5f6d1668bd955");
		blacklist.add("61a219ee223b0a5d3c2a22201d00f3eea51fd0d5");
		blacklist.add("9a3d1341684869309305a2dc77716a6e4dd1c41a");
		blacklist.add("6730be999f2d6e4bfa7e938e228604d4ab87043b");
		blacklist.add("a8c6f9312693c783a90c688c91ae2b8e9e904bd8");
		blacklist.add("3046ad41a3f89061774243b1d8dfcea0f85ca26f");
		blacklist.add("572198151d31fda8d550b72fa79176f59fae4fa5");
		blacklist.add("9c4c90f0defd4b167057ba80d0785caa58169430");
		blacklist.add("4aa49c42ae4cd8982a1a13508ceecd7a249dcca4");
		blacklist.add("dcbbb2f401cf1a4ba84503bd0c0a7cbfc5635cb2");
		blacklist.add("144f3fbacc065f9ee6981e3dcf4a6a252d72c492");

		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (blacklist.contains(Utils.getSha1Hex(element.getClassName()))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isOnMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static boolean isSafeEnvironment() {
		// Needs a valid token, and also either a call off the main thread or a main-thread call
		// that passed the reflection check.
		return isTokenValid() && (!isOnMainThread() || isCalledViaReflection());
	}

	/**
	 * Takes the text between the first and last dot, so "a.b.c" gives "b". With fewer than two
	 * dots, substring throws. Non-Base64 text makes decode throw.
	 */
	public static boolean isTokenValid() {
		boolean isValid = false;
		String token = tokenProvider.get();
		byte[] data = Base64.decode(token.substring(token.indexOf(".") + 1, token.lastIndexOf(".")), Base64.DEFAULT);
		try {
			isValid = new String(data, "UTF-8").contains("checksum");
		} catch (UnsupportedEncodingException ignored) {
		}
		return isValid;
	}
}
