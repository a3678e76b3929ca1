/*
 * Wraps one session's auctions in a Serializable holder, so the search results screen can pass
 * them as a single intent extra to the session detail screen.
 */
package gal.xunta.siscom.comandroid.activities.subastasbuscadas;

import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.io.Serializable;
import java.util.List;

public class SubastasSesionSerializable implements Serializable {

	private List<Subasta> subastasSesion;

	/**
	 * Stores the given list reference without copying it, so later changes to that list show
	 * through the getter.
	 */
	public SubastasSesionSerializable(List<Subasta> subastasSesion){
		this.subastasSesion = subastasSesion;
	}

	public List<Subasta> getSubastasSesion() {
		return subastasSesion;
	}

	public void setSubastasSesion(List<Subasta> subastasSesion) {
		this.subastasSesion = subastasSesion;
	}

}
