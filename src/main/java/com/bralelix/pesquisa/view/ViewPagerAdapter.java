package com.bralelix.pesquisa.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Páginas da tela de detalhes da pesquisa: detalhes, cotas e reprovadas. Cada aba recebe uma
 * cópia dos extras da tela (pesquisa e usuario) como argumentos.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String[] TITULOS = {"Detalhes", "Cotas", "Reprovadas"};

    private Bundle extras;

    public ViewPagerAdapter(FragmentManager fm, Bundle extras) {
        // Only the visible page's fragment is resumed; the other created pages stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.extras = extras;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment tab;
        if (position == 0) {
            tab = new TabDetalhesNovoView();
        } else if (position == 1) {
            tab = new TabCotasNovoView();
        } else {
            // Any position other than 0 or 1 gives the reprovadas page.
            tab = new TabReprovadasView();
        }
        // Each tab gets its own Bundle, so adding or removing keys in one tab's arguments leaves
        // the others and extras unchanged.
        tab.setArguments(new Bundle(extras));
        return tab;
    }

    @Override
    public int getCount() {
        // The page count comes from TITULOS, so a new page needs both a title here and a branch in
        // getItem.
        return TITULOS.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITULOS[position];
    }
}
