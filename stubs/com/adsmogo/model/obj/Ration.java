/*
 * Stand-in for the mediation host's ration (one ad network's share): a plain stand-in with the
 * fields the adapters here read.
 */
package com.adsmogo.model.obj;

public class Ration {
    public String key;
    public boolean testmodel;
}
