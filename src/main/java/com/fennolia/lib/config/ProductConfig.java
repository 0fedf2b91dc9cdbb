package com.fennolia.lib.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The SKUs of pro in one store.
 */
public final class ProductConfig {
    public final Set<String> skus;

    public ProductConfig() {
        this(new String[0]);
    }

    public ProductConfig(String[] skus) {
        this.skus = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(skus)));
    }
}
