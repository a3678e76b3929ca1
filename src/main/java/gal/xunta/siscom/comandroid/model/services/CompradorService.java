/*
 * Turns the buyer-side REST calls of an auction client into typed results. Each public method gets
 * a JSON string from the matching CompradorRestService call, parses it with Gson into a response
 * entity and branches on its numeric codigo, where 0 means success. In most methods code -10 is
 * passed to ClienteAndroid.onSesionCaducada() and the method returns null or false instead of
 * throwing, while other codes raise ConexionRestException, CompradorServiceException or
 * IllegalStateException depending on the method. Authentication also writes the MQTT certificates
 * carried in the response to the app's files directory. Session enrollment and removal update the
 * static MQTTSesionPool and MQTTSubastaPool, creating or unsubscribing one SubastaThread per
 * auction.
 */
package gal.xunta.siscom.comandroid.model.services;

import android.util.Base64;

import com.google.gson.Gson;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.ClientesJson;
import gal.xunta.siscom.comandroid.model.services.entities.ConfiguracionAppsJson;
import gal.xunta.siscom.comandroid.model.services.entities.EdificiosJson;
import gal.xunta.siscom.comandroid.model.services.entities.Historico;
import gal.xunta.siscom.comandroid.model.services.entities.LonjasCasasSubastasJson;
import gal.xunta.siscom.comandroid.model.services.entities.OtraPujaPreviaJson;
import gal.xunta.siscom.comandroid.model.services.entities.OtrasPujasPreviasJson;
import gal.xunta.siscom.comandroid.model.services.entities.PujaPreviaGanadoraJson;
import gal.xunta.siscom.comandroid.model.services.entities.PujasPreviasJson;
import gal.xunta.siscom.comandroid.model.services.entities.ResultadoInscripcionJson;
import gal.xunta.siscom.comandroid.model.services.entities.ResultadoJson;
import gal.xunta.siscom.comandroid.model.services.entities.SesionesJson;
import gal.xunta.siscom.comandroid.model.services.entities.SubastaTurnos;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasJson;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasTurnosJson;
import gal.xunta.siscom.comandroid.model.services.entities.TurnoSubastaJson;
import gal.xunta.siscom.comandroid.model.services.entities.TurnosSubastaJson;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestExceptionCodigos;
import gal.xunta.siscom.comandroid.model.services.exceptions.SesionCaducadaException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.SubastaThread;
import gal.xunta.siscom.comandroid.model.services.helper.rest.CompradorRestService;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaHistorico;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Edificio;
import gal.xunta.siscom.comandroid.v2.entities.LonjaCasaSubastas;
import gal.xunta.siscom.comandroid.v2.entities.PujaPrevia;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.io.FileOutputStream;
import java.util.List;

public class CompradorService {

    /**
     * Source of every raw JSON response; each method here makes exactly one call on it, except
     * inscricionSesion, which also calls detalleSubasta once per auction.
     */
    private CompradorRestService compradorRestService;
    /**
     * Server code for wrong credentials; autenticacion maps it to
     * ConexionRestExceptionCodigos.CODE_CREDENCIALES_INCORRECTAS.
     */
    private static final long CODE_CREDENCIALES_INCORRECTAS = -3L;

    public CompradorService() {
        this.compradorRestService = CompradorRestService.getServicio();
    }

    /**
     * @return El codigo concuerda con el codigo de error ?
     */
    private boolean isCodeError(Long codigo){
        // Unboxes codigo before comparing, so a response without codigo throws
        // NullPointerException here, which autenticacion's generic catch wraps in
        // ConexionRestException.
        return codigo==CODE_CREDENCIALES_INCORRECTAS;
    }

    /**
     * Metodo para obtener la configuración de la app
     */
    public ConfiguracionAppsJson configuracion() throws ConexionRestException, CompradorServiceException {
        // Every failure, including parse errors and the CompradorServiceException thrown for code
        // -1 inside this block, is caught below and reaches the caller wrapped in
        // ConexionRestException.
        try {
            String jsonResultado = this.compradorRestService.configuracion();
            ConfiguracionAppsJson configuracionAppsJson = new Gson().fromJson(jsonResultado, ConfiguracionAppsJson.class);
            // Only -1 is checked, so any other code, not just 0, returns the parsed configuration.
            if (configuracionAppsJson.getCodigo().equals(-1L)) {
                throw new CompradorServiceException(configuracionAppsJson.getDescripcion());
            }
            return configuracionAppsJson;
        } catch (Exception e) {
            throw new ConexionRestException(e);
        }
    }

