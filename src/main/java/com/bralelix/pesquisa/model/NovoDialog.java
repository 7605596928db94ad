/*
 * Progress dialog built from the progressbar layout, with a message that can be changed from any
 * thread. By default it cannot be cancelled by back press or an outside touch. updateMessage posts
 * the change to the UI thread, so a task's doInBackground can call it.
 */
package com.bralelix.pesquisa.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bralelix.pesquisa.R;

public class NovoDialog extends AlertDialog {

    private Activity activity;
    private String message;
    private TextView txtMessage;

    public NovoDialog(Activity activity, String message) {
        super(activity);
        this.activity = activity;
        this.message = message;
        this.initialize();
    }

    private void initialize() {
        try {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            @SuppressLint("InflateParams") View viewMensagens = inflater.inflate(R.layout.progressbar, null);
            this.setView(viewMensagens);
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
            this.txtMessage = viewMensagens.findViewById(R.id.txtProgressNovo);
            // A null or empty message keeps the layout's own text.
            if(this.message != null && !this.message.equals("")) {
                this.txtMessage.setText(this.message);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateMessage(final String message) {
        try {
            this.activity.runOnUiThread(() -> NovoDialog.this.txtMessage.setText(message));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
