package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.Cliente;
import gal.xunta.siscom.comandroid.v2.entities.Configuracion;
import gal.xunta.siscom.comandroid.v2.entities.Edificio;

import java.util.List;

/**
 * Esta clase se usa para mostrar el JSON de datos de acceso de un usuario y sus clientes
 */
public class ClientesJson extends  ResultadoJson {
	/**
	 * certificado and certificadoPasarela are not set by the full constructor, so they stay null
	 * unless their setters are called.
	 */
	private String certificado;
	private String certificadoPasarela;

	/** Idioma del usuario */
	private String idioma;

	/** Indica si los iBeacon están activados o no */
	private Boolean ibeaconActivado;

	/** Configuración de la APP para el usuario */
	private Configuracion configuracion;

	/** Edificio presencial al que pertenece el usuario */
	private Edificio edificioPresencial;

	/**
	 * El/los edificio/s presenciales del usuario. No es lo mismo que el edificio presencial
	 */
	private List<LonjaPresencialJson> casasSubastas;

	/** Los clientes asociados a este usuario */
	private List<Cliente> clientes;

	/** Token para la api */
	private String token;


	/** Constructor vacío */
	public ClientesJson() {
	}
	
	/**
	 * Sets every field except the two certificate strings. codigo and descripcion go to
	 * ResultadoJson.
	 */
	public ClientesJson(Long codigo, String descripcion, String idioma, Boolean ibeaconActivado,
		Configuracion configuracion, Edificio edificioPresencial, List<LonjaPresencialJson> casasSubastas, List<Cliente> clientes,
		String token) {
		super(codigo, descripcion);
		this.idioma = idioma;
		this.ibeaconActivado = ibeaconActivado;
		this.configuracion = configuracion;
		this.edificioPresencial = edificioPresencial;
		// The lists are stored by reference, not copied, so later changes by the caller show
		// through this object.
		this.clientes = clientes;
		this.casasSubastas = casasSubastas;
		this.token = token;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	/**
	 * This is a Boolean, so it can be null. Null is distinct from false, and unboxing it to
	 * boolean throws NullPointerException.
	 */
	public Boolean getIbeaconActivado() {
		return ibeaconActivado;
	}

	public void setIbeaconActivado(Boolean ibeaconActivado) {
		this.ibeaconActivado = ibeaconActivado;
	}

	public Configuracion getConfiguracion() {
		return configuracion;
	}

	public void setConfiguracion(Configuracion configuracion) {
		this.configuracion = configuracion;
	}

	public Edificio getEdificioPresencial() {
		return edificioPresencial;
	}

	public void setEdificioPresencial(Edificio edificioPresencial) {
		this.edificioPresencial = edificioPresencial;
	}

	public List<LonjaPresencialJson> getCasasSubastas() {
		return casasSubastas;
	}

	public void setCasasSubastas(List<LonjaPresencialJson> casasSubastas) {
		this.casasSubastas = casasSubastas;
	}

	public List<Cliente> getClientes() {
		return clientes;
	}

	public void setClientes(List<Cliente> clientes) {
		this.clientes = clientes;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCertificado() {
		return certificado;
	}

	public void setCertificado(String certificado) {
		this.certificado = certificado;
	}

	public String getCertificadoPasarela() {
		return certificadoPasarela;
	}

	public void setCertificadoPasarela(String certificadoPasarela) {
		this.certificadoPasarela = certificadoPasarela;
	}
}
