/*
 * Result of a registration request: besides the inherited code and description, it can carry a
 * session id and a list of auction ids. There is no no-argument constructor, and the two-argument
 * one leaves both extra fields null, so callers must check them before use.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import java.util.List;

public class ResultadoInscripcionJson extends ResultadoJson {
    
    private Long idSesion;
    private List<Long> subastas;
    
    public ResultadoInscripcionJson(Long codigo, String descripcion) {
        super(codigo, descripcion);
    }
    
    public ResultadoInscripcionJson(Long codigo, String descripcion, Long idSesion, List<Long> subastas) {
        super(codigo, descripcion);
        this.idSesion = idSesion;
        this.subastas = subastas;
    }

    public Long getIdSesion() {
        return idSesion;
    }

    public void setIdSesion(Long idSesion) {
        this.idSesion = idSesion;
    }

    public List<Long> getSubastas() {
        return subastas;
    }

    public void setSubastas(List<Long> subastas) {
        this.subastas = subastas;
    }
    
}
