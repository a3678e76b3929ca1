// Datos y estado en memoria del sustituto del servidor de subastas: lo que carga datos.json más lo que dejan las peticiones REST y MQTT.
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Todo acceso se sincroniza sobre la instancia. Los turnos guardan su estado en su propio objeto
 * (estado, secuencia, lotes que quedan, ganador), con las claves que la app lee.
 */
class Datos {

    static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final String ruta;

    JsonObject apps;
    JsonObject configuracion;
    JsonObject otroComprador;
    JsonArray edificios;
    JsonArray gruposBiologicos;
    final Map<Long, JsonObject> usuarios = new LinkedHashMap<>();
    final Map<Long, JsonObject> lonjas = new LinkedHashMap<>();
    final Map<Long, JsonObject> sesiones = new LinkedHashMap<>();
    final Map<Long, JsonObject> subastas = new LinkedHashMap<>();
    final Map<Long, JsonObject> turnos = new LinkedHashMap<>();
    final Map<Long, JsonObject> subastaDeTurno = new HashMap<>();
    final Map<Long, JsonObject> especies = new LinkedHashMap<>();
    final Map<Long, String> nombresClientes = new HashMap<>();
    final List<JsonObject> pujasPrevias = new ArrayList<>();
    final List<JsonObject> pujas = new ArrayList<>();
    final List<JsonObject> ventas = new ArrayList<>();

    /** token -> id de usuario; usuario -> sesiones inscritas. */
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Set<Long>> inscripciones = new HashMap<>();
    /** Reloj de cada turno en marcha (ms de su INICIAR) y la puja ganadora que espera confirmación. */
    final Map<Long, Long> inicioReloj = new HashMap<>();
    final Map<Long, JsonObject> pujaPendiente = new HashMap<>();
    final Set<String> expulsados = new HashSet<>();
    long siguienteId = 1;

    Datos(String ruta) {
        this.ruta = ruta;
    }

    /** Lee datos.json y deja el estado como recién arrancado. */
    synchronized void cargar() throws IOException {
        JsonObject raiz;
        try (Reader lector = Files.newBufferedReader(Paths.get(ruta), StandardCharsets.UTF_8)) {
            raiz = JsonParser.parseReader(lector).getAsJsonObject();
        }
        for (Map<?, ?> mapa : List.of(usuarios, lonjas, sesiones, subastas, turnos, subastaDeTurno, especies, nombresClientes,
                tokens, inscripciones, inicioReloj, pujaPendiente)) {
            mapa.clear();
        }
        pujasPrevias.clear();
        pujas.clear();
        ventas.clear();
        expulsados.clear();
        siguienteId = 1;
        LocalDate hoy = LocalDate.now();

        apps = raiz.getAsJsonObject("apps");
        configuracion = raiz.getAsJsonObject("configuracion");
        otroComprador = raiz.getAsJsonObject("otroComprador");
        edificios = raiz.getAsJsonArray("edificios");
        gruposBiologicos = raiz.getAsJsonArray("gruposBiologicos");
        indexar(raiz, "lonjas", lonjas);
        indexar(raiz, "sesiones", sesiones);
        indexar(raiz, "especies", especies);
        indexar(raiz, "usuarios", usuarios);
        for (JsonObject usuario : usuarios.values()) {
            Set<Long> inscritas = new LinkedHashSet<>();
            for (JsonElement sesion : usuario.getAsJsonArray("sesiones")) {
                inscritas.add(sesion.getAsLong());
            }
            inscripciones.put(id(usuario), inscritas);
            for (JsonElement cliente : usuario.getAsJsonArray("clientes")) {
                nombresClientes.put(id(cliente.getAsJsonObject()), texto(cliente.getAsJsonObject(), "denominacionSocial"));
            }
        }
        indexar(raiz, "subastas", subastas);
        for (JsonObject subasta : subastas.values()) {
            JsonObject lonja = lonjas.get(sesiones.get(subasta.get("idSesion").getAsLong()).get("lonjaId").getAsLong());
            subasta.addProperty("idSesion", subasta.get("idSesion").getAsString());
            subasta.addProperty("lonjaId", id(lonja));
            subasta.addProperty("lonjaCasaSubastas", texto(lonja, "denominacionLonjaVendeduria"));
            subasta.addProperty("codigoEdificio", texto(lonja, "codigoEdificio"));
            subasta.addProperty("denominacionEdificio", edificio(texto(lonja, "codigoEdificio")).get("denominacion").getAsString());
            subasta.addProperty("fecha", hoy.format(DIA));
            subasta.addProperty("turnos", subasta.getAsJsonArray("turnosSubasta").size());
            for (JsonElement elemento : subasta.getAsJsonArray("turnosSubasta")) {
                JsonObject turno = elemento.getAsJsonObject();
                turnos.put(id(turno), turno);
                subastaDeTurno.put(id(turno), subasta);
                turno.addProperty("tipoSubasta", subasta.get("tipoSubasta").getAsInt());
                for (JsonElement l : turno.getAsJsonArray("lotesTurno")) {
                    JsonObject lote = l.getAsJsonObject();
                    for (String clave : new String[] {"especie", "procedencia", "envase", "unidad", "tamanho"}) {
                        if (!lote.has(clave)) {
                            lote.add(clave, turno.get(clave));
                        }
                    }
                    lote.add("idEntidad", lonja.get("entidadId"));
                }
                if (!turno.has("cantidadTotal")) {
                    turno.addProperty("cantidadTotal", peso(turno));
                    turno.addProperty("totalLotes", numeroLotes(turno));
                }
            }
        }
        for (JsonElement previa : raiz.getAsJsonArray("pujasPrevias")) {
            JsonObject p = previa.getAsJsonObject();
            p.addProperty("id", siguienteId++);
            p.addProperty("usuario", texto(usuarios.get(p.get("usuarioId").getAsLong()), "usuario"));
            pujasPrevias.add(p);
        }
        for (JsonElement puja : raiz.getAsJsonArray("pujas")) {
            JsonObject p = puja.getAsJsonObject();
            p.addProperty("dia", hoy.minusDays(p.get("diasAtras").getAsLong()).toString());
            pujas.add(p);
        }
        for (JsonElement venta : raiz.getAsJsonArray("ventas")) {
            JsonObject v = venta.getAsJsonObject();
            v.addProperty("fecha", hoy.minusDays(v.get("diasAtras").getAsLong()).toString());
            ventas.add(v);
        }
    }

