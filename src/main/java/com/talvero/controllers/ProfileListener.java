/*
 * Declares one callback that receives a Profile to apply.
 */
package com.talvero.controllers;

import app.profile.Profile;

public interface ProfileListener
{
    void applyProfile(Profile p);
}
