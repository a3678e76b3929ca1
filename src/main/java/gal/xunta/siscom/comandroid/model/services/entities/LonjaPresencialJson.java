package gal.xunta.siscom.comandroid.model.services.entities;

import java.util.List;

/**
 * Esta clase se usa para servir los datos del edificio presencial
 */
public class LonjaPresencialJson {
    
    /**
     * id de la casa o de la lonja
     */
    private Long id;
    
    /**
     * denominación de la casa o la lonja
     */
    private String denominacionLonjaVendeduria;

	private String municipio;
	
    /**
     * Neither constructor sets radio, so it is null until setRadio is called.
     */
    private Integer radio;
    
    /**
     * El uid de los iBeacon relacionados con esta lonja/vendeduría. Puede haber varios
     */
    private List<String> uidIbeacon;
	
	/*
		constructores
	 */
	
	public LonjaPresencialJson(Long id, String denominacionLonjaVendeduria, String municipio, List<String> uidIbeacon) {
	    // The list of iBeacon uids is stored by reference. radio is left null.
	    this.id = id;
		this.denominacionLonjaVendeduria = denominacionLonjaVendeduria;
		this.municipio = municipio;
		this.uidIbeacon = uidIbeacon;
	}
	
	/**
	 * These null assignments match the field defaults. uidIbeacon and radio are also left null.
	 */
	public LonjaPresencialJson() {
		this.id = null;
		this.denominacionLonjaVendeduria = null;
		this.municipio = null;
	}
	
	/*
		getters and setters
	 */

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	
	public String getDenominacionLonjaVendeduria() {
		return denominacionLonjaVendeduria;
	}
	
	public void setDenominacionLonjaVendeduria(String denominacionLonjaVendeduria) {
		this.denominacionLonjaVendeduria = denominacionLonjaVendeduria;
	}
	
	public String getMunicipio() {
		return municipio;
	}
	
	public void setMunicipio(String municipio) {
		this.municipio = municipio;
	}

	public Integer getRadio() {
		return radio;
	}

	public void setRadio(Integer radio) {
		this.radio = radio;
	}

	/**
	 * Returns the stored list as is, which may be null or empty.
	 */
	public List<String> getUidIbeacon() {
		return uidIbeacon;
	}

	public void setUidIbeacon(List<String> uidIbeacon) {
		this.uidIbeacon = uidIbeacon;
	}
}
