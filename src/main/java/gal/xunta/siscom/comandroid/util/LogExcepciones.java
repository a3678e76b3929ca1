/*
 * Appends a snapshot of the system log, filtered to warnings and above, to a text file at the root
 * of external storage. Each call first writes a line with the SDK level, then copies logcat output
 * until the stream ends.
 */
package gal.xunta.siscom.comandroid.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogExcepciones {

    private static final String NOMBRE_ARCHIVO = "sivsa_clienteandroid_log.txt";

    public static void guardar(){
        String path= Environment.getExternalStorageDirectory()+"/";
        String fullName=path+NOMBRE_ARCHIVO;
        File file = new File(fullName);

        try {
            // -d dumps the current buffer and exits, so the read loop reaches end of stream.
            Process process = Runtime.getRuntime().exec("logcat -d -v time *:W");
            try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                 FileWriter out = new FileWriter(file, true)) {

                char[] buffer = new char[10000];
                out.write("Android version: " + Build.VERSION.SDK_INT + "\n");

                while (true) {
                    int n=inputStreamReader.read(buffer,0,buffer.length);
                    if(n==-1){
                        break;
                    }
                    out.write(buffer,0,n);
                }
            } finally {
                // In finally so the logcat process is released even when reading or writing fails.
                process.destroy();
            }

        } catch (IOException e) {
            // I/O errors are only logged and never reach the caller.
            Log.w("LogExcepciones", e);
        }
    }
}
