/*
 * Splits a list of auctions by building: each auction whose building code equals the given
 * building id goes to the in-person list, and every other auction goes to the non-in-person list.
 * The getters return the stored lists themselves, so callers share them.
 */
package gal.xunta.siscom.comandroid.activities.subastaslonja;

import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.ArrayList;
import java.util.List;

public class SubastasLonjaCVO {
	// Relaciones externas
	private List<Subasta> subastasPresenciales = new ArrayList<Subasta>();
	private List<Subasta> subastasNoPresenciales = new ArrayList<Subasta>();
	
	/**
	 * Equals is called on each auction's building code, so a null code throws
	 * NullPointerException, while a null idEdificio sends every auction to the non-in-person list;
	 * input order is kept within each list.
	 */
	public SubastasLonjaCVO(String idEdificio, List<Subasta> subastas) {
		for (Subasta subasta :subastas)
			if (subasta.getCodigoEdificio().equals(idEdificio)) this.subastasPresenciales.add(subasta);
			else this.subastasNoPresenciales.add(subasta);
	}
	
	public List<Subasta> getSubastasPresenciales() {
		return subastasPresenciales;
	}
	public void setSubastasPresenciales(List<Subasta> subastasPresenciales) {
		this.subastasPresenciales = subastasPresenciales;
	}
	public List<Subasta> getSubastasNoPresenciales() {
		return subastasNoPresenciales;
	}
	public void setSubastasNoPresenciales(List<Subasta> subastasNoPresenciales) {
		this.subastasNoPresenciales = subastasNoPresenciales;
	}
}
