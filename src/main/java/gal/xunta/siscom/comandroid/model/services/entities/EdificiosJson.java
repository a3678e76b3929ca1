package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.Edificio;

import java.util.List;

/**
 * Carries a list of Edificio with the result code and description. The list is returned as read,
 * so callers may add to it.
 */
public class EdificiosJson extends ResultadoJson {

    private List<Edificio> edificios;

    public List<Edificio> getEdificios() {
        return edificios;
    }
}
