package gal.xunta.siscom.comandroid.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

/**
 * Utilidad que verifica si el dispositivo en el que
 * se ejecuta la aplicación cumple con las especificaciones
 * para poder funcionar con Ibeacons. 
 *
 */
public class CompatibilidadIbeacon {

	public CompatibilidadIbeacon() {

	}

	public static boolean esConfiguracionValida() {
		String versionAndroid = Build.VERSION.RELEASE;
		
		if(versionAndroid.startsWith("1.") ||
				versionAndroid.startsWith("2.") || 
				versionAndroid.startsWith("3.") ||
				versionAndroid.startsWith("4.0") ||
				versionAndroid.startsWith("4.1") || 
				versionAndroid.startsWith("4.2")) {

			return false;
		}else {
			//Si la versión no es ninguna de las indicadas es correcto siempre y cuando el dispositivo disponga de Bluetooth.
			if(!hasBluetoothAvailable()) {
				return false;
			}
		}
		
		return true;
	}
	
	private static boolean hasBluetoothAvailable() {
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}else {
			return true;
		}
	}
}
