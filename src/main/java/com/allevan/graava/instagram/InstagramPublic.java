/*
 * Runs one page request for public media through the shared InstagramParser and reports it to an
 * InstagramAPIListener. publicMedia returns an InstagramSearchPublic straight away. Unless that
 * search is cancelled, the parser callback then records whether more pages exist and keeps the raw
 * response. InstagramSearchPublic.continueSearch builds the next request from that response.
 */
package com.allevan.graava.instagram;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.allevan.graava.instagram.model.InstagramMedia;
import com.allevan.graava.instagram.parser.InstagramParser;
import com.allevan.graava.instagram.parser.functions.Action1;

public class InstagramPublic {
    private static final String TAG = InstagramPublic.class.getSimpleName();

    public static InstagramSearchPublic publicMedia(InstagramParser.InstaRequest request, final InstagramAPIListener listener) {
        final InstagramSearchPublic search = new InstagramSearchPublic();

        InstagramParser.sharedInstance.makeRequest(request, new Action1<InstagramParser.InstaResponse>() {
            @Override
            public void call(InstagramParser.InstaResponse response) {
                if (!search.cancelled) {
                    if (response.error == null) {
                        // Completed when no page info came back, or when it says there is no next
                        // page.
                        search.completed = (response.pageInfo == null || !response.pageInfo.hasNextPage);
                        search.previousResponse = response;
                        if (response.items != null) {
                            InstagramMedia[] items = new InstagramMedia[response.items.size()];
                            listener.onResponse(response.items.toArray(items), search);
                        } else {
                            listener.onResponse(new InstagramMedia[0], search);
                        }
                    } else {
                        // A parser error ends the search and passes the error text on as the error
                        // message.
                        search.completed = true;
                        search.errorMessage = response.error;
                        Crashlytics.getInstance().answers.logCustom(new CustomEvent("InstagramPublic.publicMedia: Instagram Parsing Error")
                                .putCustomAttribute("error", response.error));
                        listener.onResponse(null, search);
                    }
                }
            }
        });
        return search;
    }
}
