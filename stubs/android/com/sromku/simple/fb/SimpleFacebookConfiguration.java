// Stand-in for Simple Facebook: the app id, namespace and permissions the app configures (kept
// only; login needs a configuration to be set).
package com.sromku.simple.fb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builder gathers the app id, namespace and permissions, cloning the array it is given (empty by
 * default); build wraps them read-only.
 */
public class SimpleFacebookConfiguration {

    private final String appId;
    private final String namespace;
    private final List<Permission> permissions;

    private SimpleFacebookConfiguration(Builder builder) {
        this.appId = builder.appId;
        this.namespace = builder.namespace;
        this.permissions = Collections.unmodifiableList(Arrays.asList(builder.permissions));
    }

    public static class Builder {
        private String appId;
        private String namespace;
        private Permission[] permissions = new Permission[0];

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            this.permissions = permissions.clone();
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
