/*
 * Holds a list of auctions in a Serializable wrapper; Java serialization of it succeeds only if
 * the stored list and each Subasta in it are themselves serializable.
 */
package gal.xunta.siscom.comandroid.activities.subastaslonja;

import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.io.Serializable;
import java.util.List;

public class SubastasSesionSerializable implements Serializable {
	// Relaciones externas
	private List<Subasta> subastasSesion;

	public SubastasSesionSerializable(List<Subasta> subastasSesion) {
		this.subastasSesion = subastasSesion;
	}
	
	public List<Subasta> getSubastasSesion() {
		return subastasSesion;
	}
	public void setSubastasSesion(List<Subasta> subastasSesion) {
		this.subastasSesion = subastasSesion;
	}
	
}
