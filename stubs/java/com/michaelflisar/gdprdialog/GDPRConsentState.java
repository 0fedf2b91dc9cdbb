// Stand-in for the GDPR consent dialog library: a user's consent and where it was given.
package com.michaelflisar.gdprdialog;

public class GDPRConsentState {
    public enum GDPRConsent { UNKNOWN, NO_CONSENT, NON_PERSONAL_CONSENT_ONLY, PERSONAL_CONSENT }

    public enum GDPRLocation { UNDEFINED, IN_EAA_OR_UNKNOWN, NOT_IN_EAA }

    private final GDPRConsent consent;
    private final GDPRLocation location;

    public GDPRConsentState(GDPRConsent consent, GDPRLocation location) {
        this.consent = consent;
        this.location = location;
    }

    public GDPRConsent getConsent() {
        return consent;
    }

    public GDPRLocation getLocation() {
        return location;
    }
}
