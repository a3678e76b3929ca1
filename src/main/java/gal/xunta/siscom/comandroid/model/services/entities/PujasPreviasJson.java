/*
 * Service result holding a list of PujaPrevia entries. OtrasPujasPreviasJson differs: it holds
 * OtraPujaPreviaJson items behind accessors named getPujas and setPujas. Both constructors here
 * follow the pattern of the other result wrappers.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.PujaPrevia;

import java.util.List;

public class PujasPreviasJson extends ResultadoJson {

    private List<PujaPrevia> pujasPrevias;
    
    /**
     * Constructor vacío
     */
    public PujasPreviasJson() {
    }
    
    /**
     * Constructor con atributos
     */
    public PujasPreviasJson(Long codigo, String descripcion, List<PujaPrevia> pujasPrevias) {
        super(codigo, descripcion);
        this.pujasPrevias = pujasPrevias;
    }
    
    public List<PujaPrevia> getPujasPrevias() {
        return pujasPrevias;
    }

    public void setPujasPrevias(List<PujaPrevia> pujasPrevias) {
        this.pujasPrevias = pujasPrevias;
    }
}
