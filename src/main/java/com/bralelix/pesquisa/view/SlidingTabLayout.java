/*
 * A tab bar for a ViewPager that scrolls sideways. setViewPager builds one bold, centred TextView
 * per adapter page inside an inner LinearLayout (TabStrip). Tapping a tab makes it the current
 * page. A page-change listener passes the page index and the swipe fraction to TabStrip.mover,
 * which marks that tab selected and stores the two values. onDraw then reads them to paint the
 * indicator under the tab, sliding toward the next tab during a swipe. The same listener scrolls
 * the bar so the swiped tab stays in view. The indicator colour comes from the optional
 * TabColorizer, otherwise from a fixed default.
 */
package com.bralelix.pesquisa.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bralelix.pesquisa.R;

/**
 * Barra de abas de um ViewPager: um título por página, que abre a página ao ser tocado, e um
 * indicador desenhado sob a aba selecionada, que acompanha o deslizar das páginas.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Cor do indicador da aba em cada posição.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The single child of the scroll view; every tab is added to it, so child index equals page
     * position.
     */
    private final TabStrip tabStrip;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only the bar's scroll position moves with the pages, so the scrollbar is hidden.
        setHorizontalScrollBarEnabled(false);
        // Com as abas distribuídas por igual, a faixa ocupa toda a largura.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Com true, as abas dividem a largura por igual. Vale para as abas criadas depois, em
     * setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Cria uma aba por página do adapter do ViewPager, que já deve estar definido.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clears tabs from an earlier call, so the children match the current adapter one to one.
        tabStrip.removeAllViews();

        PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp in pixels for each side of a tab; at density 2.0 this is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setTextAppearance(getContext(), R.style.TemaDiaNoite_AppearanceTextView);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));

            // The lambda needs an effectively final copy of i, so each tab keeps its own page
            // number.
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));

            if (distributeEvenly) {
                // Zero width with weight 1 gives each tab an equal share of the strip; three tabs
                // on a 900 px strip get 300 px each.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                tabStrip.addView(tab);
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 toward 1 as the page slides toward position + 1.
                tabStrip.mover(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Scrolls the same fraction across the current tab. With left 200, width 300
                    // and offset 0.5 the bar scrolls to x = 350.
                    scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A zero offset puts the indicator fully under the newly selected tab.
                tabStrip.mover(position, 0f);
            }
        });

        // Places the indicator on the current page right away, before any swipe or selection event
        // arrives.
        tabStrip.mover(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Faixa com as abas; desenha o indicador sob a aba selecionada, deslocado para a seguinte
     * conforme o deslizar.
     */
    private static class TabStrip extends LinearLayout {

        /**
         * Opaque colour used whenever no TabColorizer is set.
         */
        private static final int COR_INDICADOR_PADRAO = 0xFF33B5E5;

        private final Paint paint = new Paint();
        private final int alturaIndicador;
        /**
         * Set from the outer class; read on every draw, so a change shows after the next
         * invalidate.
         */
        private TabColorizer tabColorizer;
        private int posicaoSelecionada;
        private float deslocamento;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the indicator would never be
            // painted.
            setWillNotDraw(false);
            // 3 dp in pixels; the indicator is a band this tall along the strip's bottom edge.
            alturaIndicador = (int) (3 * getResources().getDisplayMetrics().density);
        }

        /**
         * Runs on every scroll frame and page selection; it only stores the values and requests a
         * redraw.
         */
        void mover(int posicao, float deslocamento) {
            this.posicaoSelecionada = posicao;
            this.deslocamento = deslocamento;
            for (int i = 0; i < getChildCount(); i++) {
                // Exactly the tab at posicao is selected; all others are cleared.
                getChildAt(i).setSelected(i == posicao);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selecionada = getChildAt(posicaoSelecionada);
            // Null when there are no tabs yet or the stored position is past the last tab, so
            // nothing is drawn.
            if (selecionada == null) {
                return;
            }

            float esquerda = selecionada.getLeft();
            float direita = selecionada.getRight();
            View seguinte = getChildAt(posicaoSelecionada + 1);
            if (deslocamento > 0f && seguinte != null) {
                // Linear blend between the two tabs. With offset 0.25, current left 0 and next
                // left 300, the left edge is 75.
                esquerda = deslocamento * seguinte.getLeft() + (1f - deslocamento) * esquerda;
                direita = deslocamento * seguinte.getRight() + (1f - deslocamento) * direita;
            }

            // The colour follows the selected position, not the tab the indicator is sliding
            // toward.
            paint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(posicaoSelecionada) : COR_INDICADOR_PADRAO);
            canvas.drawRect(esquerda, getHeight() - alturaIndicador, direita, getHeight(), paint);
        }
    }
}
