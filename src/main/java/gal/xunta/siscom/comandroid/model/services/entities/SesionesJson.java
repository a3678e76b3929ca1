package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.Sesion;

import java.util.List;

/**
 * Carries a list of Sesion with the result code and description.
 */
public class SesionesJson extends ResultadoJson {

    private List<Sesion> sesiones;

    public List<Sesion> getSesiones() {
        return sesiones;
    }
}
