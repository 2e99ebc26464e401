package com.allevan.graava;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric (robolectric.properties names it): Graava as it is, on a host without Google's
 * advertising-id service, which the Facebook SDK binds to while it starts.
 */
public class TestGraava extends Graava {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
