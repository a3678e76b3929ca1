/*
 * Service result wrapping a single PujaPrevia next to the inherited code and description. The
 * empty constructor leaves that field null until setPujaPrevia is called.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.PujaPrevia;

public class PujaPreviaGanadoraJson extends ResultadoJson {

    private PujaPrevia pujaPrevia;
    
    /**
     * Constructor vacío
     */
    public PujaPreviaGanadoraJson() {
    }
    
    /**
     * Constructor con atributos
     */
    public PujaPreviaGanadoraJson(Long codigo, String descripcion, PujaPrevia pujaPrevia) {
        super(codigo, descripcion);
        this.pujaPrevia = pujaPrevia;
    }

    public PujaPrevia getPujaPrevia() {
        return pujaPrevia;
    }

    public void setPujaPrevia(PujaPrevia pujaPrevia) {
        this.pujaPrevia = pujaPrevia;
    }
}
