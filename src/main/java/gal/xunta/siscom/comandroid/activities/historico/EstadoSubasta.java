package gal.xunta.siscom.comandroid.activities.historico;

/**
 * One entry of the state filter of the history: the id sent to the service (null for all) and
 * the text the spinner shows.
 */
public class EstadoSubasta {
    private Long id;
    private String texto;

    public EstadoSubasta(Long id, String texto) {
        this.id = id;
        this.texto = texto;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return texto;
    }
}
