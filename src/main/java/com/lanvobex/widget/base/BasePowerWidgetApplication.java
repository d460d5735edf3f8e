package com.lanvobex.widget.base;

import app.activity.BaseLayoutInflater;
import app.activity.Behaviors;

import android.app.Application;

/** The app's base: owns the app's layout inflater, which builds behaviours from their layout tags */
public class BasePowerWidgetApplication extends Application {
	private BaseLayoutInflater layoutInflater;

	/** The package that app attrs named in layouts (include layout="?name") are looked up in */
	public String getResourcePackageName() {
		return getPackageName();
	}

	public BaseLayoutInflater getLayoutInflater() {
		if(layoutInflater == null) {
			final BaseLayoutInflater inflater = new BaseLayoutInflater(this, (byte)0);
			inflater.setFactory2(new Behaviors.Loader());
			layoutInflater = inflater;
		}
		return layoutInflater;
	}
}
