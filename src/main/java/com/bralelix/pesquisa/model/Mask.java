/*
 * Formats digits typed into an EditText with a pattern where each '#' takes the next digit and
 * other characters are copied as literals. onTextChanged strips the text to digits, rebuilds the
 * formatted string and writes it back with the cursor at the end. That setText fires onTextChanged
 * again, so isUpdating makes the nested call only save the digits in old, which the next edit
 * compares with to tell typing from deleting.
 */
package com.bralelix.pesquisa.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.NumberFormat;

public class Mask implements TextWatcher {
    private static final String mask10 = "(##) ####-####";
    private static final String mask11 = "(##) #####-####";

    private EditText et;
    private String mask;
    private boolean isUpdating = false;
    /**
     * When true, the mask is chosen on each change: up to 10 digits use mask10, more use mask11.
     */
    private boolean eTelefone;
    private String old = "";
    private NumberFormat nf;

    public Mask(EditText et, String mask) {
        this.et = et;
        this.mask = mask;
    }

    public Mask(EditText et, boolean eTelefone) {
        this.et = et;
        this.eTelefone = eTelefone;
    }

    public static String unMask(String s) {
        return s.replaceAll("[^0-9]*", "");
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

        try {
            String str = unMask(s.toString());

            if (eTelefone) {
                if (str.length() <= 10) {
                    mask = mask10;
                } else {
                    mask = mask11;
                }
            }

            String mascara = "";
            if(isUpdating) {
                old = str;
                isUpdating = false;
                return;
            }
            // Trace: typing a fourth digit gives str "1234" against old "123", so every literal is
            // added and the result is "(12) 34"; deleting down to "12" stops at ')' because i
            // equals 2, giving "(12".
            int i = 0;
            for(char m : mask.toCharArray()) {
                // literal mask characters are kept while typing, and while deleting until the digits run out
                if(m != '#' && str.length() > old.length() || m != '#' && str.length() < old.length() && str.length() != i) {
                    mascara += m;
                    continue;
                }

                try {
                    mascara += str.charAt(i);
                } catch(Exception e) {
                    break;
                }
                i++;
            }
            isUpdating = true;
            et.setText(mascara);
            et.setSelection(mascara.length());
        } catch (NumberFormatException e) {
        }

    }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    public void afterTextChanged(Editable editable) {}
}
