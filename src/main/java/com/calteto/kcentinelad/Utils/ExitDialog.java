package com.calteto.kcentinelad.Utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.calteto.kcentinelad.MainActivity;
import com.calteto.kcentinelad.R;

/**
 * Pide confirmacion antes de cerrar la aplicacion
 */
public class ExitDialog {
    private final AlertDialog.Builder builder;

    public ExitDialog(Activity activity) {
        // The builder is made once per dialog object. A negative button with a null listener only
        // dismisses the dialog.
        builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage("Deseas salir de la aplicacion?")
                .setNegativeButton("No", null);
    }

    /**
     * Si confirma, detiene la radio y cierra la aplicacion
     */
    public void showDialog(Activity activity) {
        // The positive button is set again on every call, so it closes the activity passed most
        // recently. Each call shows a new dialog.
        builder.setPositiveButton("Si", (dialog, which) -> MainActivity.CloseApp(activity, true)).show();
    }
}
