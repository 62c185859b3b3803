/*
 * Stand-in for the publisher SDK's role record (the SDK is not served): a builder that keeps each
 * field it is given, in order, and prints them as "RoleInfo{name=value, ...}".
 */
package com.lygame.core.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class RoleInfo {
    private final Map<String, Object> fields;

    private RoleInfo(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "RoleInfo" + fields;
    }

    public static class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            fields.put(name, value);
            return this;
        }

        public Builder serverId(String v) { return put("serverId", v); }
        public Builder serverName(String v) { return put("serverName", v); }
        public Builder platformUId(String v) { return put("platformUId", v); }
        public Builder roleId(String v) { return put("roleId", v); }
        public Builder roleName(String v) { return put("roleName", v); }
        public Builder roleLevel(int v) { return put("roleLevel", v); }
        public Builder vipLevel(int v) { return put("vipLevel", v); }
        public Builder roleCTime(long v) { return put("roleCTime", v); }
        public Builder loginTime(long v) { return put("loginTime", v); }
        public Builder logoutTime(long v) { return put("logoutTime", v); }
        public Builder onlineTime(long v) { return put("onlineTime", v); }
        public Builder guildId(String v) { return put("guildId", v); }
        public Builder guildName(String v) { return put("guildName", v); }
        public Builder guildLevel(int v) { return put("guildLevel", v); }
        public Builder guildLeaderUserId(String v) { return put("guildLeaderUserId", v); }
        public Builder guildLeaderRoleId(String v) { return put("guildLeaderRoleId", v); }
        public Builder guildLeaderName(String v) { return put("guildLeaderName", v); }

        public RoleInfo build() {
            return new RoleInfo(new LinkedHashMap<>(fields));
        }
    }
}
