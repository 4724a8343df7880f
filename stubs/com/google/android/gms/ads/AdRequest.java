/*
 * Stand-in for Google Mobile Ads' AdRequest and its Builder: what an ad load asks for (gender,
 * test devices); the placeholder ads log it, no ad server reads it.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One ad request, built by {@link Builder}.
 */
public class AdRequest
{
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final int gender;
    private final Set<String> testDevices;

    private AdRequest(int gender, Set<String> testDevices)
    {
        this.gender = gender;
        this.testDevices = Collections.unmodifiableSet(testDevices);
    }

    @Override
    public String toString()
    {
        return "AdRequest(gender=" + gender + ", testDevices=" + testDevices + ")";
    }

    public static class Builder
    {
        // 0 leaves the gender unset.
        private int gender = 0;
        private final Set<String> testDevices = new LinkedHashSet<String>();

        public Builder setGender(int gender)
        {
            this.gender = gender;
            return this;
        }

        public Builder addTestDevice(String deviceId)
        {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(gender, new LinkedHashSet<String>(testDevices));
        }
    }
}
