/*
 * Sets the app-wide default font for the Calligraphy library at process start, resolved through
 * the fontPath attribute.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.app.Application;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TSSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CalligraphyConfig.initDefault("fonts/TSSRegular.otf", R.attr.fontPath);
	}
	
}
