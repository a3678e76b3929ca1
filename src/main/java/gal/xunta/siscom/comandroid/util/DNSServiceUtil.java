/*
 * Finds a named DNS-SD service of a given type on the local network and builds a base URL from
 * what it advertises. The constructor does the whole lookup before it returns. It opens JmDNS on
 * the given address, and a listener asks for the details of each added service. When the wanted
 * name resolves, the listener writes the URL into a shared holder and releases a semaphore. A
 * timer thread also releases it after two seconds, so if nothing matches in time, getUrl returns
 * an empty string.
 */
package gal.xunta.siscom.comandroid.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Utilidad que contiene lógica especializada para resolver
 * DNS de servicios.
 *
 */
public class DNSServiceUtil {
	private String url;
	
	public DNSServiceUtil(final String tipoServicio, final String nombreServicio, InetAddress inetAddress) throws InterruptedException, IOException
	{
		// Starts with no permits, so acquire blocks until the matching resolution or the timer
		// thread releases one, whichever comes first.
		final Semaphore semaforo=new Semaphore(0); 
		// A mutable holder the anonymous listener can write to; its initial empty string is the
		// result when no match arrives in time.
		final URLPasarela urlPasarela = new URLPasarela("");
		
		final JmDNS servicio = JmDNS.create(inetAddress);
		
		ServiceListener listener = new ServiceListener() {
			
			@Override
			public void serviceResolved(ServiceEvent ev) {
				if(ev.getName().equals(nombreServicio))
				{
					ServiceInfo s = ev.getInfo();
					
					//construir URL de servicio
					String url = s.getPropertyString("protocolo")+
							"://"+s.getHostAddresses()[0]+":"+s.getPort();
					
					String contexto = s.getPropertyString("contexto");
					if (contexto != null) {
						if (!contexto.startsWith("/")) {
							contexto = "/" + contexto;
						}
						url += contexto;
					}
					
					urlPasarela.setUrl(url);
					
					semaforo.release();
				}
			}
			
			@Override
			public void serviceRemoved(ServiceEvent ev) {
			}
			
			@Override
			public void serviceAdded(ServiceEvent event) {
				// An added event only carries the name; requesting the info is what leads to
				// serviceResolved.
				servicio.requestServiceInfo(event.getType(), event.getName());
			}
		};
		
		servicio.addServiceListener(tipoServicio, listener);
		
		// Queries the type and waits up to 500 ms; the returned array is ignored because matching
		// happens in the listener.
		servicio.list(tipoServicio, 500);
		
		//El bloque utilizado por el semáforo queda bloqueando indefinidamente,
		//y si no aparece en el mismo un servicio a resolver, el programa se quedaría indefinidamente bloqueado
		//por lo que la primera vez que se lance el semáforo será pasado un tiempo
		Thread liberador=new Thread()
		{
			public void run()
			{
				try {
					Thread.sleep(2000);
					semaforo.release();
				} catch (InterruptedException e) {}
				Thread.currentThread().interrupt();
			}
		};
		liberador.start();
		
		// Blocks here until the first release, after either resolution or about two seconds.
		semaforo.acquire();
		
		// Detached before closing so no later event writes into the holder.
		servicio.removeServiceListener(tipoServicio, listener);
		
		// Closing runs on its own thread so the constructor does not wait for the JmDNS shutdown.
		Thread destructor=new Thread()
		{
			public void run()
			{
				try {
					servicio.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Thread.currentThread().interrupt();				
			}
		};
		destructor.start();
		
		url = urlPasarela.getUrl();
	}
	
	public String getUrl() {
		return url;
	}
    
	public static InetAddress getDeviceIpAddress(WifiManager wifi) {
	    InetAddress result = null;
	    try {
	        // figure out our wifi address, otherwise bail
	        WifiInfo wifiinfo = wifi.getConnectionInfo();
	        int intaddr = wifiinfo.getIpAddress();
	        // The int holds the address low byte first, so 0x0A01A8C0 becomes the bytes C0 A8 01
	        // 0A, that is 192.168.1.10.
	        byte[] byteaddr = new byte[] {
						(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
						(byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
	        result = InetAddress.getByAddress(byteaddr);
	    } catch (UnknownHostException ex) {}
	    
	    return result;
	}
    	
	class URLPasarela
	{
		private String url;

		public URLPasarela(String url) {
			this.url = url;
		}
		
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		};
		
		
	}
}
