package gal.xunta.siscom.comandroid.model.services.entities;

/**
 * Envelope common to every REST answer: the result code (0 ok, -10 session expired) and its
 * description. The empty constructor leaves both null.
 */
public class ResultadoJson {

    private Long codigo;
    private String descripcion;

    public ResultadoJson() {
    }

    public ResultadoJson(Long codigo, String descripcion) {
        this.codigo = codigo;
        this.descripcion = descripcion;
    }

    public Long getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }
}
