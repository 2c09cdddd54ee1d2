package com.socialnmobile.dav.gson;

import java.util.List;

// A WebDAV multistatus body
public class Multistatus {

    public List<Response> responses;
    public String responseDescription;

    // null when the body has no DAV: response
    public List<Response> getResponse() {
        return responses;
    }

    public String getResponseDescription() {
        return responseDescription;
    }
}
