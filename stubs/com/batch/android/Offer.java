// Stand-in for the Batch SDK: an offer, its features and its additional parameters.
package com.batch.android;

import java.util.Map;
import java.util.Set;

public class Offer {
    private final Set<String> features;
    private final Map<String, String> parameters;

    public Offer(Set<String> features, Map<String, String> parameters) {
        this.features = features;
        this.parameters = parameters;
    }

    public boolean containsFeature(String reference) {
        return features.contains(reference);
    }

    public Map<String, String> getOfferAdditionalParameters() {
        return parameters;
    }
}
