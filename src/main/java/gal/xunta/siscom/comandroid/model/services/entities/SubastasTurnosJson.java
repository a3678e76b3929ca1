/*
 * Service result listing auctions with their turns, each as a SubastaTurnos, beside the inherited
 * code and description.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import java.util.List;

public class SubastasTurnosJson extends ResultadoJson {

	private List<SubastaTurnos> subastas;

	public SubastasTurnosJson() {
	}

	public SubastasTurnosJson(Long codigo, String descripcion, List<SubastaTurnos> subastas) {
		super(codigo, descripcion);
		this.subastas = subastas;
	}

	public List<SubastaTurnos> getSubastas() {
		return subastas;
	}

	public void setSubastas(List<SubastaTurnos> subastas) {
		this.subastas = subastas;
	}
}
