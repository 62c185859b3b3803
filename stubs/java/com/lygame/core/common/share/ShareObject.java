/*
 * Stand-in for the publisher SDK's share request (the SDK is not served): a builder that keeps
 * each field it is given and prints them as "ShareObject{name=value, ...}".
 */
package com.lygame.core.common.share;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareObject {
    private final Map<String, Object> fields;

    private ShareObject(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "ShareObject" + fields;
    }

    public static class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            fields.put(name, value);
            return this;
        }

        public Builder sharePlatform(String v) { return put("sharePlatform", v); }
        public Builder title(String v) { return put("title", v); }
        public Builder des(String v) { return put("des", v); }
        public Builder shareUrl(String v) { return put("shareUrl", v); }
        public Builder imgPath(String v) { return put("imgPath", v); }
        public Builder imgUrl(String v) { return put("imgUrl", v); }
        public Builder extra(Object v) { return put("extra", v); }

        public ShareObject build() {
            return new ShareObject(new LinkedHashMap<>(fields));
        }
    }
}
