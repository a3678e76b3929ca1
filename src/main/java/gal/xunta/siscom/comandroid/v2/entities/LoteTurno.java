/*
 * Serializable data holder whose fields are set and read through plain accessors, with no
 * validation. The quantity is kept as the text it was given and is converted to a number only when
 * getCantidadAsFloat is called. Every other getter returns its field as stored.
 */
package gal.xunta.siscom.comandroid.v2.entities;

import java.io.Serializable;
import java.math.BigDecimal;

public class LoteTurno implements Serializable {

	private Long id;
	private String especie;
	private String procedencia;
	private String cantidad;
	private String envase;
	private String unidad;
	private String tamanho;
	private String numPesada;
	private String numLote;
	private Long idEntidad;
	/**
	 * Kept as BigDecimal and returned unscaled, unlike the quantity.
	 */
	private BigDecimal numEjemplares;
	private Long numeroEnvases;

	public Long getId() {
		return this.id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getEspecie() {
		return this.especie;
	}
	public void setEspecie(String especie) {
		this.especie = especie;
	}

	public String getProcedencia() {
		return this.procedencia;
	}
	public void setProcedencia(String procedencia) {
		this.procedencia = procedencia;
	}
	
	/**
	 * Parses the stored text and divides by 100, treating it as hundredths: "1250" gives 12.5.
	 * Nothing is checked first, so a null quantity throws NullPointerException and non-numeric
	 * text throws NumberFormatException.
	 */
	public Float getCantidadAsFloat() {
		return Float.valueOf(this.cantidad)/100;
	}
	public void setCantidad(String cantidad) {
		this.cantidad = cantidad;
	}
	/**
	 * Returns the raw text, not the scaled value; callers that need the number must use
	 * getCantidadAsFloat.
	 */
	public String getCantidad() {
		return cantidad;
	}
	public String getEnvase() {
		return this.envase;
	}
	public void setEnvase(String envase) {
		this.envase = envase;
	}
	public String getUnidad() {
		return this.unidad;
	}
	public void setUnidad(String unidad) {
		this.unidad = unidad;
	}
	public String getTamanho() {
		return this.tamanho;
	}
	public void setTamanho(String tamanho) {
		this.tamanho = tamanho;
	}

	public String getNumPesada() {
		return numPesada;
	}
	public void setNumPesada(String numPesada) {
		this.numPesada = numPesada;
	}
	public String getNumLote() {
		return numLote;
	}
	public void setNumLote(String numLote) {
		this.numLote = numLote;
	}
	public Long getIdEntidad() {
		return idEntidad;
	}
	public void setIdEntidad(Long idEntidad) {
		this.idEntidad = idEntidad;
	}
	public BigDecimal getNumEjemplares() {
		return numEjemplares;
	}
	public void setNumEjemplares(BigDecimal numEjemplares) {
		this.numEjemplares = numEjemplares;
	}
	public Long getNumeroEnvases() {
		return numeroEnvases;
	}
	public void setNumeroEnvases(Long numeroEnvases) {
		this.numeroEnvases = numeroEnvases;
	}
}
