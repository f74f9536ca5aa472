package com.dratefen.ticabusstreaming.promos;

/**
 * Clase usada para guardar basicamente la información de la lista de promos descargada del WS
 */
public class Promo {

    //nombre de la promo o publicidad
    protected String name       = null;

    //ruta del recurso en el servidor
    protected String src        = null;

    //dirección directa al recurso
    protected String securl     = null;

    //dirección del servicio web en http
    protected String unsecurl   = null;

    //dirección del recurso a través del servicio web
    protected String webServiceUrl = null;

    //fecha de expiración de la promoción
    protected String expiration = null;
}
