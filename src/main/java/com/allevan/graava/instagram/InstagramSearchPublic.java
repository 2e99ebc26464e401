/*
 * Continues a public media search by building the next request from the last stored response and
 * passing the results through. It cuts the search short once that request counts ten or more
 * no-result requests.
 */
package com.allevan.graava.instagram;

import com.allevan.graava.instagram.model.InstagramMedia;
import com.allevan.graava.instagram.parser.InstagramParser;

public class InstagramSearchPublic extends InstagramSearch {

    InstagramParser.InstaResponse previousResponse;

    @Override
    public InstagramSearch continueSearch(InstagramAPI client, final InstagramAPIListener listener) {
        // previousResponse is set only after a successful page, so before that, or after errors,
        // there is nothing to continue and null is returned.
        if (previousResponse == null)
            return null;

        final InstagramParser.InstaRequest request = new InstagramParser.InstaRequest(previousResponse);
        InstagramSearchPublic search = InstagramPublic.publicMedia(request, new InstagramAPIListener() {
            @Override
            public void onResponse(InstagramMedia[] media, InstagramSearch search) {
                // This reads the cancelled flag of the search being continued, while the search
                // parameter is the new one returned below.
                if (!cancelled) {
                    // Ten or more no-result requests stop the search: the listener gets an empty
                    // array and the new search is marked completed.
                    if (request.numberOfNoResultRequests >= 10) {
                        search.completed = true;
                        listener.onResponse(new InstagramMedia[0], search);
                    } else {
                        listener.onResponse(media, search);
                    }
                }
            }
        });
        return search;
    }
}
