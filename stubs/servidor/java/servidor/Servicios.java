// Compras, cotizaciones y ventas del sustituto del servidor de subastas: filtra y agrupa las ventas de datos.json como las lee ServiciosActivity.
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Las fechas de la consulta llegan como yyyy/MM/dd y las de las ventas se guardan como yyyy-MM-dd,
 * así que se comparan como texto. Cada clave es "[v1, v2, ...]" con los valores agrupados.
 */
class Servicios {

    static JsonObject compras(Datos datos, Map<String, String> p, JsonObject usuario) {
        List<Long> clientes = new ArrayList<>();
        usuario.getAsJsonArray("clientes").forEach(cliente -> clientes.add(Datos.id(cliente.getAsJsonObject())));
        String[] agruparPor = p.getOrDefault("agrupar_por", "FECHA").split(",");
        Map<String, List<JsonObject>> grupos = new LinkedHashMap<>();
        for (JsonObject venta : filtrar(datos, p)) {
            if (clientes.contains(venta.get("cliente").getAsLong()) && coincide(p.get("id_lonja"), venta, "lonja")
                    && coincide(p.get("id_especie"), venta, "especie") && coincide(p.get("id_cliente"), venta, "cliente")) {
                grupos.computeIfAbsent(clave(datos, venta, agruparPor), k -> new ArrayList<>()).add(venta);
            }
        }
        JsonObject compras = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> grupo : grupos.entrySet()) {
            List<JsonObject> lista = grupo.getValue();
            JsonObject item = new JsonObject();
            for (String dimension : agruparPor) {
                item.addProperty(dimension.toLowerCase(), valor(datos, lista.get(0), dimension));
            }
            BigDecimal importe = BigDecimal.ZERO;
            BigDecimal maximo = null;
            BigDecimal minimo = null;
            double peso = 0;
            long lotes = 0;
            for (JsonObject venta : lista) {
                BigDecimal precio = venta.get("precio").getAsBigDecimal();
                importe = importe.add(precio.multiply(venta.get("peso").getAsBigDecimal()));
                maximo = maximo == null || precio.compareTo(maximo) > 0 ? precio : maximo;
                minimo = minimo == null || precio.compareTo(minimo) < 0 ? precio : minimo;
                peso += venta.get("peso").getAsDouble();
                lotes += venta.get("lotes").getAsLong();
            }
            item.addProperty("peso", peso);
            item.addProperty("importe", importe.setScale(2, RoundingMode.HALF_UP));
            item.addProperty("precioMax", maximo);
            item.addProperty("precioMin", minimo);
            item.addProperty("precioAvg", media(lista));
            item.addProperty("num_lotes", lotes);
            JsonArray items = new JsonArray();
            items.add(item);
            compras.add(grupo.getKey(), items);
        }
        JsonObject json = respuesta(grupos.isEmpty());
        json.add("compras", compras);
        combo(json, p, "carga_combo_lonjas", "lonjas", datos.lonjas.values(), "denominacionLonjaVendeduria");
        combo(json, p, "carga_combo_especies", "especies", datos.especies.values(), "nombre");
        return json;
    }

    /** "[especie, lonja]" -> precio medio de cada fecha. */
    static JsonObject cotizaciones(Datos datos, Map<String, String> p) {
        Map<String, Map<String, List<JsonObject>>> grupos = new LinkedHashMap<>();
        for (JsonObject venta : filtrar(datos, p)) {
            if (coincide(p.get("id_especie"), venta, "especie")) {
                grupos.computeIfAbsent(clave(datos, venta, "ESPECIE", "LONJA"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(Datos.texto(venta, "fecha"), k -> new ArrayList<>()).add(venta);
            }
        }
        JsonObject cotizaciones = new JsonObject();
        for (Map.Entry<String, Map<String, List<JsonObject>>> grupo : grupos.entrySet()) {
            JsonArray items = new JsonArray();
            for (List<JsonObject> delDia : grupo.getValue().values()) {
                JsonObject item = new JsonObject();
                item.addProperty("lonja", valor(datos, delDia.get(0), "LONJA"));
                item.addProperty("especie", valor(datos, delDia.get(0), "ESPECIE"));
                item.addProperty("fecha", Datos.texto(delDia.get(0), "fecha"));
                item.addProperty("precioAvg", media(delDia));
                items.add(item);
            }
            cotizaciones.add(grupo.getKey(), items);
        }
        JsonObject json = respuesta(grupos.isEmpty());
        json.add("cotizaciones", cotizaciones);
        combo(json, p, "carga_combo_especies", "especies", datos.especies.values(), "nombre");
        return json;
    }

    /** "[lonja, especie]" -> una fila {precio, peso} por venta; lonjas y grupos_biologicos son listas de ids. */
    static JsonObject ventas(Datos datos, Map<String, String> p) {
        JsonObject ventas = new JsonObject();
        for (JsonObject venta : filtrar(datos, p)) {
            String grupo = datos.especies.get(venta.get("especie").getAsLong()).get("grupoBiologico").getAsString();
            if (coincide(p.get("lonjas"), venta, "lonja") && (p.get("grupos_biologicos") == null
                    || Arrays.asList(p.get("grupos_biologicos").split(",")).contains(grupo))) {
                String clave = clave(datos, venta, "LONJA", "ESPECIE");
                if (!ventas.has(clave)) {
                    ventas.add(clave, new JsonArray());
                }
                JsonObject item = new JsonObject();
                item.add("precio", venta.get("precio"));
                item.add("peso", venta.get("peso"));
                ventas.getAsJsonArray(clave).add(item);
            }
        }
        JsonObject json = respuesta(ventas.size() == 0);
        json.add("ventas", ventas);
        combo(json, p, "carga_combo_lonjas", "lonjas", datos.lonjas.values(), "denominacionLonjaVendeduria");
        List<JsonObject> grupos = new ArrayList<>();
        datos.gruposBiologicos.forEach(grupo -> grupos.add(grupo.getAsJsonObject()));
        combo(json, p, "carga_combo_grupo_biologico", "gruposBiologicos", grupos, "nombre");
        return json;
    }

    private static List<JsonObject> filtrar(Datos datos, Map<String, String> p) {
        String hoy = LocalDate.now().toString();
        String desde = p.getOrDefault("fecha_venta_desde", hoy).replace('/', '-');
        String hasta = p.getOrDefault("fecha_venta_hasta", hoy).replace('/', '-');
        List<JsonObject> ventas = new ArrayList<>();
        for (JsonObject venta : datos.ventas) {
            String fecha = Datos.texto(venta, "fecha");
            if (fecha.compareTo(desde) >= 0 && fecha.compareTo(hasta) <= 0) {
                ventas.add(venta);
            }
        }
        return ventas;
    }

    /** Un parámetro ausente no filtra; si lo hay, es un id o una lista de ids separados por comas. */
    private static boolean coincide(String ids, JsonObject venta, String clave) {
        return ids == null || ids.isEmpty() || Arrays.asList(ids.split(",")).contains(venta.get(clave).getAsString());
    }

    private static String clave(Datos datos, JsonObject venta, String... dimensiones) {
        List<String> valores = new ArrayList<>();
        for (String dimension : dimensiones) {
            valores.add(valor(datos, venta, dimension));
        }
        return valores.toString();
    }

    private static String valor(Datos datos, JsonObject venta, String dimension) {
        switch (dimension) {
            case "LONJA":
                return Datos.texto(datos.lonjas.get(venta.get("lonja").getAsLong()), "denominacionLonjaVendeduria");
            case "ESPECIE":
                return Datos.texto(datos.especies.get(venta.get("especie").getAsLong()), "nombre");
            case "CLIENTE":
                return datos.nombresClientes.get(venta.get("cliente").getAsLong());
            default:
                return Datos.texto(venta, "fecha");
        }
    }

    /** Precio medio ponderado por el peso, con dos decimales. */
    private static double media(List<JsonObject> ventas) {
        BigDecimal importe = BigDecimal.ZERO;
        BigDecimal peso = BigDecimal.ZERO;
        for (JsonObject venta : ventas) {
            importe = importe.add(venta.get("precio").getAsBigDecimal().multiply(venta.get("peso").getAsBigDecimal()));
            peso = peso.add(venta.get("peso").getAsBigDecimal());
        }
        return importe.divide(peso, 2, RoundingMode.HALF_UP).doubleValue();
    }

    private static JsonObject respuesta(boolean vacia) {
        JsonObject json = new JsonObject();
        json.addProperty("codigo", vacia ? -1 : 0);
        json.addProperty("descripcion", vacia ? "Sin resultados" : "");
        return json;
    }

    private static void combo(JsonObject json, Map<String, String> p, String parametro, String clave,
                              Iterable<JsonObject> objetos, String nombre) {
        if ("true".equals(p.get(parametro))) {
            JsonArray lista = new JsonArray();
            for (JsonObject objeto : objetos) {
                JsonObject item = new JsonObject();
                item.add("id", objeto.get("id"));
                item.add("nombre", objeto.get(nombre));
                lista.add(item);
            }
            json.add(clave, lista);
        }
    }
}
