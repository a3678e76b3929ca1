package gal.xunta.siscom.comandroid.v2.entities;

/**
 * Clase que define una lonja o casa de subastas, element of the list that the lonjas service
 * returns. Nothing reads its fields, so it declares none.
 */
public class LonjaCasaSubastas {
}
