package gal.xunta.siscom.comandroid.v2.entities;

/**
 * Enumerado interno para la aplicación
 * Define varios tipos de ordenación: 
 * por especie, por lote, por barco que realiza el puje o consulta
 * sin lotes(cuando los lotes no estan agrupados y se mezclan)
 * por todo(para que se muestren todos los lotes pero siguiendo el tipo
 * de agrupacion por especie) 
 */
public enum EspecieLoteEnum {

  /**
   * Codes run from "0" to "5" in declaration order. get maps a code back to its constant.
   */
  ESPECIE("0"),
  LOTE("1"),
  BARCO("2"),
  SIN_LOTES("3"),
  TODO("4"),
  PRODUCTO("5");

  private String especieLote;
  private EspecieLoteEnum(String especieLote){
    this.especieLote = especieLote;
  }

  public String getEspecieLote(){
    return this.especieLote;
  }

  /**
   * Dado una constante devolverá su correspondiente valor en el enumerado
   * @param especieLote 
   * @return el enumerado de este tipo 
   */
  public static EspecieLoteEnum get(String especieLote){
    // A null argument throws NullPointerException here, because equals is called on it.
    if(especieLote.equals(ESPECIE.getEspecieLote())){
      return ESPECIE;
    }else if(especieLote.equals(LOTE.getEspecieLote())){
      return LOTE;
    }else if(especieLote.equals(BARCO.getEspecieLote())){
      return BARCO;
    }else if(especieLote.equals(SIN_LOTES.getEspecieLote())){
      return SIN_LOTES;
    }else if(especieLote.equals(TODO.getEspecieLote())){
      return TODO;
    }
    else if(especieLote.equals(PRODUCTO.getEspecieLote())){
      return PRODUCTO;
    }
    // Any code other than "0" to "5" returns null instead of throwing, so callers must check the
    // result.
    return null;
  }
}
