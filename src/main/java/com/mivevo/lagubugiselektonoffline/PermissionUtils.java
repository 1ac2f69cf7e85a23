/*
 * A single static check that reads through the application's context and answers true on KitKat
 * and later without consulting the package manager.
 */
package com.mivevo.lagubugiselektonoffline;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionUtils
{
	/**
	 * The cache folder is the app's own external files folder, which needs no permission from
	 * KitKat on; before that it takes WRITE_EXTERNAL_STORAGE.
	 */
	public static boolean hasStoragePermission()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
			|| ContextCompat.checkSelfPermission(AndromoApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
