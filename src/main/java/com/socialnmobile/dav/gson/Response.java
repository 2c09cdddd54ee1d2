package com.socialnmobile.dav.gson;

import java.util.Map;

import javax.xml.namespace.QName;

// One DAV: response of a multistatus
public class Response {

    public String href;
    // The text of each property in the response's 2xx propstats
    public Map<QName, String> props;
    public boolean collection;

    public String getHref() {
        return href;
    }

    public Map<QName, String> getProps() {
        return props;
    }

    public boolean isCollection() {
        return collection;
    }
}
