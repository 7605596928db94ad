package com.bralelix.pesquisa.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bralelix.pesquisa.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter das listas de pesquisas (online e baixadas) da tela de pesquisas. Cada linha mostra o
 * título e, abaixo, para uma pesquisa online a data da sua última alteração, e para uma baixada a
 * fase e a data do último envio das coletas.
 */
public class AdapterHolo extends ArrayAdapter<Pesquisa> {

    private Activity activity;
    private DbHelper dataSource;

    public AdapterHolo(Activity activity, List<Pesquisa> pesquisas, DbHelper dataSource) {
        super(activity, R.layout.adapter_holo, pesquisas);
        this.activity = activity;
        this.dataSource = dataSource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row view is reused; every field below is set again, so no text from an
        // earlier item remains.
        View layout = convertView;
        if (layout == null) {
            layout = activity.getLayoutInflater().inflate(R.layout.adapter_holo, parent, false);
        }

        TextView txtTitulo = layout.findViewById(R.id.txtTituloAdapterHolo);
        TextView txtDetalhe = layout.findViewById(R.id.txtDetalheAdapterHolo);

        Pesquisa pesquisa = getItem(position);
        // The format uses the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        txtTitulo.setText(pesquisa.getTitulo());

        String detalhe;
        if (pesquisa.isOnline()) {
            detalhe = pesquisa.getData() != null ? "Atualizada em " + sdf.format(pesquisa.getData()) : "";
        } else {
            // The trailing newline puts the last-send line under the phase.
            detalhe = pesquisa.getFase() != null && !pesquisa.getFase().equals("") ? "Fase: " + pesquisa.getFase() + "\n" : "";
            // This queries the database each time a row is drawn.
            Date ultimoEnvio = dataSource.obterUltimaTransferencia(pesquisa.getId(), activity);
            detalhe += ultimoEnvio != null ? "Último envio: " + sdf.format(ultimoEnvio) : "Nenhum envio";
        }
        txtDetalhe.setText(detalhe);
        // Only an online survey with no date leaves the text empty. An offline one always shows at
        // least "Nenhum envio".
        txtDetalhe.setVisibility(detalhe.equals("") ? View.GONE : View.VISIBLE);

        return layout;
    }
}
