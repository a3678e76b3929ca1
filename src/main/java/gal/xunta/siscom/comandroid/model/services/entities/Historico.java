/*
 * Bundles an auction history result: the code and description passed to the parent result, a
 * summary object and the list of bids. The no-argument constructor leaves both fields null for
 * filling through setters, while the full constructor sets everything at once.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.Puja;
import gal.xunta.siscom.comandroid.v2.entities.ResumenHistorico;

import java.util.List;

/**
 * Resultado del histórico de subastas: resumen y lista de pujas
 */
public class Historico extends ResultadoJson {
	private ResumenHistorico resumenHistorico;
	private List<Puja> historico;

	public Historico() {
	}
	
	public Historico(Long codigo, String descripcion, ResumenHistorico resumenHistorico,
                            List<Puja> historico) {
		super(codigo, descripcion);
		this.resumenHistorico = resumenHistorico;
		this.historico = historico;
	}

	public ResumenHistorico getResumenHistorico() {
		return resumenHistorico;
	}

	public void setResumenHistorico(ResumenHistorico resumenHistorico) {
		this.resumenHistorico = resumenHistorico;
	}

	public List<Puja> getHistorico() {
		return historico;
	}

	public void setHistorico(List<Puja> historico) {
		this.historico = historico;
	}

}
