package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.List;

/**
 * Carries a list of Subasta with the result code and description.
 */
public class SubastasJson extends ResultadoJson {

    private List<Subasta> subastas;

    public List<Subasta> getSubastas() {
        return subastas;
    }
}
