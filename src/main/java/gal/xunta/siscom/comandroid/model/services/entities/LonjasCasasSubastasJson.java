/*
 * Wraps a list of LonjaCasaSubastas entries in a service result. The full constructor passes the
 * code and description to the parent result and keeps the list, while the empty constructor leaves
 * the list null until setLonjasCasasSubastas is called.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.LonjaCasaSubastas;

import java.util.List;

public class LonjasCasasSubastasJson extends ResultadoJson{
	
	private List<LonjaCasaSubastas> lonjasCasasSubastas;

	public LonjasCasasSubastasJson(){
	}

	public LonjasCasasSubastasJson(Long codigo, String descripcion, List<LonjaCasaSubastas> lonjasCasasSubastas) {
		super(codigo, descripcion);
		this.lonjasCasasSubastas = lonjasCasasSubastas;
	}

	public List<LonjaCasaSubastas> getLonjasCasasSubastas() {
		return lonjasCasasSubastas;
	}

	public void setLonjasCasasSubastas(List<LonjaCasaSubastas> lonjasCasasSubastas) {
		this.lonjasCasasSubastas = lonjasCasasSubastas;
	}
}
