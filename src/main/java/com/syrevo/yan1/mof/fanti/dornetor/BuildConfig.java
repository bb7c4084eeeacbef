package com.syrevo.yan1.mof.fanti.dornetor;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