    /**
     * Metodo para autenticar al cliente; guarda los certificados MQTT si se usa SSL
     *
     * @param usuario
     * @param contrasenha
     */
    public ClientesJson autenticacion(String usuario, String contrasenha) throws ConexionRestException {
        // The dedicated catch below rethrows ConexionRestException unchanged so the credentials
        // code survives; any other exception, such as an I/O error while writing a certificate, is
        // wrapped.
        try {
            String jsonResultado = this.compradorRestService.autenticacion(usuario, contrasenha);
            ClientesJson clientesJson = new Gson().fromJson(jsonResultado, ClientesJson.class);
            // Only code -3 is handled as an error here, so the inner test is always true when
            // reached; any other code goes on to the certificate handling and is returned to the
            // caller.
            if (isCodeError(clientesJson.getCodigo())) {
                if(clientesJson.getCodigo()==CODE_CREDENCIALES_INCORRECTAS){
                    throw new ConexionRestException(ConexionRestExceptionCodigos.CODE_CREDENCIALES_INCORRECTAS);
                }else
                    throw new ConexionRestException();
            }
            else {
                // Both flags are Boolean, so the null check comes first to avoid unboxing null;
                // each certificate is written only when its flag is true.
                if (clientesJson.getConfiguracion().getMqttSslRemoto()!=null && clientesJson.getConfiguracion().getMqttSslRemoto()) {
                    // The remote certificate is stored as mqtt-central.der in the app's internal
                    // files directory, overwriting any copy left by an earlier login.
                    String pathCertificado = ClienteAndroid.getContext().getFilesDir().getPath() + "/";
                    String certificadoAbsoluto = pathCertificado + "mqtt-central.der";
                    FileOutputStream fileOutputStream = new FileOutputStream(certificadoAbsoluto);
                    // The certificate travels as Base64 text in the JSON; NO_WRAP decoding expects
                    // it without line breaks and the decoded bytes are written as the DER file.
                    byte[] certificado = Base64.decode(clientesJson.getCertificado(), Base64.NO_WRAP);
                    fileOutputStream.write(certificado);
                    fileOutputStream.close();
                }
                // Same steps as above for the local gateway certificate, stored as
                // mqtt-pasarela.der from getCertificadoPasarela().
                if (clientesJson.getConfiguracion().getMqttSslLocal()!=null && clientesJson.getConfiguracion().getMqttSslLocal()) {
                    String pathCertificado = ClienteAndroid.getContext().getFilesDir().getPath() + "/";
                    String certificadoAbsoluto = pathCertificado + "mqtt-pasarela.der";
                    FileOutputStream fileOutputStream = new FileOutputStream(certificadoAbsoluto);
                    byte[] certificado = Base64.decode(clientesJson.getCertificadoPasarela(), Base64.NO_WRAP);
                    fileOutputStream.write(certificado);
                    fileOutputStream.close();
                }
                return clientesJson;
            }
        } catch(ConexionRestException c){
            throw c;
        } catch (Exception e) {
            throw new ConexionRestException(e);
        }
    }

    /**
     * Metodo para obtener las lonjas
     *
     * @param usuario
     * @param contrasenha
     */
    public List<LonjaCasaSubastas> obtenerLonjas(String usuario, String contrasenha) throws ConexionRestException {
        // Takes user and password rather than a token; any non-zero code becomes a
        // CompradorServiceException that the catch below wraps in ConexionRestException.
        try {
            String jsonResultado = this.compradorRestService.obtenerLonjas(usuario, contrasenha);
            LonjasCasasSubastasJson lonjasCasasSubastasJson = new Gson().fromJson(jsonResultado, LonjasCasasSubastasJson.class);
            if (!lonjasCasasSubastasJson.getCodigo().equals(0L)) {
                throw new CompradorServiceException(lonjasCasasSubastasJson.getDescripcion());
            }
            return lonjasCasasSubastasJson.getLonjasCasasSubastas();
        } catch (Exception e) {
            throw new ConexionRestException(e);
        }
    }

