// Subastador sustituto del servidor de subastas: brokers MQTT embebidos (ActiveMQ) y un cliente paho que responde en los temas de las subastas como los lee OperacionTurno.
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Dos brokers, el central (remoto) y el de la pasarela (local), porque la app conecta a los dos con
 * el mismo id de cliente. El subastador publica cada mensaje en ambos, campos separados por "_",
 * codificado como URL y con los importes en centésimas. Los mensajes salen en orden por un único hilo.
 */
public class Subastador implements MqttCallback {

    private final Datos datos;
    private final int[] puertos = new int[2];
    private final MqttClient[] clientes = new MqttClient[2];
    private final ScheduledExecutorService hilo = Executors.newSingleThreadScheduledExecutor(tarea -> {
        Thread hilo = new Thread(tarea, "subastador");
        hilo.setDaemon(true);
        return hilo;
    });
    /** Fin programado del reloj de cada turno en marcha: la previa más alta o el precio de retirada. */
    private final Map<Long, ScheduledFuture<?>> fines = new HashMap<>();

    Subastador(Datos datos) throws Exception {
        this.datos = datos;
        for (int i = 0; i < 2; i++) {
            BrokerService broker = new BrokerService();
            broker.setBrokerName("broker" + i);
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.setAdvisorySupport(false);
            TransportConnector conector = broker.addConnector("mqtt://127.0.0.1:0");
            broker.start();
            broker.waitUntilStarted();
            puertos[i] = conector.getConnectUri().getPort();
            clientes[i] = new MqttClient("tcp://127.0.0.1:" + puertos[i], "subastador_" + i, new MemoryPersistence());
            clientes[i].setCallback(this);
            MqttConnectOptions opciones = new MqttConnectOptions();
            opciones.setCleanSession(true);
            opciones.setAutomaticReconnect(true);
            clientes[i].connect(opciones);
            // "+" son los temas de un nivel: las subastas ("<idSubasta>") y las sesiones ("s<idSesion>")
            clientes[i].subscribe("+", 1);
        }
    }

    public int getPuertoRemoto() {
        return puertos[0];
    }

    public int getPuertoLocal() {
        return puertos[1];
    }

    /** PREPARAR y, 200 ms después, INICIAR con el precio de salida, el paso y la velocidad del turno. */
    public void iniciarTurno(long idTurno) throws InterruptedException {
        synchronized (datos) {
            JsonObject turno = datos.turnos.get(idTurno);
            if (turno == null || Datos.numeroLotes(turno) == 0) {
                return;
            }
            cancelarFin(idTurno);
            datos.pujaPendiente.remove(idTurno);
            turno.addProperty("estado", 0);
            publicar(turno, "PREPARAR", idTurno, secuencia(turno, 1), detalle(turno), turno.get("precioInicial"),
                    turno.get("pasoInicial"), turno.get("velocidadInicial"), Datos.ejemplares(turno));
        }
        Thread.sleep(200);
        synchronized (datos) {
            JsonObject turno = datos.turnos.get(idTurno);
            JsonObject subasta = datos.subastaDeTurno.get(idTurno);
            turno.addProperty("estado", 1);
            for (String clave : new String[] {"usuarioIdGanador", "usuarioNombreGanador", "clienteNombreGanador"}) {
                turno.remove(clave);
            }
            if (subasta.get("estado").getAsInt() == 0) {
                subasta.addProperty("estado", 1);
            }
            datos.inicioReloj.put(idTurno, System.currentTimeMillis());
            JsonObject previa = datos.mejorPrevia(idTurno);
            publicar(turno, "INICIAR", idTurno, secuencia(turno, 1), detalle(turno), idTurno, asignacionDirecta(turno),
                    turno.get("precioInicial"), turno.get("pasoInicial"), turno.get("velocidadInicial"),
                    previa == null ? 0 : previa.get("usuarioId"), previa == null ? 0 : previa.get("cantidad"),
                    previa == null ? 0 : previa.get("precio"), Datos.ejemplares(turno));
            programarFin(turno, previa);
        }
    }

