package gal.xunta.siscom.comandroid.v2.entities;

/**
 * Clase Configuración.
 * Datos de configuración de la aplicación.
 *
 */
public class Configuracion {
    /**
     * Leaves every field null, including the two SSL flags.
     */
    public Configuracion() {}
    
    /**
     * mqttSslLocal and mqttSslRemoto are not parameters here and stay null until their setters are
     * called. Several parameters are adjacent Integers, so swapped arguments still compile.
     */
    public Configuracion(String mqttHostLocal, Integer mqttPortLocal, String mqttHostRemoto, Integer mqttPortRemoto,
			Integer mqttKeepAlive, Integer mqttPingCompradorAndroid, Integer restTimeout,
			Integer ibeaconTimescan, Integer ibeaconInterval, Integer ibeaconDistance) {
		super();
		this.mqttHostLocal = mqttHostLocal;
		this.mqttPortLocal = mqttPortLocal;
		this.mqttHostRemoto = mqttHostRemoto;
		this.mqttPortRemoto = mqttPortRemoto;
		this.mqttKeepAlive = mqttKeepAlive;
		this.mqttPingCompradorAndroid = mqttPingCompradorAndroid;
		this.restTimeout = restTimeout;
		this.ibeaconTimescan = ibeaconTimescan;
		this.ibeaconInterval = ibeaconInterval;
		this.ibeaconDistance = ibeaconDistance;
	}

	/**
     * Direccion del servidor MQTT local.
     */
    private String mqttHostLocal;
   
    public String getMqttHostLocal() {
        return this.mqttHostLocal;
    }
    public void setMqttHostLocal(String mqttHost) {
        this.mqttHostLocal = mqttHost;
    }
    
    /**
     * Puerto del servidor MQTT local.
     */
    private Integer mqttPortLocal;
   
    public Integer getMqttPortLocal() {
        return this.mqttPortLocal;
    }
    public void setMqttPortLocal(Integer mqttPort) {
        this.mqttPortLocal = mqttPort;
    }
    
    /**
     * Direccion del servidor MQTT remoto.
     */
    private String mqttHostRemoto;
    public String getMqttHostRemoto() {
        return this.mqttHostRemoto;
    }
    public void setMqttHostRemoto(String mqttHost) {
        this.mqttHostRemoto = mqttHost;
    }
    /**
     * Puerto del servidor MQTT remoto.
     */
    private Integer mqttPortRemoto;
   
    public Integer getMqttPortRemoto() {
        return this.mqttPortRemoto;
    }
    public void setMqttPortRemoto(Integer mqttPort) {
        this.mqttPortRemoto = mqttPort;
    }
    
    /**
     * Configuracion SSL del servidor MQTT remoto
     */
    private Boolean mqttSslRemoto;
    
    /**
     * Boxed Boolean that is null when never set. Unboxing it in a condition then throws
     * NullPointerException.
     */
    public Boolean getMqttSslRemoto() {
        return this.mqttSslRemoto;
    }
    public void setMqttSslRemoto(Boolean mqttSslRemoto) {
        this.mqttSslRemoto = mqttSslRemoto;
    }
    
    /**
     * Configuración SSL del servidor MQTT local
     */
    private Boolean mqttSslLocal;
    
    /**
     * Same as the remote flag: null unless set explicitly, so callers must handle null before
     * unboxing.
     */
    public Boolean getMqttSslLocal() {
        return this.mqttSslLocal;
    }
    public void setMqttSslLocal(Boolean mqttSslLocal) {
        this.mqttSslLocal = mqttSslLocal;
    }
    
    /**
     * Tiempo máximo que el servidor MQTT esperará antes
     * de enviar heartbeat. En segundos.
     */
    private Integer mqttKeepAlive;
    
    /**
     * Boxed Integer in seconds. It is null when never set, and unboxing it then throws
     * NullPointerException.
     */
    public Integer getMqttKeepAlive() {
        return this.mqttKeepAlive;
    }
    public void setMqttKeepAlive(Integer mqttKeepAlive) {
        this.mqttKeepAlive = mqttKeepAlive;
    }
    
    /**
     * Frecuencia con la que el comprador envía ping a través de MQTT. En segundos.
     */
    private Integer mqttPingCompradorAndroid;
    
    public Integer getMqttPingCompradorAndroid() {
        return this.mqttPingCompradorAndroid;
    }
    public void setMqttPingCompradorAndroid(Integer mqttPingCompradorAndroid) {
        this.mqttPingCompradorAndroid = mqttPingCompradorAndroid;
    }

    /**
     * Tiempo máximo que el cliente esperará por la respuesta del servidor REST
     */
    private Integer restTimeout;
    
    /**
     * Boxed Integer with no unit stated in this class. It is null when never set.
     */
    public Integer getRestTimeout() {
        return this.restTimeout;
    }
    public void setRestTimeout(Integer restTimeout) {
        this.restTimeout = restTimeout;
    }
    
    /**
     * Intervalo de tiempo en el que iBeacon escanea los iBeacons. En ms.
     */
    private Integer ibeaconTimescan;
    
    /**
     * Millisecond value, unlike the MQTT timings above, which are in seconds.
     */
    public Integer getIbeaconTimescan() {
        return this.ibeaconTimescan;
    }
    public void setIbeaconTimescan(Integer ibeaconTimescan) {
        this.ibeaconTimescan = ibeaconTimescan;
    }
    
    /**
     * Intervalo de tiempo entre pulsos del bluetooth. En ms.
     */
    private Integer ibeaconInterval;
    
    public Integer getIbeaconInterval() {
        return this.ibeaconInterval;
    }
    public void setIbeaconInterval(Integer ibeaconInterval) {
        this.ibeaconInterval = ibeaconInterval;
    }
    
    /**
     * Umbral de potencia del bluetooth (distancia). En cm.
     */
    private Integer ibeaconDistance;
    
    /**
     * Centimetres, as opposed to the millisecond iBeacon timings above.
     */
    public Integer getIbeaconDistance() {
        return this.ibeaconDistance;
    }
    public void setIbeaconDistance(Integer ibeaconDistance) {
        this.ibeaconDistance = ibeaconDistance;
    }
}