    /**
     * Metodo para obtener los edificios
     *
     * @param usuario
     * @param token
     */
    public List<Edificio> obtenerEdificios(String usuario, CompradorService.AuthToken token) throws ConexionRestException {
            // No try block here, unlike the methods above: exceptions from the REST helper or from
            // Gson reach the caller as they are.
            String jsonResultado = this.compradorRestService.obtenerEdificios(usuario, token.getToken());
            EdificiosJson edificiosJson = new Gson().fromJson(jsonResultado, EdificiosJson.class);
            if (!edificiosJson.getCodigo().equals(0L)) {
                // Code -10 is the expired-session code used throughout; the caller gets null
                // instead of an exception and must check for it.
                if (edificiosJson.getCodigo().equals(-10L)) {
                    ClienteAndroid.onSesionCaducada();
                    return null;
                }
                else {
                    throw new ConexionRestException();
                }
            }
            return edificiosJson.getEdificios();
    }

    /**
     * Sends the query object as built by the caller and returns auctions and sessions together;
     * code -10 yields null, any other non-zero code ConexionRestException.
     */
    public SubastasInfo obtenerSubastas(ConsultaSubasta consultaSubasta) throws ConexionRestException {
        Gson gson = new Gson();
        String jsonResultado = this.compradorRestService.obtenerSubastas(consultaSubasta);
        // The same JSON text is parsed twice, once per entity class, because the response carries
        // both the auction list and the session list and each class reads its own part.
        SubastasJson subastasJson = gson.fromJson(jsonResultado, SubastasJson.class);
        SesionesJson sesionesJson = gson.fromJson(jsonResultado, SesionesJson.class);
        if (!subastasJson.getCodigo().equals(0L)) {
            if (subastasJson.getCodigo().equals(-10L)) {
                ClienteAndroid.onSesionCaducada();
                return null;
            }
            else {
                throw new ConexionRestException();
            }
        }
        return new SubastasInfo(subastasJson.getSubastas(),sesionesJson.getSesiones());
    }

    /**Metodo para obtener las subastas de una sesión*/
    public List<Subasta> obtenerSubastasDeSesion(ConsultaSubasta consultaSubasta) throws CompradorServiceException, ConexionRestException {
        // Differs from obtenerSubastas in its error path: a code other than 0 or -10 raises
        // CompradorServiceException with the server's description.
        String jsonResultado = this.compradorRestService.obtenerSubastasDeSesion(consultaSubasta);
        SubastasJson subastasJson = new Gson().fromJson(jsonResultado, SubastasJson.class);
        if (subastasJson.getCodigo().equals(0L)) return subastasJson.getSubastas();
        else if (subastasJson.getCodigo().equals(-10L)) {
            ClienteAndroid.onSesionCaducada();
            return null;
        }
        else throw new CompradorServiceException(subastasJson.getDescripcion());
    }

    /**
     * Metodo para obtener las subastas, incluyendo los turnos
     *
     * @param usuario
     * @param token
     */
    public List<SubastaTurnos> obtenerSubastasConTurnos(String usuario, CompradorService.AuthToken token) throws ConexionRestException {
        // Returns auctions with their turns in one list; code -10 gives null and any other
        // non-zero code ConexionRestException.
        String jsonResultado = this.compradorRestService.obtenerSubastasConTurnos(usuario, token.getToken());
        SubastasTurnosJson subastasTurnosJson = new Gson().fromJson(jsonResultado, SubastasTurnosJson.class);
        if (subastasTurnosJson.getCodigo().equals(0L)) return subastasTurnosJson.getSubastas();
        else if (subastasTurnosJson.getCodigo().equals(-10L)){
            ClienteAndroid.onSesionCaducada();
            return null;}
        else throw new ConexionRestException();
    }

    /**
     * Metodo para obtener el detalle de turnos de una subasta
     *
     * @param usuario
     * @param token
     * @param subastaId
     */
    public List<TurnoSubasta> detalleSubasta(String usuario, AuthToken token, Long subastaId) throws CompradorServiceException, ConexionRestException {
        // Also used by crearSubastaEnMemoria, which treats the null returned for code -10 as an
        // expired session; other error codes raise CompradorServiceException with the server
        // description.
        String jsonResultado = this.compradorRestService.detalleSubastas(usuario, token.getToken(), subastaId);
        TurnosSubastaJson turnosSubastaJson = new Gson().fromJson(jsonResultado, TurnosSubastaJson.class);
        if (turnosSubastaJson.getCodigo().equals(0L)) return turnosSubastaJson.getTurnosSubasta();
        else if (turnosSubastaJson.getCodigo().equals(-10L)){
            ClienteAndroid.onSesionCaducada();
            return null;}
        else throw new CompradorServiceException(turnosSubastaJson.getDescripcion());
    }

