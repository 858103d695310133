package com.valmelor.globalsdk.internal;

import com.google.gson.Gson;
import com.valmelor.globalsdk.PurchaseParams;

/**
 * Turns PurchaseParams into the JSON the pay plugin reads.
 */
public final class PurchaseParamsSerializer {

    public static String toJson(PurchaseParams pp) {
        // Gson reads the private fields directly. Null fields are left out of the JSON by default.
        return new Gson().toJson(pp);
    }
}
