/*
 * Stand-in for the mediation host's display settings: a plain stand-in with the fields the adapters
 * here read (colours as hex digits without '#').
 */
package com.adsmogo.model.obj;

public class Extra {
    public String bgColor;
    public String textColor;
}
