package com.ralvavia.euro;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class MainDLActivity extends Activity {

	/**
	 * The folder on external storage that DownloadService saves into.
	 */
	public static String getDefaultDirectory(Context context) {
		return new File(Environment.getExternalStorageDirectory(),
				context.getString(R.string.app_name)).getAbsolutePath();
	}
}
