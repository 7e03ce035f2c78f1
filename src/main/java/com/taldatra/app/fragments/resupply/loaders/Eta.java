/*
 * Holds one eta value as a long, fixed at construction.
 */
package com.taldatra.app.fragments.resupply.loaders;

public class Eta {

    private final long mEta;


    public Eta(long eta){
        mEta = eta;
    }

    public long getEta(){
        return mEta;
    }

}
