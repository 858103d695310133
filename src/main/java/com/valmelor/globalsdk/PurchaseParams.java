/*
 * Collects a purchase's fields through a chained builder. The nested Build takes the product id in
 * its constructor, and each setter writes one field on the single instance it holds and returns
 * the builder. The private constructor leaves the builder as the only way to make one.
 */
package com.valmelor.globalsdk;

import androidx.annotation.Keep;

/**
 * What the game buys; made with {@link Build}.
 */
@Keep
public class PurchaseParams {
    private String pid;
    private String orderId;
    private String productName;
    private String serverName;
    private String payCallbackUrl;
    private String payload;

    private PurchaseParams() {
    }

    @Keep
    public static class Build {
        private final PurchaseParams params = new PurchaseParams();

        public Build(String pid) {
            params.pid = pid;
        }

        public Build setOrderId(String orderId) {
            params.orderId = orderId;
            return this;
        }

        public Build setProductName(String productName) {
            params.productName = productName;
            return this;
        }

        public Build setServerName(String serverName) {
            params.serverName = serverName;
            return this;
        }

        public Build setPayCallbackUrl(String payCallbackUrl) {
            params.payCallbackUrl = payCallbackUrl;
            return this;
        }

        public Build setPayload(String payload) {
            params.payload = payload;
            return this;
        }

        /**
         * Returns the held instance itself, not a copy, so setters called afterwards still change
         * it and a second build() gives the same object.
         */
        public PurchaseParams build() {
            return params;
        }
    }
}