    private static void indexar(JsonObject raiz, String clave, Map<Long, JsonObject> mapa) {
        for (JsonElement elemento : raiz.getAsJsonArray(clave)) {
            mapa.put(id(elemento.getAsJsonObject()), elemento.getAsJsonObject());
        }
    }

    static long id(JsonObject objeto) {
        return objeto.get("id").getAsLong();
    }

    static String texto(JsonObject objeto, String clave) {
        JsonElement valor = objeto.get(clave);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }

    JsonObject edificio(String codigo) {
        for (JsonElement edificio : edificios) {
            if (texto(edificio.getAsJsonObject(), "codigo").equals(codigo)) {
                return edificio.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject usuarioDeToken(String usuario, String token) {
        Long id = token == null ? null : tokens.get(token);
        JsonObject encontrado = id == null ? null : usuarios.get(id);
        return encontrado != null && texto(encontrado, "usuario").equals(usuario) ? encontrado : null;
    }

    JsonObject usuarioPorNombre(String usuario) {
        for (JsonObject encontrado : usuarios.values()) {
            if (texto(encontrado, "usuario").equals(usuario)) {
                return encontrado;
            }
        }
        return null;
    }

    boolean inscrito(long idUsuario, long idSesion) {
        Set<Long> inscritas = inscripciones.get(idUsuario);
        return inscritas != null && inscritas.contains(idSesion);
    }

    long idSesion(JsonObject subasta) {
        return subasta.get("idSesion").getAsLong();
    }

    // Cantidades que quedan en un turno: la suma de sus lotes (en centésimas), cuántos y sus ejemplares.
    static long peso(JsonObject turno) {
        long total = 0;
        for (JsonElement lote : turno.getAsJsonArray("lotesTurno")) {
            total += lote.getAsJsonObject().get("cantidad").getAsLong();
        }
        return total;
    }

    static int numeroLotes(JsonObject turno) {
        return turno.getAsJsonArray("lotesTurno").size();
    }

    static long ejemplares(JsonObject turno) {
        long total = 0;
        for (JsonElement lote : turno.getAsJsonArray("lotesTurno")) {
            total += lote.getAsJsonObject().get("numEjemplares").getAsLong();
        }
        return total;
    }

    /** La puja previa más alta de un turno, o null. */
    JsonObject mejorPrevia(long idTurno) {
        JsonObject mejor = null;
        for (JsonObject previa : pujasPrevias) {
            if (previa.get("turno").getAsLong() == idTurno
                    && (mejor == null || previa.get("precio").getAsLong() > mejor.get("precio").getAsLong())) {
                mejor = previa;
            }
        }
        return mejor;
    }

    JsonObject previaDe(long idUsuario, long idTurno) {
        for (JsonObject previa : pujasPrevias) {
            if (previa.get("turno").getAsLong() == idTurno && previa.get("usuarioId").getAsLong() == idUsuario) {
                return previa;
            }
        }
        return null;
    }

    JsonObject previaJson(JsonObject previa) {
        JsonObject json = previa.deepCopy();
        json.addProperty("ganadora", previa == mejorPrevia(previa.get("turno").getAsLong()));
        JsonArray clientes = usuarios.get(previa.get("usuarioId").getAsLong()).getAsJsonArray("clientes");
        if (clientes.size() > 0) {
            json.add("clienteId", clientes.get(0).getAsJsonObject().get("id"));
        }
        return json;
    }

    // Respuestas con las claves de las entidades de la app, calculadas con el estado actual.
    JsonObject turnoJson(JsonObject turno, long idUsuario) {
        JsonObject json = turno.deepCopy();
        json.addProperty("cantidad", peso(turno));
        json.addProperty("lotes", numeroLotes(turno));
        JsonObject mejor = mejorPrevia(id(turno));
        json.add("pujaPrevia", mejor == null ? null : mejor.get("precio"));
        JsonObject propia = previaDe(idUsuario, id(turno));
        json.add("precioPujaPreviaUsuario", propia == null ? null : propia.get("precio"));
        return json;
    }

    JsonObject subastaJson(JsonObject subasta, long idUsuario) {
        JsonObject json = subasta.deepCopy();
        json.addProperty("inscrito", inscrito(idUsuario, idSesion(subasta)));
        JsonArray lista = new JsonArray();
        for (JsonElement turno : subasta.getAsJsonArray("turnosSubasta")) {
            lista.add(turnoJson(turno.getAsJsonObject(), idUsuario));
        }
        json.add("turnosSubasta", lista);
        return json;
    }

    JsonObject sesionJson(JsonObject sesion, long idUsuario) {
        JsonObject json = sesion.deepCopy();
        json.addProperty("lonjaCasaSubastas", texto(lonjas.get(sesion.get("lonjaId").getAsLong()), "denominacionLonjaVendeduria"));
        json.addProperty("inscrito", inscrito(idUsuario, id(sesion)));
        return json;
    }

    /** Fila del histórico (entidad Puja) a partir de una puja registrada. */
    JsonObject pujaJson(JsonObject puja) {
        JsonObject turno = turnos.get(puja.get("turno").getAsLong());
        JsonObject subasta = subastaDeTurno.get(id(turno));
        JsonObject json = new JsonObject();
        json.addProperty("hora", texto(puja, "hora"));
        json.addProperty("fecha", LocalDate.parse(texto(puja, "dia")).format(DIA));
        json.add("especie", turno.get("especie"));
        json.add("puja", puja.get("puja"));
        json.add("confirmada", puja.get("confirmada"));
        json.addProperty("lotesAsignados", puja.get("lotes").getAsInt() + " " + texto(turno, "envase"));
        json.add("pesoAsignado", puja.get("peso"));
        json.add("previa", puja.get("previa"));
        json.add("subasta", subasta.get("descripcionSubasta"));
        json.add("subastador", subasta.get("subastador"));
        json.add("denominacionLonjaVendeduria", subasta.get("lonjaCasaSubastas"));
        json.add("denominacionEdificio", subasta.get("denominacionEdificio"));
        json.addProperty("turnoSubastaId", id(turno));
        return json;
    }
}