    /** PARAR del subastador (motivo 0) al precio al que va el reloj. */
    public void pararTurno(long idTurno) {
        synchronized (datos) {
            JsonObject turno = datos.turnos.get(idTurno);
            if (turno != null && turno.get("estado").getAsInt() == 1) {
                long precio = getPrecioActual(idTurno);
                cancelarFin(idTurno);
                turno.addProperty("estado", 3);
                publicar(turno, "PARAR", idTurno, secuencia(turno, 0), precio, 0);
            }
        }
    }

    /** Otro comprador puja (PUJAR) y gana el turno (GANADOR) al precio dado, en centésimas. */
    public void pujarOtroComprador(long idTurno, long precio) {
        synchronized (datos) {
            JsonObject turno = datos.turnos.get(idTurno);
            if (turno != null && turno.get("estado").getAsInt() == 1) {
                long idOtro = Datos.id(datos.otroComprador);
                publicar(turno, "PUJAR", idTurno, secuencia(turno, 0), idOtro, precio, 0, -1, -1, -1, 1, 0);
                ganador(turno, idOtro, Datos.texto(datos.otroComprador, "nombre"), precio, false);
            }
        }
    }

    /** CERRAR: la subasta y sus turnos sin acabar quedan terminados (estado 2). */
    public void cerrarSubasta(long idSubasta) {
        synchronized (datos) {
            JsonObject subasta = datos.subastas.get(idSubasta);
            subasta.addProperty("estado", 2);
            for (JsonElement elemento : subasta.getAsJsonArray("turnosSubasta")) {
                JsonObject turno = elemento.getAsJsonObject();
                cancelarFin(Datos.id(turno));
                datos.pujaPendiente.remove(Datos.id(turno));
                turno.addProperty("estado", 2);
            }
            boolean abierta = false;
            for (JsonObject otra : datos.subastas.values()) {
                abierta |= datos.idSesion(otra) == datos.idSesion(subasta) && otra.get("estado").getAsInt() != 2;
            }
            if (!abierta) {
                datos.sesiones.get(datos.idSesion(subasta)).addProperty("estado", 2);
            }
            publicarTema(String.valueOf(idSubasta), "CERRAR", idSubasta, 0);
        }
    }

    /** EXPULSAR: el usuario deja de ser admitido en los turnos de esa subasta. */
    public void expulsar(long idSubasta, long idUsuario) {
        synchronized (datos) {
            datos.expulsados.add(idSubasta + "_" + idUsuario);
            publicarTema(String.valueOf(idSubasta), "EXPULSAR", idUsuario, 0);
        }
    }

    /** Aviso en el tema "s<idSesion>"; con idNuevaSesion distinto de 0 la subasta pasa a esa sesión. */
    public void cambiarSesion(long idSesion, long idSubasta, boolean presencial, long idNuevaSesion) {
        synchronized (datos) {
            if (idNuevaSesion != 0) {
                datos.subastas.get(idSubasta).addProperty("idSesion", String.valueOf(idNuevaSesion));
            }
            publicarTema("s" + idSesion, idSubasta, presencial ? 1 : 0, idNuevaSesion);
        }
    }

    /** Precio, en centésimas, al que va el reloj del turno (el de salida si no está en marcha). */
    public long getPrecioActual(long idTurno) {
        synchronized (datos) {
            JsonObject turno = datos.turnos.get(idTurno);
            long precio = turno.get("precioInicial").getAsLong();
            Long inicio = datos.inicioReloj.get(idTurno);
            if (turno.get("estado").getAsInt() != 1 || inicio == null) {
                return precio;
            }
            long pasos = (System.currentTimeMillis() - inicio) / turno.get("velocidadInicial").getAsLong();
            return Math.max(0, precio - pasos * turno.get("pasoInicial").getAsLong());
        }
    }

