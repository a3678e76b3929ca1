/*
 * Carries one turn of an auction: product and origin, quantities and prices, state, winner data
 * and a list of lots. Quantities and prices are stored as whole hundredths in Integer and Long
 * fields. The AsFloat getters turn these into decimals by dividing by 100 on each call. Five of
 * the seven AsFloat getters unbox without a null check, while getUltimoPrecioAsFloat and
 * getPrecioPujaPreviaUsuarioAsFloat return null for an unset value. Subasta keeps a list of these
 * objects and looks them up by id.
 */
package gal.xunta.siscom.comandroid.v2.entities;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure; adding or
 * changing fields changes it, and older serialized forms then fail to load with
 * InvalidClassException. Serializing also requires the LoteTurno elements in lotesTurno to be
 * serializable.
 */
public class TurnoSubasta implements Serializable {

    private Long id;
    private String codigo;
    private String producto;
    private String procedencia;
    private String matricula;
    private String especie;
    /**
     * Prices such as this one are whole hundredths, as the AsFloat getters show by dividing by
     * 100.
     */
    private Long precioInicial;
    private Integer cantidad; // Multiplicado por 100
    private String envase;
    private String unidad;
    private Long ultimoPrecio;
    private Long precioRetirada;
    private Long pasoInicial;
    private Long velocidadInicial;
    private Boolean asignacionDirecta;
    private Long pujaPrevia;
    private Long precioPujaPreviaUsuario;
    private Integer estado;
    private String barco;
    private String nombre;
    private Long secuencia;

    private String tamanho;
    private String tipoProveedor;
    private String zona;
    /**
     * lotes, totalLotes and lotesTurno are independent fields; no method here derives one from
     * another.
     */
    private Integer lotes;
    private Integer totalLotes;
    private Integer cantidadTotal; // Multiplicado por 100
    private String arteCaptura;
    private List<LoteTurno> lotesTurno;

    /**
     * An Integer here, unlike the String tipoSubasta held by Subasta; no method in these classes
     * converts between them.
     */
    private Integer tipoSubasta;

    // Ganador
    private Long usuarioIdGanador;
    private String usuarioNombreGanador;
    private String clienteNombreGanador;

    public String getArteCaptura() {
        return arteCaptura;
    }

