package com.calteto.kcentinelad.Conf;

import android.content.Context;

import com.calteto.kcentinelad.R;

/**
 * Direcciones del servidor de la emisora. El servidor, puerto, sid y SSL vienen de strings.xml.
 */
public class Constants {

    /**
     * URL del stream de audio de la emisora
     */
    public static String SHOUTCAST_URL(Context context) {
        // The stream path goes straight after the port, giving
        // <scheme>://<server>:<port>/stream/<sid>.
        return ServerURL(context.getString(R.string.radio_server), context.getString(R.string.radio_port),
                context.getString(R.string.isSSL)) + "/stream/" + context.getString(R.string.radio_sid);
    }

    /**
     * URL de la metadata (artista, cancion, caratula) del stream Sid en ese servidor
     */
    public static String GetShoutcastInfo(Context context, String RadioURL, String Port, int Sid, String isSsl) {
        return ServerURL(RadioURL, Port, isSsl) + "/metadata?sid=" + Sid;
    }

    private static String ServerURL(String RadioURL, String Port, String isSsl) {
        return (isSsl.equals("true") ? "https" : "http") + "://" + RadioURL + ":" + Port;
    }
}
