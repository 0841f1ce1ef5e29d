package com.brivovex.mobile.android.gameday.data;

import java.util.Map;

/**
 * getURL is the cache key, so equal params must give equal URLs and different data must give
 * different URLs. fetchAndParse is retried once by DataFetcher when it throws an IOException.
 */
public abstract class DataSource {
    /**
     * A DataSource implementation knows how to resolve some parameters into the
     * data it is identifying. In particular, it knows how to do two things:
     * 1) Return the URL that, when called, results in data being returned
     * 2) Fetches the data associated with that URL, and returns the parsed object.
     */
    long requestTimeout = 4000;
    /**
     * With the no-arg constructor, requestTimeout is 4000 ms and expires and maxElements are -1.
     */
    long expires = -1;
    int maxElements = -1;

    public DataSource() {
    }

    /**
     * Stores all three values as given, with no range check.
     */
    public DataSource(long requestTimeout, long expires, int maxElements) {
        this.requestTimeout = requestTimeout;
        this.expires = expires;
        this.maxElements = maxElements;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public int getMaxElements() {
        return maxElements;
    }

    public void setMaxElements(int maxElements) {
        this.maxElements = maxElements;
    }   

    // given the dataSourceParams map, return the URL so it can be uniquely identified
    // the url is used as the key for the cache
    public abstract String getURL(Map dataSourceParams) throws Exception;
    
    // abstract because each type of datasource connects differently
    // given the params, return data, either object or String
    public abstract Object fetchAndParse(String url, Map dataSourceParams) throws Exception;
}
