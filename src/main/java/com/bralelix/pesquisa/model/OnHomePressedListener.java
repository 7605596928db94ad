/*
 * Callback with one method for a short press and one for a long press of the home button.
 */
package com.bralelix.pesquisa.model;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}
