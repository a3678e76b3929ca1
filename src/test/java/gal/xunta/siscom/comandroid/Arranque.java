package gal.xunta.siscom.comandroid;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): starts the server stand-in, creates the app from its manifest under
 * Robolectric, launches the launcher activity through its launch Intent, taps the buttons whose
 * ids are given as arguments, one after another, then prints the screen it reaches and saves it
 * as target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    public static void main(String[] args) {
        System.setProperty("arranque.pulsar", String.join(",", args));
        Result resultado = new JUnitCore().run(Arranque.class);
        resultado.getFailures().forEach(fallo -> System.err.println(fallo.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() throws Exception {
        System.out.println("Servidor: " + Usuario.apuntarAlServidor().getUrlBase());
        Usuario usuario = new Usuario();
        usuario.lanzar();
        for (String id : System.getProperty("arranque.pulsar").split(",")) {
            if (!id.isEmpty()) {
                usuario.pasar(3000);
                int vista = usuario.actual().getResources().getIdentifier(id, "id", usuario.actual().getPackageName());
                usuario.pulsar(vista);
            }
        }
        for (int i = 0; i < 200; i++) {
            usuario.pasar(50);
        }
        File png = new File("target/pantalla.png");
        usuario.png(png);
        System.out.println("Pantalla: " + usuario.actual().getClass().getName());
        System.out.print(usuario.textos());
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}
