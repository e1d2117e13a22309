/*
 * Checks that profiles survive a round trip through the app's storage and that the profile name
 * list is ordered by recent use. A sample profile with several settings changed is saved through a
 * ProfileRegistry, whose callback the save helper waits for. It is then read back both directly
 * with V1ProfileDao and through a freshly built registry. The second test fills a registry, marks
 * some profiles recent and checks the resulting name list.
 */
package com.talvero.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.band.IntRange;
import app.logic.LogicMode;
import app.profile.Profile;
import app.radar.model.Band;

import com.talvero.database.V1ProfileDao;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProfilePersistenceTest {

    /**
     * Each call builds a new Profile, so two samples of the same name are separate objects. The Ka
     * alert list of the custom boxes must hold at least two entries for get(1) to succeed.
     */
    static Profile sample(String name) {
        Profile profile = new Profile(4.1, name, new byte[]{-1, -2, -3, -4, 12, 0}, Arrays.asList(new IntRange(33900, 34100), new IntRange(24050, 24250)));
        profile.setLogicMode(LogicMode.LogicKa);
        profile.setDarkMode(true);
        profile.setAlertPersistence(true);
        profile.getSavvySettings().speedThreshold = 40;
        profile.getSavvySettings().thresholdOverride = true;
        profile.getCustomBoxes().getAlerts(Band.Ka).get(1).muted = true;
        return profile;
    }

    /**
     * Polls for the save callback up to 500 times at 10 ms, about five seconds in all. Each round
     * runs the paused main looper so that a callback posted there can fire. On timeout it returns
     * null, which the caller's assertNotNull then reports.
     */
    static Profile save(Context context, ProfileRegistry registry, Profile profile) throws InterruptedException {
        Profile[] saved = new Profile[1];
        registry.saveAndNotify(context, profile, p -> saved[0] = p);
        for (int i = 0; i < 500 && saved[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return saved[0];
    }

    @Test
    public void savedProfileReadsBackFromTheDatabase() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ProfileRegistry registry = new ProfileRegistry(context);
        Profile profile = sample("Highway");

        Profile saved = save(context, registry, profile);
        assertNotNull(saved);
        // A positive id shows that the saved profile was given an id by the save.
        assertTrue(saved.getId() > 0);

        List<Profile> stored = new V1ProfileDao(context).getAll();
        assertEquals(1, stored.size());
        assertEquals(profile, stored.get(0));
        assertTrue(stored.get(0).matches(profile, false));
        // A new registry built on the same context must list exactly what the DAO reads.
        assertEquals(stored, new ProfileRegistry(context).getProfiles());

        // A second save of the same profile updates its row.
        profile.setDarkMode(false);
        save(context, registry, profile);
        // A single element holding the changed profile shows the second save replaced the row
        // rather than adding one, and that dark mode off was stored.
        assertEquals(Arrays.asList(profile), new V1ProfileDao(context).getAll());
    }

    @Test
    public void recentProfilesComeFirstAfterTheFactoryDefault() {
        Context context = RuntimeEnvironment.getApplication();
        ProfileRegistry registry = new ProfileRegistry(context);
        for (String name : new String[]{"A", "B", "C"}) {
            registry.upsertProfile(null, sample(name));
        }
        registry.addRecentProfile(context, sample("C"));
        registry.addRecentProfile(context, sample("A"));
        Profile factory = sample("x");
        factory.setName("Factory Default Profile");
        registry.addRecentProfile(context, factory);

        // Recents were added as C, then A, then the factory profile, so most recent first gives
        // the factory entry, A, C. B was never marked recent, so it comes last.
        assertEquals(Arrays.asList("Factory Default Profile", "A", "C", "B"), registry.getProfileNamesWithDefault(context));
    }
}