    /**
     * Metodo para inscribirse en una sesión y crear en memoria sus subastas
     *
     * @param usuario
     * @param token
     * @param sesion
     */
    public boolean inscricionSesion(String usuario, CompradorService.AuthToken token, Sesion sesion, List<Subasta> subastasDeSesion) throws CompradorServiceException, ConexionRestException, ConexionMqttException {
        // Only the session id is sent; the auctions to prepare come from the caller's
        // subastasDeSesion list, which is not checked against the server response.
        String jsonResultado = this.compradorRestService.inscricionSesion(usuario, token.getToken(), sesion.getId());
        ResultadoInscripcionJson resultadoInscripcionJson = new Gson().fromJson(jsonResultado, ResultadoInscripcionJson.class);
        if (resultadoInscripcionJson.getCodigo().equals(0L)) {
            //Actualizar pool Sesiones
            MQTTSesionPool.obtener(String.valueOf(sesion.getId())).getInscripciones().put(sesion.getId(), true);
            try {
                // Auctions are prepared one by one in list order; the first failure stops the
                // loop, and threads already added to MQTTSubastaPool as well as the inscription
                // flag set above stay as they are.
                for (Subasta subasta: subastasDeSesion) {
                    crearSubastaEnMemoria(subasta);
                }
            } catch (SesionCaducadaException e) {
                // detalleSubasta has already reported the expired session.
                return false;
            }
            // True only after every auction in the list has its SubastaThread created, subscribed
            // and pooled; an empty list returns true straight after the pool update.
            return true;
        }
        else {
            if (resultadoInscripcionJson.getCodigo().equals(-10L)) {
                ClienteAndroid.onSesionCaducada();
                return false;
            }
            else {
                throw new ConexionRestException();
            }
        }
    }

