/*
 * Stand-in for the Facebook Android SDK (a sign-in service that is not rebuilt here): a plain
 * replacement for the members the app calls. See Session for how sign-in behaves.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (graphObject == null ? "no graph object" : graphObject.getInnerJSONObject()) + "}";
    }
}
