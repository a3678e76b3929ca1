package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.List;

/**
 * The auctions and the sessions of one /subastas answer, read from the same body. The lists are
 * kept as given, not copied.
 */
public class SubastasInfo {

    private List<Subasta> subastas;
    private List<Sesion> sesiones;

    public SubastasInfo(List<Subasta> subastas, List<Sesion> sesiones) {
        this.subastas = subastas;
        this.sesiones = sesiones;
    }

    public List<Subasta> getSubastas() {
        return subastas;
    }

    public List<Sesion> getSesiones() {
        return sesiones;
    }
}
