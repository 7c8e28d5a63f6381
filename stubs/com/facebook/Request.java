/*
 * Stand-in for the Facebook Android SDK (a sign-in service that is not rebuilt here): a plain
 * replacement for the members the app calls. See Session for how sign-in behaves.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph request. Only "/me" of an open session answers: with the JSON of the signed-in user
 * given in the "facebook.me" system property. Otherwise the response carries no graph object.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    Response executeAndWait() {
        String me = System.getProperty("facebook.me");
        if (session == null || !session.isOpened() || !"/me".equals(graphPath) || me == null) {
            return new Response(null);
        }
        try {
            return new Response(new GraphObject(new JSONObject(me)));
        } catch (JSONException e) {
            return new Response(null);
        }
    }

    Callback getCallback() {
        return callback;
    }
}
