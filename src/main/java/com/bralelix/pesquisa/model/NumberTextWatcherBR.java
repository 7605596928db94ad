/*
 * Keeps only digits in an EditText and, in currency mode, shows them as a pt-BR amount with two
 * decimals. setText fires onTextChanged again, so isUpdating makes that nested call return at
 * once.
 */
package com.bralelix.pesquisa.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberTextWatcherBR implements TextWatcher {

    private EditText et;
    private boolean isUpdating = false;
    private boolean moeda;
    private NumberFormat nf;

    public NumberTextWatcherBR(EditText et, boolean moeda) {

        this.et = et;
        nf = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
        this.moeda = moeda;

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (isUpdating) {
            isUpdating = false;
            return;
        }

        isUpdating = true;

        try {

            String str = s.toString().replaceAll("[^\\d]", "");
            if (moeda) {
                // The digits are read as cents: "12345" becomes 123.45 and shows as "123,45", and
                // "123456" shows as "1.234,56".
                str = nf.format(Double.parseDouble(str) / 100);
            }

            et.setText(str);
            et.setSelection(et.getText().length());
        } catch (NumberFormatException e) {
            isUpdating = false;
            e.printStackTrace();
        }

    }
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {}
    public void afterTextChanged(Editable s) {}

}
