// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom parameters attached to an order, in the order they were added.
 */
public final class CustomParameters {
    private final Map<String, Value> params;

    private CustomParameters(@NonNull Map<String, Value> params) {
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public @NonNull Map<String, Value> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }

    public static final class Builder {
        private final Map<String, Value> params = new LinkedHashMap<>();

        /** A later value for the same name replaces the earlier one. */
        public @NonNull Builder addParam(@NonNull String name, @NonNull Value value) {
            params.put(name, value);
            return this;
        }

        public @NonNull CustomParameters build() {
            return new CustomParameters(params);
        }
    }

    public abstract static class Value {
        private Value() {
        }

        /** A text value. Named String, so java.lang.String is spelled out inside it. */
        public static final class String extends Value {
            private final java.lang.String value;

            public String(@NonNull java.lang.String value) {
                this.value = value;
            }

            public @NonNull java.lang.String getValue() {
                return value;
            }

            @Override
            public java.lang.String toString() {
                return value;
            }
        }
    }
}
