package com.calteto.kcentinelad.Utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Avisa que se conectaron o desconectaron los audifonos
 */
public class ToastCreator {

    public ToastCreator(Context context) {
        // Building the object is what shows the toast; the instance keeps no state.
        Toast.makeText(context, "Cambio en los audifonos", Toast.LENGTH_SHORT).show();
    }
}
