package gal.xunta.siscom.comandroid.model.services.helper.rest;

import gal.xunta.siscom.comandroid.model.services.CompradorService;

/**
 * Contiene los datos necesarios para realizar la consulta al servidor
 *
 */
public class ConsultaSubasta {

	/**
	 * Plain holder; every field is a wrapper and stays null until set. crearTurno sets only
	 * usuario, contrasena and subastaId.
	 */
	private String usuario;
	/**
	 * Holds an authentication token object, not a password string. SubastaThread fills it from
	 * getTokenAutenticacion.
	 */
	private CompradorService.AuthToken contrasena;
	private String origen;
	private Boolean inscritas;
	private Integer pagina;
	private Integer contador;
	private String codigoEdificio;
	private String especie;
	private Long lonjaId;
	private Boolean estado;

	private String arteCaptura;
	private String beaconUUID;

	/**
	 * Restricts the query to one auction. crearTurno uses only the first auction of the response.
	 */
	private Long subastaId;

	private Long sesionId;

	/**
	 * @return the usuario
	 */
	public String getUsuario() {
		return usuario;
	}
	/**
	 * @param usuario the usuario to set
	 */
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	/**
	 * @return the contrasena
	 */
	public CompradorService.AuthToken getContrasena() {
		return contrasena;
	}
	/**
	 * @param contrasena the contrasena to set
	 */
	public void setContrasena(CompradorService.AuthToken contrasena) {
		this.contrasena = contrasena;
	}
	/**
	 * @return the especie
	 */
	public String getEspecie() {
		return especie;
	}
	/**
	 * @param especie the especie to set
	 */
	public void setEspecie(String especie) {
		this.especie = especie;
	}
	/**
	 * @return the origen
	 */
	public String getOrigen() {
		return origen;
	}
	/**
	 * @param origen the origen to set
	 */
	public void setOrigen(String origen) {
		this.origen = origen;
	}
	/**
	 * @return the inscritas
	 */
	public Boolean getInscritas() {
		return inscritas;
	}
	/**
	 * @param inscritas the inscritas to set
	 */
	public void setInscritas(Boolean inscritas) {
		this.inscritas = inscritas;
	}

	/**
	 * @return the pagina
	 */
	public Integer getPagina() {
		return pagina;
	}
	/**
	 * @param pagina the pagina to set
	 */
	public void setPagina(Integer pagina) {
		this.pagina = pagina;
	}
	/**
	 * @return the contador
	 */
	public Integer getContador() {
		return contador;
	}
	/**
	 * @param contador the contador to set
	 */
	public void setContador(Integer contador) {
		this.contador = contador;
	}
	public String getCodigoEdificio() {
		return codigoEdificio;
	}
	public void setCodigoEdificio(String codigoEdificio) {
		this.codigoEdificio = codigoEdificio;
	}
	public Long getLonjaId() {
		return lonjaId;
	}
	public void setLonjaId(Long lonjaId) {
		this.lonjaId = lonjaId;
	}
	public Boolean getEstado() {
		return estado;
	}
	public void setEstado(Boolean estado) {
		this.estado = estado;
	}
	public String getArteCaptura() {
		return arteCaptura;
	}
	public void setArteCaptura(String arteCaptura) {
		this.arteCaptura = arteCaptura;
	}
	public String getBeaconUUID() {
		return beaconUUID;
	}
	public void setBeaconUUID(String beaconUUID) {
		this.beaconUUID = beaconUUID;
	}
	public Long getSubastaId() {
		return subastaId;
	}
	public void setSubastaId(Long subastaId) {
		this.subastaId = subastaId;
	}
	public Long getSesionId() {
		return sesionId;
	}
	public void setSesionId(Long sesionId) {
		this.sesionId = sesionId;
	}

}
