package com.bralelix.pesquisa.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bralelix.pesquisa.databinding.ActivityNovaPesquisaView2Binding;

/**
 * Tela inicial de uma pesquisa baixada. Por enquanto só abre o seu layout.
 */
public class NovaPesquisaView extends AppCompatActivity {

    private ActivityNovaPesquisaView2Binding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityNovaPesquisaView2Binding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }
}