    public void setArteCaptura(String arteCaptura) {
        this.arteCaptura = arteCaptura;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getLotes() {
        return lotes;
    }

    public Integer getTotalLotes() {
        return totalLotes;
    }

    public void setTotalLotes(Integer totalLotes) {
        this.totalLotes = totalLotes;
    }

    public Integer getCantidadTotal() {
        return cantidadTotal;
    }

    public void setCantidadTotal(Integer cantidadTotal) {
        this.cantidadTotal = cantidadTotal;
    }

    public void setLotes(Integer lotes) {
        this.lotes = lotes;
    }

    public String getEspecie() {
        return this.especie;
    }

    public void setEspecie(String especie) {
        this.especie = especie;
    }

    public String getProducto() {
        return this.producto;
    }

    public void setProducto(String producto) {
        this.producto = producto;
    }

    public Integer getCantidad() {
        return this.cantidad;
    }

    public void setCantidad(Integer cantidad) {
        this.cantidad = cantidad;
    }

    public Float getCantidadAsFloat() {
        // Example: cantidad 1250 gives 12.5. floatValue() makes the division floating-point, where
        // integer division would drop the fraction (1250 / 100 = 12). Throws NullPointerException
        // if cantidad is null.
        return this.cantidad.floatValue() / 100;
    }

    public Float getCantidadTotalAsFloat() {
        // Same scaling for cantidadTotal; a null value throws NullPointerException.
        return this.cantidadTotal.floatValue() / 100;
    }

    public String getUnidad() {
        return this.unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public String getEnvase() {
        return this.envase;
    }

    public void setEnvase(String envase) {
        this.envase = envase;
    }

    public String getProcedencia() {
        return this.procedencia;
    }

    public void setProcedencia(String procedencia) {
        this.procedencia = procedencia;
    }

    public Long getPrecioInicial() {
        return this.precioInicial;
    }

    public void setPrecioInicial(Long precioInicial) {
        this.precioInicial = precioInicial;
    }

    public Float getPrecioInicialAsFloat() {
        // Example: precioInicial 345 gives 3.45, as the nearest float. Stored values above
        // 16,777,216 already lose whole units in floatValue(). Throws NullPointerException when
        // precioInicial is null.
        return this.precioInicial.floatValue() / 100;
    }

    public Long getUltimoPrecio() {
        return this.ultimoPrecio;
    }

    // Devuelve null si aún no hay último precio
    public Float getUltimoPrecioAsFloat() {
        // Example: 1999 gives 19.99; unlike precioInicial, a null field is passed through instead
        // of being unboxed.
        return this.ultimoPrecio == null ? null : this.ultimoPrecio.floatValue() / 100;
    }

    public void setUltimoPrecio(Long ultimoPrecio) {
        this.ultimoPrecio = ultimoPrecio;
    }

    public Long getPrecioRetirada() {
        return this.precioRetirada;
    }

    public void setPrecioRetirada(Long precioRetirada) {
        this.precioRetirada = precioRetirada;
    }

    public Float getPrecioRetiradaAsFloat() {
        // Unboxes without a null check, so precioRetirada must be set before calling; example: 500
        // gives 5.0.
        return this.precioRetirada.floatValue() / 100;
    }

    public Long getPasoInicial() {
        return this.pasoInicial;
    }

    public void setPasoInicial(Long pasoInicial) {
        this.pasoInicial = pasoInicial;
    }

    public Long getVelocidadInicial() {
        return this.velocidadInicial;
    }

    public void setVelocidadInicial(Long velocidadInicial) {
        this.velocidadInicial = velocidadInicial;
    }

    public Boolean getAsignacionDirecta() {
        return this.asignacionDirecta;
    }

    public void setAsignacionDirecta(Boolean asignacionDirecta) {
        this.asignacionDirecta = asignacionDirecta;
    }

    public Long getPujaPrevia() {
        return this.pujaPrevia;
    }

    public void setPujaPrevia(Long pujaPrevia) {
        this.pujaPrevia = pujaPrevia;
    }

    public Float getPujaPreviaAsFloat() {
        // Same rule: pujaPrevia must be non-null; 250 gives 2.5.
        return this.pujaPrevia.floatValue() / 100;
    }

    public Integer getEstado() {
        return this.estado;
    }

    public void setEstado(Integer estado) {
        this.estado = estado;
    }

    public String getBarco() {
        return this.barco;
    }

    public void setBarco(String barco) {
        this.barco = barco;
    }

    public Long getUsuarioIdGanador() {
        return usuarioIdGanador;
    }

    public String getUsuarioNombreGanador() {
        return usuarioNombreGanador;
    }

    public void setUsuarioNombreGanador(String usuarioNombreGanador) {
        this.usuarioNombreGanador = usuarioNombreGanador;
    }

    public String getClienteNombreGanador() {
        return clienteNombreGanador;
    }

    public void setClienteNombreGanador(String clienteNombreGanador) {
        this.clienteNombreGanador = clienteNombreGanador;
    }

    public Long getSecuencia() {
        return this.secuencia;
    }

    public void setSecuencia(Long secuencia) {
        this.secuencia = secuencia;
    }

    public String getTamanho() {
        return tamanho;
    }

    public void setTamanho(String tamanho) {
        this.tamanho = tamanho;
    }

    public String getTipoProveedor() {
        return tipoProveedor;
    }

    public void setTipoProveedor(String tipoProveedor) {
        this.tipoProveedor = tipoProveedor;
    }

    public String getZona() {
        return zona;
    }

    public void setZona(String zona) {
        this.zona = zona;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setUsuarioIdGanador(Long usuarioIdGanador) {
        this.usuarioIdGanador = usuarioIdGanador;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<LoteTurno> getLotesTurno() {
        return lotesTurno;
    }

    public void setLotesTurno(List<LoteTurno> lotesTurno) {
        this.lotesTurno = lotesTurno;
    }

    public Long getPrecioPujaPreviaUsuario() {
        return precioPujaPreviaUsuario;
    }

    public Float getPrecioPujaPreviaUsuarioAsFloat() {
        // Null-safe like getUltimoPrecioAsFloat: a null precioPujaPreviaUsuario returns null
        // rather than throwing; example: 1200 gives 12.0.
        if (precioPujaPreviaUsuario != null) {
            return this.precioPujaPreviaUsuario.floatValue() / 100;
        } else {
            return null;
        }
    }

    public void setPrecioPujaPreviaUsuario(Long precioPujaPreviaUsuario) {
        this.precioPujaPreviaUsuario = precioPujaPreviaUsuario;
    }

    public Integer getTipoSubasta() {
        return tipoSubasta;
    }

    public void setTipoSubasta(Integer tipoSubasta) {
        this.tipoSubasta = tipoSubasta;
    }

}