    /**
     * Builds the in-memory MQTT state for one auction: fetches its turns, picks the local or
     * remote broker client, subscribes, registers turn operations and adds the thread to the pool.
     */
    private void crearSubastaEnMemoria(Subasta subasta) throws ConexionRestException, CompradorServiceException, ConexionMqttException, SesionCaducadaException {
        // La subasta es local si pertenece al edificio del cliente
        boolean esLocal = (ClienteAndroid.getEdificioId()!=null && subasta.getCodigoEdificio()!=null);
        if(esLocal) esLocal=ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio());
        // Uses the credentials held statically in ClienteAndroid rather than the arguments given
        // to inscricionSesion.
        List<TurnoSubasta> turnos = detalleSubasta(ClienteAndroid.getUsuario(), ClienteAndroid.getTokenAutenticacion(), subasta.getId());
        // detalleSubasta returns null only for code -10, after reporting it, so this exception
        // carries no further reporting; inscricionSesion turns it into a false result.
        if (turnos == null) throw new SesionCaducadaException();
        //crear SubastaThread
        SubastaThread subastaThread;
        if(esLocal) subastaThread = new SubastaThread(ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal(), subasta.getId());
        else subastaThread = new SubastaThread(ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto(), subasta.getId());
        //suscribirse al tema de la subasta
        subastaThread.getClienteMqtt().suscribeTema(String.valueOf(subasta.getId()));
        //crear para cada turno un operacionTurno
        for (TurnoSubasta turno: turnos) {
            // One OperacionTurno per turn, keyed by turn id, each holding the current user, the
            // auction and the turn.
            subastaThread.anadirOperacionTurno(turno.getId(), new OperacionTurno(ClienteAndroid.getUsuario(), subasta, turno));
        }
        //añadir al pool mqtt subasta
        MQTTSubastaPool.anadir(subasta.getId(), subastaThread);
        //inicializar los turnos
        subastaThread.inicializarTurnos(turnos);
    }

    /**
     * Metodo para eliminar una inscripcion
     *
     * @param usuario
     * @param token
     * @param sesionId
     */
    public boolean eliminarInscripcion(String usuario, CompradorService.AuthToken token, Long sesionId, List<Subasta> subastasDeSesion) throws ConexionRestException, ConexionMqttException {
        // Mirror of inscricionSesion: on success the inscription flag goes to false and each
        // listed auction is unsubscribed from its topic.
        String jsonResultado = this.compradorRestService.eliminarInscripcion(usuario, token.getToken(), sesionId);
        ResultadoJson resultadoJson = new Gson().fromJson(jsonResultado, ResultadoJson.class);
        if (resultadoJson.getCodigo().equals(0L)) {
            //actualizar pool sesiones
            MQTTSesionPool.obtener(String.valueOf(sesionId)).getInscripciones().put(sesionId, false);
            for (Subasta subasta: subastasDeSesion) {
                // Threads are looked up by auction id and are only unsubscribed, not removed from
                // MQTTSubastaPool; auctions without a pooled thread are skipped.
                SubastaThread subastaThread = MQTTSubastaPool.obtener(subasta.getId());
                if (subastaThread!=null) subastaThread.getClienteMqtt().desuscribeTema(String.valueOf(subasta.getId()));
            }
            return true;
        }
        else {
            // Code -10 returns false after reporting; any other non-zero code throws
            // ConexionRestException.
            if (resultadoJson.getCodigo().equals(-10L)) {
                ClienteAndroid.onSesionCaducada();
                return false;
            }
            else {
                throw new ConexionRestException();
            }
        }
    }

    /**
     * Metodo para obtener una puja previa
     *
     * @param usuario
     * @param token
     * @param turnoSubastaId
     */
    public PujaPrevia verPujaPrevia(String usuario, AuthToken token, Long turnoSubastaId) throws ConexionRestException {
        // Returns the buyer's prior bid for one turn, or a placeholder with price -1 when the
        // server sends none.
        String jsonResultado = this.compradorRestService.verPujaPrevia(usuario, token.getToken(), turnoSubastaId);
        PujasPreviasJson pujasPreviasJson = new Gson().fromJson(jsonResultado, PujasPreviasJson.class);
        if (pujasPreviasJson.getCodigo().equals(0L)) {
            // A missing list and an empty list are treated alike; no placeholder id or other field
            // is set, only the price.
            if(pujasPreviasJson.getPujasPrevias()==null || pujasPreviasJson.getPujasPrevias().size()<=0){
                PujaPrevia pujaPrevia = new PujaPrevia();
                // Precio -1 indica que no hay puja previa
                pujaPrevia.setPrecio(-1L);
                return pujaPrevia;
            }
            // When several prior bids come back, only the first one is returned.
            return pujasPreviasJson.getPujasPrevias().get(0);
        }
        else {
            if (pujasPreviasJson.getCodigo().equals(-10L)) {
                ClienteAndroid.onSesionCaducada();
                return null;
            }
            else {
                throw new ConexionRestException();
            }
        }
    }

    /**
     * Metodo para añadir una puja previa
     *
     * @param usuario
     * @param token
     * @param turnoSubastaId
     */
    public PujaPrevia anhadirPujaPrevia(String usuario, AuthToken token, Long turnoSubastaId, PujaPrevia pujaPrevia) throws ConexionRestException, IllegalStateException {
        // On code 0 the caller's own PujaPrevia object is returned, not one rebuilt from the
        // response.
        String jsonResultado = this.compradorRestService.anhadirPujaPrevia(usuario, token.getToken(), turnoSubastaId, pujaPrevia,false);
        PujaPreviaGanadoraJson pujaPreviaGanadoraJson = new Gson().fromJson(jsonResultado, PujaPreviaGanadoraJson.class);
        if (pujaPreviaGanadoraJson.getCodigo().equals(0L)) return pujaPrevia;
        else if (pujaPreviaGanadoraJson.getCodigo().equals(-10L)) {
            ClienteAndroid.onSesionCaducada();
            return null;}
        else if (pujaPreviaGanadoraJson.getCodigo().equals(-2L))
            return pujaPreviaGanadoraJson.getPujaPrevia();
        else if (pujaPreviaGanadoraJson.getCodigo().equals(-3L))
            throw new IllegalStateException(pujaPreviaGanadoraJson.getCodigo().toString());
        throw new ConexionRestException();
    }

    /**
     * Metodo para eliminar una puja previa
     *
     * @param usuario
     * @param token
     * @param turnoSubastaId
     */
    public boolean eliminarPujaPrevia(String usuario, AuthToken token, Long turnoSubastaId, Long pujaPreviaId) throws ConexionRestException, CompradorServiceException, IllegalStateException {
        // Code map: 0 true, -10 false after reporting, -1 CompradorServiceException with the
        // server description, -2 IllegalStateException with message "-2", anything else
        // ConexionRestException.
        String jsonResultado = this.compradorRestService.eliminarPujaPrevia(usuario, token.getToken(), turnoSubastaId, pujaPreviaId);
        ResultadoJson resultadoJson = new Gson().fromJson(jsonResultado, ResultadoJson.class);
        if (resultadoJson.getCodigo().equals(0L)) return true;
        else if (resultadoJson.getCodigo().equals(-10L)) {
            ClienteAndroid.onSesionCaducada();
            return false;
        }
        else if (resultadoJson.getCodigo().equals(-1L))
            throw new CompradorServiceException(resultadoJson.getDescripcion());
        else if (resultadoJson.getCodigo().equals(-2L))
            throw new IllegalStateException(resultadoJson.getCodigo().toString());
        throw new ConexionRestException();
    }

    /**
     * Metodo para ver el historico de subastas
     *
     * @param consultaHistorico
     */
    public Historico verHistoricoSubastas(ConsultaHistorico consultaHistorico) throws ConexionRestException {
        // The whole Historico object is returned on success, including its codigo field; -10 gives
        // null.
        String jsonResultado = this.compradorRestService.verHistoricoSubastas(consultaHistorico);
        Historico historico = new Gson().fromJson(jsonResultado, Historico.class);
        if (historico.getCodigo().equals(0L)) return historico;
        else if (historico.getCodigo().equals(-10L)) {
            ClienteAndroid.onSesionCaducada();
            return null;
        }
        throw new ConexionRestException();
    }

    /**
     * Metodo para ver el detalle de un turno
     *
     * @param usuario
     * @param token
     * @param turnoSubastaId
     */
    public TurnoSubasta detallesTurno(String usuario, AuthToken token, Long turnoSubastaId, Long idLonja) throws ConexionRestException {
        // Besides the turn, a successful response may carry a client list that replaces the one
        // held by ClienteAndroid.
        String jsonResultado = this.compradorRestService.detallesTurno(usuario, token.getToken(), turnoSubastaId, idLonja);
        TurnoSubastaJson turnoSubastaJson = new Gson().fromJson(jsonResultado, TurnoSubastaJson.class);
        //actualizar pool clientes
        if (turnoSubastaJson.getCodigo().equals(0L)) {
            // An empty client list leaves the clients already stored in ClienteAndroid untouched.
            if(turnoSubastaJson.getClientes().size()>0) ClienteAndroid.setClientes(turnoSubastaJson.getClientes());
            return turnoSubastaJson.getTurnoSubasta();
        }
        else if (turnoSubastaJson.getCodigo().equals(-10L)) {
            ClienteAndroid.onSesionCaducada();
            return null;
        }
        else {
            throw new ConexionRestException();
        }
    }

    /**
     * Metodo para obtener las otras pujas previas de un turno
     *
     * @param usuario
     * @param turnoSubastaId
     */
    public List<OtraPujaPreviaJson> otrasPujasPrevias(String usuario, AuthToken token, Long turnoSubastaId) throws ConexionRestException, SesionCaducadaException {
        // Unlike the other methods, code -10 is not passed to ClienteAndroid.onSesionCaducada();
        // it is thrown as SesionCaducadaException for the caller to handle.
        String jsonResultado = this.compradorRestService.pujasPrevias(usuario, token.getToken(), turnoSubastaId);
        OtrasPujasPreviasJson otrasPujasPreviasJson = new Gson().fromJson(jsonResultado, OtrasPujasPreviasJson.class);
        if (otrasPujasPreviasJson.getCodigo().equals(0L)) return otrasPujasPreviasJson.getPujas();
        else if (otrasPujasPreviasJson.getCodigo().equals(-10L)) {
            throw new SesionCaducadaException();
        }
        else {
            throw new ConexionRestException();
        }
    }


    /**
     * Metodo para notificar al servidor las preferencias del usuario (idioma y preferencia de uso de beacon)
     *
     * @param usuario
     * @param token
     * @param idioma
     * @param usoBeacon
     */
    public boolean preferencias(String usuario, CompradorService.AuthToken token, String idioma, Boolean usoBeacon) throws ConexionRestException {
        // Sends language and beacon preference; returns true on 0, false after reporting on -10,
        // and throws ConexionRestException for any other code.
        String jsonResultado = this.compradorRestService.preferencias(usuario, token.getToken(), idioma, usoBeacon);
        ResultadoJson resultadoJson = new Gson().fromJson(jsonResultado, ResultadoJson.class);
        if (resultadoJson.getCodigo().equals(0L)) return true;
        else if (resultadoJson.getCodigo().equals(-10L)) {
            ClienteAndroid.onSesionCaducada();
            return false;
        }
        throw new ConexionRestException();
    }

    /**
     * Holds the authentication token string that the token-based methods pass to the REST helper
     * through getToken().
     */
    public static class AuthToken {
        private String token;

        public AuthToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
