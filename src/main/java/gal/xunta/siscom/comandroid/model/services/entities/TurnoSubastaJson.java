package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.Cliente;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.List;

/**
 * Carries one TurnoSubasta and the clients of the user, with the result code and description.
 */
public class TurnoSubastaJson extends ResultadoJson {

    private TurnoSubasta turnoSubasta;
    private List<Cliente> clientes;

    public TurnoSubasta getTurnoSubasta() {
        return turnoSubasta;
    }

    public List<Cliente> getClientes() {
        return clientes;
    }
}
