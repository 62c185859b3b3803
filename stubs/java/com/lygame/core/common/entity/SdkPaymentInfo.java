/*
 * Stand-in for the publisher SDK's payment order (the SDK is not served): a builder that keeps
 * each field it is given and prints them as "SdkPaymentInfo{name=value, ...}".
 */
package com.lygame.core.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class SdkPaymentInfo {
    private final Map<String, String> fields;

    private SdkPaymentInfo(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getGameExt() {
        return fields.get("gameExt");
    }

    @Override
    public String toString() {
        return "SdkPaymentInfo" + fields;
    }

    public static class Builder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        private Builder put(String name, String value) {
            fields.put(name, value);
            return this;
        }

        public Builder gameOrderId(String v) { return put("gameOrderId", v); }
        public Builder gameExt(String v) { return put("gameExt", v); }
        public Builder productCode(String v) { return put("productCode", v); }
        public Builder amount(String v) { return put("amount", v); }
        public Builder currency(String v) { return put("currency", v); }

        public SdkPaymentInfo build() {
            return new SdkPaymentInfo(new LinkedHashMap<>(fields));
        }
    }
}
