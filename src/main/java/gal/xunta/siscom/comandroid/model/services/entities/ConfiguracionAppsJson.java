/*
 * Carries the app configuration returned by the service, next to the inherited result code and
 * description: a minimum and a current Android version number, a new package name and a gateway
 * URL. Each value has a plain getter and setter pair.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

public class ConfiguracionAppsJson extends ResultadoJson {

	/**
	 * The primitive fields default to 0 when nothing sets them, so a version of 0 can mean either
	 * that no value was set or that the value really is zero.
	 */
	private long id;
	private int androidVersionMinima;
	private int androidVersionActual;
	private String androidNuevoPackageName;
	private String urlPasarela;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getAndroidVersionMinima() {
		return androidVersionMinima;
	}

	public void setAndroidVersionMinima(int androidVersionMinima) {
		this.androidVersionMinima = androidVersionMinima;
	}

	public int getAndroidVersionActual() {
		return androidVersionActual;
	}

	public void setAndroidVersionActual(int androidVersionActual) {
		this.androidVersionActual = androidVersionActual;
	}

	public String getAndroidNuevoPackageName() {
		return androidNuevoPackageName;
	}

	public void setAndroidNuevoPackageName(String androidNuevoPackageName) {
		this.androidNuevoPackageName = androidNuevoPackageName;
	}

	public String getUrlPasarela() {
		return urlPasarela;
	}

	public void setUrlPasarela(String urlPasarela) {
		this.urlPasarela = urlPasarela;
	}
}
