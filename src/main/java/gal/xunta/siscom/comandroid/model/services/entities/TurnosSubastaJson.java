/*
 * Service result holding the turns of an auction next to the inherited code and description.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.List;

public class TurnosSubastaJson extends ResultadoJson {
	
	private List<TurnoSubasta> turnosSubasta;

	public TurnosSubastaJson() {
	}
	
	public TurnosSubastaJson(Long codigo, String descripcion, List<TurnoSubasta> turnosSubasta) {
		super(codigo, descripcion);
		this.turnosSubasta = turnosSubasta;
	}

	public List<TurnoSubasta> getTurnosSubasta() {
		return turnosSubasta;
	}

	/**
	 * Named setTurnos while the getter is getTurnosSubasta, so bean-style tools see two different
	 * properties.
	 */
	public void setTurnos(List<TurnoSubasta> turnosSubasta) {
		this.turnosSubasta = turnosSubasta;
	}
}
