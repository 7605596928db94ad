package com.bralelix.pesquisa.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bralelix.pesquisa.databinding.ActivityPerguntasV1ViewBinding;

/**
 * Tela do questionário de uma pesquisa. Por enquanto só abre o seu layout.
 */
public class PerguntasV1View extends AppCompatActivity {

    private ActivityPerguntasV1ViewBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPerguntasV1ViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }
}
