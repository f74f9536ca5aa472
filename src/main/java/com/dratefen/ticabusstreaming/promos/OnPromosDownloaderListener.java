package com.dratefen.ticabusstreaming.promos;

/**
 * Interfaz para escuchar cuando se termina la descarga de la lista de promos
 */
public interface OnPromosDownloaderListener
{

    /**
     * Se ejecuta al finalizar la descarga y el parseo del JSON de la lista de promos
     * @param result verdadero si se descargo correctamente y se encontro promos
     */
    void OnListenerPromosFinish(boolean result);
}
