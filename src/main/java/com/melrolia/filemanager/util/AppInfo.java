/*
 * Mutable holder of a chooser row's icon, label, package name and launcher class name. Each value
 * is set and read through its own setter and getter, and a value that was never set stays null.
 */
package com.melrolia.filemanager.util;

import android.graphics.drawable.Drawable;

/**
 * A row of the share-link chooser. The copy-link row has no package or launcher class.
 */
public class AppInfo {
	private Drawable appIcon;
	private String appName;
	private String appPkgName;
	private String appLauncherClassName;

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppPkgName() {
		return appPkgName;
	}

	public void setAppPkgName(String appPkgName) {
		this.appPkgName = appPkgName;
	}

	public String getAppLauncherClassName() {
		return appLauncherClassName;
	}

	public void setAppLauncherClassName(String appLauncherClassName) {
		this.appLauncherClassName = appLauncherClassName;
	}
}
