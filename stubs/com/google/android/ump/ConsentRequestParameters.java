// Stand-in for the consent SDK's request parameters (an ad service no registry here serves).
package com.google.android.ump;

public class ConsentRequestParameters {
  final boolean tagForUnderAgeOfConsent;

  ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
    this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
  }

  public static class Builder {
    /**
     * Only the under-age tag is kept; the SDK builder also takes debug settings.
     */
    private boolean underAge;

    public Builder setTagForUnderAgeOfConsent(boolean underAge) {
      this.underAge = underAge;
      return this;
    }

    public ConsentRequestParameters build() {
      return new ConsentRequestParameters(underAge);
    }
  }
}
