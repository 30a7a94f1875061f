package com.zalmelix.hitec_for_parents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;
import com.zalmelix.portal.PortalServer;

import org.robolectric.Robolectric;

/**
 * The Android host's part that Robolectric leaves out, for the start and the tests: the portal
 * replacement on 127.0.0.1 with the app pointed at it (api.server), Firebase's init provider run
 * at start as a device runs it, and Firebase Sessions' bound service answering its binding.
 */
public class Host {

    public static PortalServer portal;

    public static void start() throws Exception {
        if (portal == null) {
            portal = PortalServer.start(0);
            System.setProperty("api.server", portal.getBaseUrl());
        }
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, SessionLifecycleService.class),
                Robolectric.buildService(SessionLifecycleService.class).create().get().onBind(new Intent()));
        Robolectric.setupContentProvider(FirebaseInitProvider.class, application.getPackageName() + ".firebaseinitprovider");
    }
}
