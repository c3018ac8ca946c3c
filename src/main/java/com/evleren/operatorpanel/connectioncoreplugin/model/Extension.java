/*
 * Pairs an owning Profile with an extension string, both fixed when built; Profile creates one
 * from its settings value.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

/** A phone extension of a profile. */
public class Extension {
    private Profile profile = null;
    private String extension = null;

    public Extension(Profile profile, String extension) {
        this.profile = profile;
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public Profile getProfile() {
        return profile;
    }
}
