/*
 * Service result carrying the list of other users' earlier bids, built from OtraPujaPreviaJson
 * items.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import java.util.List;

public class OtrasPujasPreviasJson extends ResultadoJson {

    /**
     * The field is package-private and is exposed through getPujas and setPujas, so bean-style
     * accessors see the property as pujas, not pujasPrevias.
     */
    List<OtraPujaPreviaJson> pujasPrevias;
    /**
     * Constructor vacío
     */
    public OtrasPujasPreviasJson() {
    }
    
    /**
     * Constructor con atributos
     */
    public OtrasPujasPreviasJson(Long codigo, String descripcion, List<OtraPujaPreviaJson> pujasPrevias) {
        super(codigo, descripcion);
        this.pujasPrevias = pujasPrevias;
    }

    public List<OtraPujaPreviaJson> getPujas() {
        return pujasPrevias;
    }

    public void setPujas(List<OtraPujaPreviaJson> pujasPrevias) {
        this.pujasPrevias = pujasPrevias;
    }
}
