/*
 * Appends one line to a fixed log file on external storage when the write permission is granted,
 * and otherwise does nothing.
 */
package gal.xunta.siscom.comandroid.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class LogMQTT {
	public static void escribir(Context context, String registro){
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		try {
			File file = new File("/sdcard/log_mqtt.txt");
			String registrosPrevios = "";

			if (!file.exists()) {
				file.createNewFile();
			} else {
				// The whole file is read and written back with the new line, so each call costs
				// time in proportion to the file size.
				registrosPrevios = FileUtils.readFileToString(file);
			}

			FileUtils.writeStringToFile(file, registrosPrevios + registro + "\n");
		} catch(Exception e){
			Log.w("LogMQTT", e);
		}
	}
}
