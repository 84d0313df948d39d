/*
 * Callback with one method that receives a country code as a string.
 */
package com.android.wathl.mygame;

public interface IFGetCountry {
    void ongetCountry(String countryCode);
}
