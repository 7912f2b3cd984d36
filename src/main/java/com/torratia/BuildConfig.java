package com.torratia;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
