/*
 * Stand-in for the Facebook Android SDK (a sign-in service that is not rebuilt here): a plain
 * replacement for the members the app calls. See Session for how sign-in behaves.
 */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Runs its requests off the UI thread and calls each request's callback on it. */
public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

    private final Request[] requests;

    RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (int i = 0; i < requests.length; i++) {
            if (requests[i].getCallback() != null) {
                requests[i].getCallback().onCompleted(responses.get(i));
            }
        }
    }
}
