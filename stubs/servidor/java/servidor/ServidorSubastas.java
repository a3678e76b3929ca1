// Sustituto del servidor de subastas para pruebas y arranque local: REST bajo /pub-subastas en 127.0.0.1 y el subastador MQTT, con los datos de stubs/servidor/datos.json.
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Arranca una vez por JVM (arrancar()). Cada respuesta sale de los datos y del estado que dejaron
 * las peticiones anteriores; los métodos públicos son los controles de las pruebas.
 */
public class ServidorSubastas {

    private static final String RUTA_DATOS = "stubs/servidor/datos.json";
    private static final String CONTEXTO = "/pub-subastas";
    private static final String SERVICIOS = "/servicioweb/comprador/";
    private static ServidorSubastas servidor;

    private final Datos datos = new Datos(RUTA_DATOS);
    private final HttpServer http;
    private final Subastador subastador;
    private volatile boolean respondiendo = true;

    public static synchronized ServidorSubastas arrancar() {
        if (servidor == null) {
            try {
                servidor = new ServidorSubastas();
            } catch (Exception e) {
                throw new IllegalStateException("No arranca el servidor de subastas", e);
            }
        }
        return servidor;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(arrancar().getUrlBase());
        Thread.currentThread().join();
    }

    private ServidorSubastas() throws Exception {
        datos.cargar();
        subastador = new Subastador(datos);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(CONTEXTO, this::atender);
        http.setExecutor(Executors.newCachedThreadPool(tarea -> {
            Thread hilo = new Thread(tarea, "servidor-subastas-http");
            hilo.setDaemon(true);
            return hilo;
        }));
        http.start();
    }

