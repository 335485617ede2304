/*
 * Holds one accepted app version string through a plain getter and setter; it starts as null.
 */
package com.fensazo.crossandlight;

public class JJRAcceptedAppVersions {
    private String mAcceptedVersion;

    public String getAcceptedVersion()
    {
        return mAcceptedVersion;
    }

    public void setAcceptedVersion(String acceptedVersion)
    {
        mAcceptedVersion = acceptedVersion;
    }
}