    void pararRelojes() {
        for (ScheduledFuture<?> fin : fines.values()) {
            fin.cancel(false);
        }
        fines.clear();
    }

    @Override
    public void messageArrived(String tema, MqttMessage mensaje) {
        if (tema.startsWith("s")) {
            return;
        }
        try {
            String[] v = URLDecoder.decode(new String(mensaje.getPayload(), StandardCharsets.UTF_8), "UTF-8").split("_");
            synchronized (datos) {
                JsonObject turno = v.length > 1 ? datos.turnos.get(Long.valueOf(v[1])) : null;
                if (turno == null) {
                    return;
                }
                long idTurno = Datos.id(turno);
                switch (v[0]) {
                    case "INCORPORACION":
                        admitir(turno, Long.parseLong(v[2]));
                        break;
                    case "PUJAR":
                        JsonObject usuario = datos.usuarios.get(Long.valueOf(v[3]));
                        if (usuario != null && turno.get("estado").getAsInt() == 1) {
                            cancelarFin(idTurno);
                            ganador(turno, Datos.id(usuario), Datos.texto(usuario, "nombre"), Long.parseLong(v[4]), false);
                        }
                        break;
                    case "CONFIRMAR":
                    case "CANCELAR":
                        // El subastador resuelve un momento después, cuando la app ya tiene el eco
                        // de su confirmación o retirada (cada mensaje le llega en su propio hilo).
                        hilo.schedule(() -> resolver(turno, v), 300, TimeUnit.MILLISECONDS);
                        break;
                    default:
                        // PING, los ecos de lo que publica el subastador y lo que no es del servidor
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable causa) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /** CONFIRMAR de la puja pendiente: ASIGNAR; CANCELAR de quien la ganó: DESCARTE de los lotes. */
    private void resolver(JsonObject turno, String[] v) {
        synchronized (datos) {
            long idTurno = Datos.id(turno);
            JsonObject puja = datos.pujaPendiente.get(idTurno);
            if (puja != null && v[0].equals("CONFIRMAR")) {
                confirmar(turno, v);
            } else if (puja != null && puja.get("usuario").getAsString().equals(v[3])) {
                datos.pujaPendiente.remove(idTurno);
                puja.addProperty("retirada", true);
                turno.add("lotesTurno", new JsonArray());
                turno.addProperty("estado", 2);
                publicar(turno, "DESCARTE", idTurno, secuencia(turno, 0), 0);
            }
        }
    }

    /** ADMITIR con el estado del turno: en marcha (0) con el precio del reloj, o parado (1). */
    private void admitir(JsonObject turno, long idUsuario) {
        long idTurno = Datos.id(turno);
        if (datos.expulsados.contains(Datos.id(datos.subastaDeTurno.get(idTurno)) + "_" + idUsuario)) {
            return;
        }
        JsonObject previa = datos.mejorPrevia(idTurno);
        publicar(turno, "ADMITIR", idTurno, secuencia(turno, 0), idUsuario, detalle(turno), idTurno, asignacionDirecta(turno),
                turno.get("precioInicial"), getPrecioActual(idTurno), turno.get("pasoInicial"), turno.get("velocidadInicial"),
                turno.get("estado").getAsInt() == 1 ? 0 : 1, previa == null ? 0 : previa.get("usuarioId"),
                previa == null ? 0 : previa.get("precio"), 1, Datos.ejemplares(turno));
    }

    /** GANADOR: el turno espera la confirmación (o la retirada) de ese usuario; la puja va al histórico. */
    private void ganador(JsonObject turno, long idUsuario, String nombre, long precio, boolean previa) {
        long idTurno = Datos.id(turno);
        turno.addProperty("estado", 4);
        turno.addProperty("usuarioIdGanador", idUsuario);
        turno.addProperty("usuarioNombreGanador", nombre);
        turno.addProperty("ultimoPrecio", precio);
        JsonObject puja = new JsonObject();
        puja.addProperty("usuario", idUsuario);
        puja.addProperty("turno", idTurno);
        puja.addProperty("dia", LocalDate.now().toString());
        puja.addProperty("hora", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
        puja.addProperty("puja", precio);
        puja.addProperty("previa", previa);
        puja.addProperty("confirmada", false);
        puja.addProperty("retirada", false);
        puja.addProperty("lotes", 0);
        puja.addProperty("peso", 0);
        datos.pujas.add(puja);
        datos.pujaPendiente.put(idTurno, puja);
        publicar(turno, "GANADOR", idTurno, secuencia(turno, 0), idUsuario, 0, previa ? 1 : 0, nombre, precio, 0);
    }

    /**
     * CONFIRMAR_t_s_cliente_nombre_cantidad_0 (una cantidad: lotes x 100, o peso con asignación
     * directa) o CONFIRMAR_t_s_cliente_nombre{_idLote_cantidad}*_0; responde ASIGNAR con lo que
     * queda y lo asignado.
     */
    private void confirmar(JsonObject turno, String[] v) {
        long idTurno = Datos.id(turno);
        boolean directa = turno.get("asignacionDirecta").getAsBoolean();
        JsonArray lotes = turno.getAsJsonArray("lotesTurno");
        long[] asignado = new long[3];
        if (v.length == 7) {
            long cantidad = Long.parseLong(v[5]);
            for (JsonElement lote : new ArrayList<>(lotes.asList())) {
                long resto = directa ? cantidad - asignado[0] : cantidad / 100 - asignado[1];
                if (resto > 0) {
                    tomar(lotes, lote.getAsJsonObject(), directa ? resto : Long.MAX_VALUE, asignado);
                }
            }
        } else {
            for (int i = 5; i + 1 < v.length - 1; i += 2) {
                for (JsonElement lote : new ArrayList<>(lotes.asList())) {
                    if (Datos.id(lote.getAsJsonObject()) == Long.parseLong(v[i])) {
                        tomar(lotes, lote.getAsJsonObject(), directa ? Long.parseLong(v[i + 1]) : Long.MAX_VALUE, asignado);
                    }
                }
            }
        }
        JsonObject puja = datos.pujaPendiente.remove(idTurno);
        puja.addProperty("confirmada", true);
        puja.addProperty("lotes", asignado[1]);
        puja.addProperty("peso", asignado[0]);
        turno.addProperty("clienteNombreGanador", v[4]);
        turno.addProperty("estado", lotes.size() > 0 ? 0 : 2);
        publicar(turno, "ASIGNAR", idTurno, secuencia(turno, 0), puja.get("usuario"), Datos.peso(turno), lotes.size(),
                asignado[0], asignado[1], v[4], Datos.ejemplares(turno), asignado[2]);
    }

    /** Quita hasta "peso" centésimas de un lote (el lote entero si no cabe) y suma peso, lotes y ejemplares a asignado. */
    private static void tomar(JsonArray lotes, JsonObject lote, long peso, long[] asignado) {
        long cantidad = lote.get("cantidad").getAsLong();
        long ejemplares = lote.get("numEjemplares").getAsLong();
        long tomado = Math.min(peso, cantidad);
        long ejemplaresTomados = tomado == cantidad ? ejemplares : ejemplares * tomado / cantidad;
        asignado[0] += tomado;
        asignado[1]++;
        asignado[2] += ejemplaresTomados;
        if (tomado == cantidad) {
            lotes.remove(lote);
        } else {
            lote.addProperty("cantidad", String.valueOf(cantidad - tomado));
            lote.addProperty("numEjemplares", ejemplares - ejemplaresTomados);
        }
    }

    /**
     * Sin pujas, el reloj llega a la previa más alta (GANADOR de esa previa) o al precio de
     * retirada (PARAR por precio mínimo) al cabo de los pasos que le faltan.
     */
    private void programarFin(JsonObject turno, JsonObject previa) {
        long idTurno = Datos.id(turno);
        long retirada = turno.has("precioRetirada") ? turno.get("precioRetirada").getAsLong() : 0;
        boolean porPrevia = previa != null && previa.get("precio").getAsLong() >= retirada;
        long objetivo = porPrevia ? previa.get("precio").getAsLong() : retirada;
        long paso = turno.get("pasoInicial").getAsLong();
        long pasos = Math.max(0, (turno.get("precioInicial").getAsLong() - objetivo + paso - 1) / paso);
        long secuencia = turno.get("secuencia").getAsLong();
        fines.put(idTurno, hilo.schedule(() -> {
            synchronized (datos) {
                if (turno.get("estado").getAsInt() != 1 || turno.get("secuencia").getAsLong() != secuencia) {
                    return;
                }
                fines.remove(idTurno);
                if (porPrevia && datos.pujasPrevias.remove(previa)) {
                    JsonObject usuario = datos.usuarios.get(previa.get("usuarioId").getAsLong());
                    ganador(turno, Datos.id(usuario), Datos.texto(usuario, "nombre"), objetivo, true);
                } else {
                    turno.addProperty("estado", 3);
                    publicar(turno, "PARAR", idTurno, secuencia, retirada, 1);
                }
            }
        }, pasos * turno.get("velocidadInicial").getAsLong(), TimeUnit.MILLISECONDS));
    }

    private void cancelarFin(long idTurno) {
        ScheduledFuture<?> fin = fines.remove(idTurno);
        if (fin != null) {
            fin.cancel(false);
        }
    }

    /** Suma "incremento" a la secuencia del turno y la devuelve. */
    private static long secuencia(JsonObject turno, int incremento) {
        long secuencia = turno.get("secuencia").getAsLong() + incremento;
        turno.addProperty("secuencia", secuencia);
        return secuencia;
    }

    private static int asignacionDirecta(JsonObject turno) {
        return turno.get("asignacionDirecta").getAsBoolean() ? 1 : 0;
    }

    /** Campos comunes de PREPARAR, INICIAR y ADMITIR: lote, procedencia, arte, matrícula, código, peso, lotes, unidad, envase. */
    private static List<Object> detalle(JsonObject turno) {
        List<Object> campos = new ArrayList<>();
        for (String clave : new String[] {"especie", "procedencia", "arteCaptura", "matricula", "codigo"}) {
            campos.add(Datos.texto(turno, clave));
        }
        campos.add(Datos.peso(turno));
        campos.add(Datos.numeroLotes(turno));
        campos.add(Datos.texto(turno, "unidad"));
        campos.add(Datos.texto(turno, "envase"));
        return campos;
    }

    private void publicar(JsonObject turno, Object... campos) {
        publicarTema(String.valueOf(Datos.id(datos.subastaDeTurno.get(Datos.id(turno)))), campos);
    }

    /** Une los campos con "_" (una lista aporta los suyos; un nulo JSON va como 0) y publica en los dos brokers. */
    private void publicarTema(String tema, Object... campos) {
        List<String> valores = new ArrayList<>();
        for (Object campo : campos) {
            if (campo instanceof List) {
                ((List<?>) campo).forEach(valor -> valores.add(String.valueOf(valor)));
            } else if (campo instanceof JsonElement) {
                valores.add(((JsonElement) campo).isJsonNull() ? "0" : ((JsonElement) campo).getAsString());
            } else {
                valores.add(String.valueOf(campo));
            }
        }
        byte[] mensaje = URLEncoder.encode(String.join("_", valores), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        hilo.execute(() -> {
            for (MqttClient cliente : clientes) {
                try {
                    cliente.publish(tema, mensaje, 1, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