    public String getUrlBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXTO;
    }

    public Subastador getSubastador() {
        return subastador;
    }

    /** Vuelve a leer datos.json y olvida todo el estado (tokens, inscripciones, previas, pujas, relojes, /apps). */
    public void reiniciar() throws IOException {
        synchronized (datos) {
            subastador.pararRelojes();
            datos.cargar();
        }
        respondiendo = true;
    }

    /** Versiones que da /apps (la app instalada es la 11800). */
    public void setVersiones(int androidVersionMinima, int androidVersionActual) {
        synchronized (datos) {
            datos.apps.addProperty("androidVersionMinima", androidVersionMinima);
            datos.apps.addProperty("androidVersionActual", androidVersionActual);
        }
    }

    public void setNuevoPackageName(String androidNuevoPackageName) {
        synchronized (datos) {
            datos.apps.addProperty("androidNuevoPackageName", androidNuevoPackageName);
        }
    }

    public void setUrlPasarela(String urlPasarela) {
        synchronized (datos) {
            datos.apps.addProperty("urlPasarela", urlPasarela);
        }
    }

    /** Con false, toda petición REST (también el ping) recibe un 503 sin cuerpo. */
    public void setRespondiendo(boolean respondiendo) {
        this.respondiendo = respondiendo;
    }

    /** Da otra entidad a un cliente de un usuario; con una que no tiene lotes, el cliente no es dueño de ninguno. */
    public void setEntidadCliente(long idUsuario, long idCliente, long entidadId) {
        synchronized (datos) {
            for (JsonElement cliente : datos.usuarios.get(idUsuario).getAsJsonArray("clientes")) {
                if (cliente.getAsJsonObject().get("id").getAsLong() == idCliente) {
                    cliente.getAsJsonObject().addProperty("entidadId", entidadId);
                }
            }
        }
    }

    /** Olvida los tokens emitidos: la siguiente petición de cada sesión recibe codigo -10. */
    public void olvidarTokens() {
        synchronized (datos) {
            datos.tokens.clear();
        }
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath().substring(CONTEXTO.length());
        int estado = 200;
        String cuerpo;
        if (!respondiendo) {
            estado = 503;
            cuerpo = "";
        } else if (ruta.isEmpty() || ruta.equals("/")) {
            cuerpo = "OK";
        } else if (ruta.startsWith(SERVICIOS)) {
            Map<String, String> parametros = parametros(intercambio.getRequestURI().getRawQuery());
            synchronized (datos) {
                try {
                    cuerpo = responder(ruta.substring(SERVICIOS.length()), parametros).toString();
                } catch (RuntimeException e) {
                    cuerpo = resultado(-1, "Petición incorrecta: " + e).toString();
                }
            }
        } else {
            estado = 404;
            cuerpo = "";
        }
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(estado, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }

    private static Map<String, String> parametros(String consulta) {
        Map<String, String> parametros = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                int igual = par.indexOf('=');
                String valor = igual < 0 ? "" : par.substring(igual + 1);
                try {
                    valor = URLDecoder.decode(valor, "UTF-8");
                } catch (Exception e) {
                    // Volley manda la consulta sin codificar: se queda como llega
                }
                parametros.put(igual < 0 ? par : par.substring(0, igual), valor);
            }
        }
        return parametros;
    }

    private static JsonObject resultado(long codigo, String descripcion) {
        JsonObject json = new JsonObject();
        json.addProperty("codigo", codigo);
        json.addProperty("descripcion", descripcion);
        return json;
    }

    private static Long numero(Map<String, String> parametros, String nombre) {
        String valor = parametros.get(nombre);
        return valor == null || valor.isEmpty() || valor.equals("null") ? null : Long.valueOf(valor);
    }

    private JsonObject responder(String servicio, Map<String, String> p) {
        if (servicio.equals("apps")) {
            JsonObject json = datos.apps.deepCopy();
            json.addProperty("codigo", 0);
            json.addProperty("id", 1);
            return json;
        }
        if (servicio.equals("autenticacion")) {
            return autenticar(p.get("usuario"), p.get("contrasena"));
        }
        JsonObject usuario = datos.usuarioDeToken(p.get("usuario"), p.get("contrasena"));
        if (usuario == null) {
            return resultado(-10, "Sesión caducada");
        }
        long idUsuario = Datos.id(usuario);
        JsonObject json = resultado(0, "");
        switch (servicio) {
            case "lonjas":
                json.add("lonjasCasasSubastas", lista(datos.lonjas.values()));
                return json;
            case "edificios":
                json.add("edificios", datos.edificios.deepCopy());
                return json;
            case "subastas":
                return subastas(p, idUsuario);
            case "subastassesion":
            case "infosubastas": {
                JsonArray subastas = new JsonArray();
                Long idSesion = numero(p, "idSesion");
                for (JsonObject subasta : datos.subastas.values()) {
                    boolean incluida = servicio.equals("infosubastas") ? datos.inscrito(idUsuario, datos.idSesion(subasta))
                            : idSesion != null && idSesion == datos.idSesion(subasta);
                    if (incluida) {
                        subastas.add(datos.subastaJson(subasta, idUsuario));
                    }
                }
                json.add("subastas", subastas);
                return json;
            }
            case "subasta": {
                JsonObject subasta = datos.subastas.get(numero(p, "subastaId"));
                if (subasta == null) {
                    return resultado(-1, "La subasta no existe");
                }
                json.add("turnosSubasta", datos.subastaJson(subasta, idUsuario).get("turnosSubasta"));
                return json;
            }
            case "turno": {
                JsonObject turno = datos.turnos.get(numero(p, "turnoSubastaId"));
                if (turno == null) {
                    return resultado(-1, "El turno no existe");
                }
                Long idLonja = numero(p, "idLonja");
                JsonArray clientes = new JsonArray();
                for (JsonElement cliente : usuario.getAsJsonArray("clientes")) {
                    if (idLonja == null || idLonja == cliente.getAsJsonObject().get("lonjaId").getAsLong()) {
                        clientes.add(cliente.deepCopy());
                    }
                }
                json.add("turnoSubasta", datos.turnoJson(turno, idUsuario));
                json.add("clientes", clientes);
                return json;
            }
            case "inscricionsubastas":
            case "eliminarinscripcion": {
                Long idSesion = numero(p, "sesionId");
                if (idSesion == null || !datos.sesiones.containsKey(idSesion)) {
                    return resultado(-1, "La sesión no existe");
                }
                if (servicio.equals("eliminarinscripcion")) {
                    datos.inscripciones.get(idUsuario).remove(idSesion);
                    return json;
                }
                datos.inscripciones.get(idUsuario).add(idSesion);
                JsonArray subastas = new JsonArray();
                for (JsonObject subasta : datos.subastas.values()) {
                    if (datos.idSesion(subasta) == idSesion) {
                        subastas.add(Datos.id(subasta));
                    }
                }
                json.addProperty("idSesion", idSesion);
                json.add("subastas", subastas);
                return json;
            }
            case "pujaprevia":
            case "pujasprevias": {
                long idTurno = numero(p, "turnoSubastaId");
                JsonArray previas = new JsonArray();
                for (JsonObject previa : datos.pujasPrevias) {
                    boolean propia = previa.get("usuarioId").getAsLong() == idUsuario;
                    if (previa.get("turno").getAsLong() == idTurno && propia == servicio.equals("pujaprevia")) {
                        previas.add(datos.previaJson(previa));
                    }
                }
                json.add("pujasPrevias", previas);
                return json;
            }
            case "anadirpujaprevia":
                return anadirPujaPrevia(p, usuario);
            case "eliminarpujaprevia": {
                Long idPrevia = numero(p, "pujaPreviaId");
                JsonObject previa = datos.previaDe(idUsuario, numero(p, "turnoSubastaId"));
                if (previa == null || idPrevia == null || Datos.id(previa) != idPrevia) {
                    return resultado(-1, "La puja previa no existe");
                }
                if (datos.turnos.get(previa.get("turno").getAsLong()).get("estado").getAsInt() != 0) {
                    return resultado(-2, "El turno ya ha empezado");
                }
                datos.pujasPrevias.remove(previa);
                return json;
            }
            case "historicosubastas":
                return historico(p, idUsuario);
            case "preferencias": {
                String idioma = p.get("idioma");
                if (!"es".equals(idioma) && !"gl".equals(idioma)) {
                    return resultado(-1, "Idioma desconocido");
                }
                usuario.addProperty("idioma", idioma);
                return json;
            }
            case "compras":
                return Servicios.compras(datos, p, usuario);
            case "cotizaciones":
                return Servicios.cotizaciones(datos, p);
            case "ventas":
                return Servicios.ventas(datos, p);
            default:
                return resultado(-1, "Servicio desconocido: " + servicio);
        }
    }

    private static JsonArray lista(Iterable<JsonObject> objetos) {
        JsonArray lista = new JsonArray();
        for (JsonObject objeto : objetos) {
            lista.add(objeto.deepCopy());
        }
        return lista;
    }

    private JsonObject autenticar(String nombre, String contrasena) {
        JsonObject usuario = nombre == null ? null : datos.usuarioPorNombre(nombre);
        if (usuario == null || !Datos.texto(usuario, "contrasena").equals(contrasena)) {
            return resultado(-3, "Usuario o contraseña incorrectos");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        datos.tokens.put(token, Datos.id(usuario));
        JsonObject json = resultado(Datos.id(usuario), "");
        json.addProperty("token", token);
        json.add("idioma", usuario.get("idioma"));
        json.add("ibeaconActivado", usuario.get("ibeaconActivado"));
        json.add("clientes", usuario.getAsJsonArray("clientes").deepCopy());
        if (usuario.has("edificioPresencial")) {
            json.add("edificioPresencial", datos.edificio(Datos.texto(usuario, "edificioPresencial")).deepCopy());
        }
        JsonArray casas = new JsonArray();
        for (JsonElement idLonja : usuario.getAsJsonArray("casasSubastas")) {
            casas.add(datos.lonjas.get(idLonja.getAsLong()).deepCopy());
        }
        json.add("casasSubastas", casas);
        JsonObject configuracion = datos.configuracion.deepCopy();
        configuracion.addProperty("mqttHostRemoto", "127.0.0.1");
        configuracion.addProperty("mqttPortRemoto", subastador.getPuertoRemoto());
        configuracion.addProperty("mqttSslRemoto", false);
        configuracion.addProperty("mqttHostLocal", "127.0.0.1");
        configuracion.addProperty("mqttPortLocal", subastador.getPuertoLocal());
        configuracion.addProperty("mqttSslLocal", false);
        json.add("configuracion", configuracion);
        return json;
    }

    private JsonObject subastas(Map<String, String> p, long idUsuario) {
        Long subastaId = numero(p, "subastaId");
        Long lonjaId = numero(p, "lonjaId");
        String edificio = p.get("codigoEdificio");
        String uid = p.get("uidIbeacon");
        JsonArray subastas = new JsonArray();
        Set<Long> idSesiones = new HashSet<>();
        for (JsonObject subasta : datos.subastas.values()) {
            long idLonja = subasta.get("lonjaId").getAsLong();
            if ((subastaId != null && subastaId != Datos.id(subasta))
                    || ("true".equals(p.get("inscritas")) && !datos.inscrito(idUsuario, datos.idSesion(subasta)))
                    || (lonjaId != null && lonjaId != idLonja)
                    || (edificio != null && !edificio.equals("-1") && !edificio.equals(Datos.texto(subasta, "codigoEdificio")))
                    || (uid != null && !tieneBeacon(datos.lonjas.get(idLonja), uid))
                    || !algunTurno(subasta, "especie", p.get("especie"))
                    || !algunTurno(subasta, "arteCaptura", p.get("arteCaptura"))) {
                continue;
            }
            subastas.add(datos.subastaJson(subasta, idUsuario));
            idSesiones.add(datos.idSesion(subasta));
        }
        JsonArray sesiones = new JsonArray();
        for (JsonObject sesion : datos.sesiones.values()) {
            if (idSesiones.contains(Datos.id(sesion))) {
                sesiones.add(datos.sesionJson(sesion, idUsuario));
            }
        }
        JsonObject json = resultado(0, "");
        json.add("subastas", subastas);
        json.add("sesiones", sesiones);
        return json;
    }

    /** El uid que manda la app es el UUID del iBeacon seguido de "-" y su major y minor. */
    private static boolean tieneBeacon(JsonObject lonja, String uid) {
        for (JsonElement uuid : lonja.getAsJsonArray("uidIbeacon")) {
            if (uid.toUpperCase().startsWith(uuid.getAsString().toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    private static boolean algunTurno(JsonObject subasta, String clave, String buscado) {
        if (buscado == null || buscado.trim().isEmpty()) {
            return true;
        }
        for (JsonElement turno : subasta.getAsJsonArray("turnosSubasta")) {
            if (Datos.texto(turno.getAsJsonObject(), clave).toLowerCase().contains(buscado.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private JsonObject anadirPujaPrevia(Map<String, String> p, JsonObject usuario) {
        JsonObject turno = datos.turnos.get(numero(p, "turnoSubastaId"));
        Long precio = numero(p, "precio");
        if (turno == null || precio == null || precio <= 0 || turno.get("estado").getAsInt() != 0) {
            return resultado(-3, "No se puede guardar la puja previa");
        }
        JsonObject previa = datos.previaDe(Datos.id(usuario), Datos.id(turno));
        if (previa == null) {
            previa = new JsonObject();
            previa.addProperty("id", datos.siguienteId++);
            previa.addProperty("turno", Datos.id(turno));
            previa.addProperty("usuarioId", Datos.id(usuario));
            previa.add("usuario", usuario.get("usuario"));
            datos.pujasPrevias.add(previa);
        }
        previa.addProperty("precio", precio);
        previa.addProperty("cantidad", numero(p, "cantidad"));
        previa.addProperty("cantidadMinima", numero(p, "cantidadMinima"));
        JsonObject json = resultado(0, "");
        json.add("pujaPrevia", datos.previaJson(previa));
        return json;
    }

    /** estado: 0 confirmada, 1 no confirmada, 2 previa ganada, 3 previa no ganada; fechas d/M/yyyy. */
    private JsonObject historico(Map<String, String> p, long idUsuario) {
        DateTimeFormatter formato = DateTimeFormatter.ofPattern("d/M/yyyy");
        String inicio = vacio(p.get("fechaInicio")) ? null : LocalDate.parse(p.get("fechaInicio"), formato).toString();
        String fin = vacio(p.get("fechaFin")) ? null : LocalDate.parse(p.get("fechaFin"), formato).toString();
        Long estado = numero(p, "estado");
        String especie = vacio(p.get("especie")) ? null : p.get("especie").trim().toLowerCase();
        List<JsonObject> pujas = new ArrayList<>();
        for (JsonObject puja : datos.pujas) {
            String dia = Datos.texto(puja, "dia");
            boolean confirmada = puja.get("confirmada").getAsBoolean();
            boolean ganada = confirmada || puja.get("retirada").getAsBoolean();
            boolean previa = puja.get("previa").getAsBoolean();
            if (puja.get("usuario").getAsLong() == idUsuario
                    && (inicio == null || dia.compareTo(inicio) >= 0) && (fin == null || dia.compareTo(fin) <= 0)
                    && (especie == null || Datos.texto(datos.turnos.get(puja.get("turno").getAsLong()), "especie").toLowerCase().contains(especie))
                    && (estado == null || (estado == 0 && confirmada) || (estado == 1 && !confirmada)
                        || (estado == 2 && previa && ganada) || (estado == 3 && previa && !ganada))) {
                pujas.add(puja);
            }
        }
        pujas.sort(Comparator.comparing((JsonObject puja) -> Datos.texto(puja, "dia") + Datos.texto(puja, "hora")).reversed());
        long confirmadas = 0, retiradas = 0, lotes = 0, peso = 0, pujado = 0;
        Set<String> especies = new HashSet<>();
        for (JsonObject puja : pujas) {
            confirmadas += puja.get("confirmada").getAsBoolean() ? 1 : 0;
            retiradas += puja.get("retirada").getAsBoolean() ? 1 : 0;
            lotes += puja.get("lotes").getAsLong();
            peso += puja.get("peso").getAsLong();
            pujado += puja.get("puja").getAsLong();
            especies.add(Datos.texto(datos.turnos.get(puja.get("turno").getAsLong()), "especie"));
        }
        JsonObject resumen = new JsonObject();
        resumen.addProperty("pujas", pujas.size());
        resumen.addProperty("pujasGanadasConfirmadas", confirmadas);
        resumen.addProperty("pujasGanadasRetiradas", retiradas);
        resumen.addProperty("especiesDiferentes", especies.size());
        resumen.addProperty("lotesAsignados", lotes);
        resumen.addProperty("pesoAsignado", peso);
        resumen.addProperty("totalCantidadPujada", pujado);
        Long pagina = numero(p, "pagina");
        Long contador = numero(p, "contador");
        int desde = pagina == null || contador == null ? 0 : (int) Math.min(pujas.size(), (pagina - 1) * contador);
        int hasta = pagina == null || contador == null ? pujas.size() : (int) Math.min(pujas.size(), desde + contador);
        JsonArray historico = new JsonArray();
        for (JsonObject puja : pujas.subList(desde, hasta)) {
            historico.add(datos.pujaJson(puja));
        }
        JsonObject json = resultado(0, "");
        json.add("resumenHistorico", resumen);
        json.add("historico", historico);
        return json;
    }

    private static boolean vacio(String valor) {
        return valor == null || valor.trim().isEmpty();
    }
}
