/*
 * Provides a process-wide, URL-keyed cache of fetched data, reached through static methods that
 * delegate to one instance built at class load. That instance's constructor schedules the reaper.
 * An asynchronous request is a Fetcher that first runs on the single peeker thread and answers
 * from the cache when it can. Otherwise the Fetcher resubmits itself to the two-thread fetcher
 * pool. The FutureWrapper given to the caller follows that hop, so a cancel reaches whichever task
 * is current. Synchronous and asynchronous fetches share getData, which picks cached or freshly
 * fetched data and stores the result with an expiry. The paused flag makes both the reaper and
 * Fetcher.run return without doing anything.
 */
package com.brivovex.mobile.android.gameday.data;

import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DataFetcher {
    /**
     * The DataFetcher has three ways of fetching data. One is fetchData,
     * which will fetch data and send a response to the indicated OnResponse
     * when fetched. The second is fetchDataNow, which is a synchronous call.
     * The third is peek, which will go into the cache, and check for data.
     * If nothing is found in cache, null is returned. PEEK is a synchronous method.
     *
     * When a DataSource is used to fetch data, each DataSource has a unique 'key' (its URL) that 
     * describes the data source, and incorporates any unique dataSourceParams used
     * for fetching data. The cache used by the DataFetcher keys off this key. 
     * Each key is associated with at most one element in the cache, holding 
     * the data fetched as well as its time of expiry.
     *
     * A reaper runs periodically, removing expired elements, and clears the whole
     * cache once it holds CACHE_MAX_SIZE elements.
     *
     * The order of retrieving data is: If the data is available in cache and it is not
     * expired (or expired data is accepted), we use it. If data isn't usable from the cache,
     * or we forceRefresh, or dontCache, then we fetch new data, cache it (if not dontCache), 
     * and return it.
     *
     * dontCache means fetch from server and return that data, but do not store it in the 
     * cache.
     */
	public static final String ELEMENT_EXPIRY_KEY = "expiryTimeInMillis"; 
	/**
	 * When the reaper finds 100 or more entries, it empties the whole cache, fresh entries
	 * included.
	 */
	public static final int CACHE_MAX_SIZE = 100;
	
    static final String TAG = "DataFetcher";
    private static final int NUM_THREADS = 2;

    /**
     * One thread runs the reaper. The first run is 60 seconds after construction, and each later
     * run starts 60 seconds after the previous one ends.
     */
    static ScheduledExecutorService reaperExecutor = Executors.newScheduledThreadPool(1);
    static Future reaperFuture;
    static int reaperRepeatTimeSeconds = 60;

    public static final Long CACHE_CLEAR_DATA_ONE_MINUTE = 60000L;
    public static final Long CACHE_CLEAR_DATA_FIVE_MINUTE = 5*CACHE_CLEAR_DATA_ONE_MINUTE;
    public static final Long CACHE_CLEAR_DATA_TEN_MINUTE = 10*CACHE_CLEAR_DATA_ONE_MINUTE;
    /**
     * 24*10*60 minutes is 14400 minutes, or 864,000,000 ms, which is ten days.
     */
    public static final Long CACHE_CLEAR_DATA_NEVER = 24*10*60*(CACHE_CLEAR_DATA_ONE_MINUTE);
    /**
     * putInCache returns without storing when given this value.
     */
    public static final Long CACHE_DONT_CACHE = 0L;

    public static boolean paused = false;
    
    /**
     * This counts total attempts, so 2 means one retry after an IOException.
     */
    static int MAX_CONNECT_COUNT = 2;

    /**
     * Stands for a task whose underlying Future is swapped when a Fetcher moves from the peeker to
     * the fetcher pool. The cancelled flag remembers a cancel made while no Future was set, and
     * setFuture applies it to the next Future.
     */
    public class FutureWrapper implements Future {
        Future future;
        boolean cancelled = false;

        public void setFuture(Future f) {
            if (isCancelled()) f.cancel(true);
            future = f;
        }

        public Future getFuture() {
            return future;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            return future != null ? future.cancel(mayInterruptIfRunning) : true;
        }

        public Object get() throws InterruptedException, ExecutionException {
            // Before a Future is set, or after a cancel, get throws InterruptedException rather
            // than waiting.
            if (isCancelled() || future == null) throw new InterruptedException();
            return future.get();
        }

        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (isCancelled() || future == null) throw new InterruptedException();
            return future.get(timeout, unit);
        }

        public boolean isCancelled() {
            return cancelled ? true : (future != null ? future.isCancelled() : false);
        }

        public boolean isDone() {
            // With no Future set, the wrapper reports itself done.
            return future != null ? future.isDone() : true;
        }
    }

    static final int STATE_PEEK = 0;
    static final int STATE_FETCH = 1;
    
    /**
     * expiryTime is fixed when the element is created. expired is set either by _expire or lazily
     * by getFromCache once the time has passed.
     */
    public class CacheElement {
		public Object data;
		boolean expired = false;
		long expiryTime;

		public CacheElement(Object data) {
			this.data = data;
			// With no timeout given, the element lives for CACHE_CLEAR_DATA_NEVER, which is ten
			// days from now.
			this.expiryTime = Calendar.getInstance().getTimeInMillis() + CACHE_CLEAR_DATA_NEVER;
		}
		
		public CacheElement(Object data, long timeout) {
			this.data = data;			
			// For example, a timeout of CACHE_CLEAR_DATA_FIVE_MINUTE (300000) gives an element
			// that expires five minutes after it is stored.
			this.expiryTime = Calendar.getInstance().getTimeInMillis() + timeout;
		}

		public boolean isExpired() {
			return expired;
		}

		public void setExpired(boolean expired) {
			this.expired = expired;
		}

		public long getExpiryTime() {
			return expiryTime;
		}

		public String toString() {
			return " expired=" + expired;
		}
	}    

    /**
     * Holding the map's lock while iterating keeps other threads from changing the map
     * mid-iteration. Removal goes through the iterator for the same reason.
     */
    Runnable reaperThread = new Runnable() {
        @Override
        public void run() {
        	if(paused) return;
            LogHelper.d(TAG, "Scheduled reaper thread running");
            LogHelper.d(TAG, "Size of cache before removal is:" + cache.size());
            if(cache == null || cache.size() == 0) return;
        	//If cache max size is reached...then remove all stuff from cache
        	if(cache.size() >= CACHE_MAX_SIZE){
        		synchronized (cache) {
					LogHelper.d(TAG, "going to remove all the elements");
					try{
						cache.clear();
					}catch (Exception e) {
						LogHelper.d(TAG, "Error while clearing all elements from cache:" + e);
					}
				}
        	}
        	else {
        		synchronized (cache) {
        		try {
		            Iterator<Map.Entry> itr = cache.entrySet().iterator();
		            while (itr.hasNext()) {
		                Map.Entry m = itr.next();
		                LogHelper.d(TAG, "Reaper thread:Element with key:" + m.getKey());
		                CacheElement ce = (CacheElement) m.getValue();
		                // An entry is kept only while it is unflagged and the current time is not
		                // yet past its expiryTime. Otherwise it is removed.
		                if (!ce.isExpired() && Calendar.getInstance().getTimeInMillis() <= ce.getExpiryTime()) continue;
		                synchronized (cache) {
		                	LogHelper.d(TAG, "going to remove element with key:" + m.getKey());
		                	try{
		                		itr.remove();
		                	}catch (Exception e) {
		                		LogHelper.d(TAG, "Error while removing from cache:" + e);
							}
		                }
		            }
        		} catch (Exception e) {
        			LogHelper.d(TAG, "Exception while Scheduled reaper thread:" + e);
				}
        		}
        	}
            LogHelper.d(TAG, "Size of cache after removal is:" + cache.size());
        }
    };

    /**
     * Built when the class initializes. The constructor cancels any earlier reaperFuture, so a
     * second DataFetcher leaves just one reaper schedule in place.
     */
    static DataFetcher instance = new DataFetcher();

    /**
     * Returns the CacheElement itself, or null, rather than its data. An element past its expiry
     * comes back flagged expired, not removed.
     */
    public static Object peek(DataSource ds, Map dataSourceParams) throws Exception {
        String url = ds.getURL(dataSourceParams);
        CacheElement ce = instance.getFromCache(url);
        return ce;
    }

    /**
     * The cache is still read first. Because the expiry is CACHE_DONT_CACHE, a freshly fetched
     * result is returned but not stored.
     */
    public static Object fetchDataNow(DataSource ds, Map dataSourceParams, boolean forceRefresh, boolean ignoreExpired) throws Exception {
        return instance.getData(ds, dataSourceParams, forceRefresh, ignoreExpired, false, CACHE_DONT_CACHE);
    }


    /**
     * A result fetched by this overload stays cached for ten days unless it is expired earlier.
     */
    public static Future fetchData(DataSource ds, Map dataSourceParams, OnResponse response, boolean forceRefresh, boolean ignoreExpired) {
        return instance._fetchData(ds, dataSourceParams, response, forceRefresh, ignoreExpired, CACHE_CLEAR_DATA_NEVER);
    }


    public static Future fetchDataDontCache(DataSource ds, Map dataSourceParams, OnResponse response) {
        return instance._fetchDataDontCache(ds, dataSourceParams, response);
    }
    
    public static Object fetchDataNow(DataSource ds, Map dataSourceParams, boolean forceRefresh, boolean ignoreExpired, Long cacheExpiryTimeMillis) throws Exception {
        return instance.getData(ds, dataSourceParams, forceRefresh, ignoreExpired, false, cacheExpiryTimeMillis);
    }
    
    public static Future fetchData(DataSource ds, Map dataSourceParams, OnResponse response, boolean forceRefresh, boolean ignoreExpired, Long cacheExpiryTimeMillis) {
        return instance._fetchData(ds, dataSourceParams, response, forceRefresh, ignoreExpired, cacheExpiryTimeMillis);
    }
    
    /**
     * Only flags the entry. It stays in the map until the reaper removes it, and reads with
     * ignoreExpired true still return it.
     */
    public static void expire(DataSource ds, Map dataSourceParams) {
        instance._expire(ds, dataSourceParams);
    }

    public static void clearCache() {
        instance._clearCache();
    }

    private void _clearCache() {
    	try{
    		cache.clear();
    	}    		
    	catch (Exception e) {
			LogHelper.e(TAG, "problem clearing cache",e);
		}
	}

	private void _expire(DataSource ds, Map dataSourceParams) {
    	try {
    		String url = ds.getURL(dataSourceParams);
    		CacheElement ce = getFromCache(url);
    		if (ce != null) ce.expired = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The wrapper is attached before submit, because the peeker thread may run the Fetcher at once
	 * and needs futureWrapper.
	 */
	private Future _fetchData(DataSource ds, Map dataSourceParams, OnResponse response, boolean forceRefresh, boolean ignoreExpired, Long cacheExpiryTimeMillis) {
        Fetcher fetcher = new Fetcher(ds, dataSourceParams, response, forceRefresh, ignoreExpired, cacheExpiryTimeMillis);
        FutureWrapper fw = new FutureWrapper();
        fetcher.setFutureWrapper(fw);
        fw.setFuture(peekerExecutor.submit(fetcher));
        return fw;
    }

    private Future _fetchDataDontCache(DataSource ds, Map dataSourceParams, OnResponse response) {
        // An expiry of 0 together with setDontCache means the Fetcher skips the cache lookup, and
        // getData never stores the result.
        Fetcher fetcher = new Fetcher(ds, dataSourceParams, response, false, false, new Long(0L));
        fetcher.setDontCache(true);
        FutureWrapper fw = new FutureWrapper();
        fetcher.setFutureWrapper(fw);
        fw.setFuture(peekerExecutor.submit(fetcher));
        return fw;
    }


    public DataFetcher() {
        if (reaperFuture != null) {
            reaperFuture.cancel(true);
        }
        reaperFuture = reaperExecutor.scheduleWithFixedDelay(reaperThread, 60, reaperRepeatTimeSeconds, TimeUnit.SECONDS);
    }


    private class Fetcher implements Runnable {
        boolean dontCache = false;
        int state =  STATE_PEEK;
        boolean success = false;
        Exception exception;
        Object response;
        DataSource dataSource;
        Map dataSourceParams;
        OnResponse onResponse;
        boolean forceRefresh;
        boolean ignoreExpired;
        Long cacheExpiryTimeMillis;
        FutureWrapper futureWrapper;
        
        public Fetcher(DataSource ds, Map dataSourceParams, OnResponse response, boolean forceRefresh, boolean ignoreExpired, Long cacheExpiryTimeMillis) {
            dataSource = ds;
            this.dataSourceParams = dataSourceParams;
            onResponse = response;
            this.forceRefresh = forceRefresh;
            this.ignoreExpired = ignoreExpired;
            this.cacheExpiryTimeMillis = cacheExpiryTimeMillis;
        }

        public void setDontCache(boolean dontCache) {
            this.dontCache = dontCache;
        }

        public void setFutureWrapper(FutureWrapper fw) {
            futureWrapper = fw;
        }

        /**
         * The cancellation check happens here, on the worker thread. With a Handler, the callback
         * is posted to that Handler's thread; without one, it runs on the current executor thread.
         */
        private void sendResponse() {
            if (!futureWrapper.isCancelled()) {
                if (onResponse.getHandler() != null) {
                    onResponse.getHandler().post(new Runnable() {
                            public void run() {
                                if (success) {
                                    onResponse.success(response, dataSourceParams);
                                } else {
                                    onResponse.failure(exception, dataSourceParams);
                                }
                            }
                        });
                } else if (success) {
                    onResponse.success(response, dataSourceParams);
                } else {
                    onResponse.failure(exception, dataSourceParams);
                }        
            } else {
                LogHelper.d(TAG,"future was cancelled!!!");
            }
        }

        /**
         * When paused, the method returns without any callback, so onResponse never hears about
         * this request.
         */
        public void run() {
        	if(paused){
    			return;
    		}
	         if (state == STATE_PEEK) {
	             if (forceRefresh || dontCache) { // fall through
	             } else {
	                 try {
	                     String url = dataSource.getURL(dataSourceParams);
	                     CacheElement ce = getFromCache(url);
	                     // A missing entry, or an expired one when expired data is not accepted,
	                     // falls through to the network fetch.
	                     if (ce == null || (ce.expired == true && !ignoreExpired)) { // fall through
	                     } else {
	                     	LogHelper.d(TAG," state_peek, sending response");
	                         // send response here
	                         response = ce.data;
	                         LogHelper.d(TAG, "response:" + response);
	                         success = true;
	                         sendResponse();
	                         return;
	                     }
	                 } catch (Exception e) {
	                     // A lookup failure records the exception and reports it through
	                     // onResponse.failure.
	                     exception = e;
	                     sendResponse();
	                     return;
	                 }
	             }
	
	             // fall through to FETCH
	             futureWrapper.setFuture(null);
	             state = STATE_FETCH;
	             // The same Fetcher is resubmitted with its fields intact. The state change makes
	             // this second run do the fetch.
	             futureWrapper.setFuture(fetcherExecutor.submit(this));
	         } else if (state == STATE_FETCH) {
	             try {
	                 // getData looks at the cache again, so an entry stored by another fetch in
	                 // the meantime can be returned without a network call.
	                 Object data = getData(dataSource, dataSourceParams, forceRefresh, ignoreExpired, dontCache, cacheExpiryTimeMillis); 
	                 success = true;
	                 response = data;
	             } catch (Exception e) {
	                 LogHelper.e(TAG, "Failure:", e);
	                 exception = e;
	             }
	
	         	LogHelper.d(TAG," state_fetch, sending response");
	
	             // send response here
	             sendResponse();
	         }
         }               
    }

    ExecutorService fetcherExecutor = Executors.newFixedThreadPool(NUM_THREADS);
    ExecutorService peekerExecutor = Executors.newFixedThreadPool(1);

    /**
     * Keyed by the URL from DataSource.getURL. Peeker, fetcher and reaper threads all use it, so
     * every access is synchronized on the map, and the reaper holds its lock while iterating.
     */
    Map cache = Collections.synchronizedMap(new HashMap());

    /**
     * A null expiry uses the ten-day default, and 0 skips storing. Any other value is milliseconds
     * from now.
     */
    private void putInCache(String url, Object data, Long expiryTimeMillis){
		if(expiryTimeMillis != null && expiryTimeMillis.equals(CACHE_DONT_CACHE)) return;
		
	    CacheElement ce;
		if(expiryTimeMillis == null) ce = new CacheElement(data);
		else ce = new CacheElement(data, expiryTimeMillis);
		LogHelper.d(TAG, "Putting in cache...with key:" + url);
		cache.put(url, ce);
		
    }
        
    private void putInCache(String url, Object data) {
		CacheElement ce = new CacheElement(data);
		cache.put(url, ce);
    }

    /**
     * Flags an element as expired once its time has passed, but never removes it. Removal is left
     * to the reaper.
     */
    private CacheElement getFromCache(String url) {
        LogHelper.d(TAG, "getFromCache url:" + url);
        CacheElement ce = (CacheElement) cache.get(url);
        if(ce != null){
        	if( Calendar.getInstance().getTimeInMillis() > ce.getExpiryTime()){
        		LogHelper.d(TAG, "Element expired for url:" + url);
        		ce.setExpired(true);
        	}
        }
        return ce;
    }

    /**
     * requestTimeout in ms is cast to int for both the connect and read timeouts. Each line read,
     * including the last, gets a trailing "\n".
     */
    private String getFile(String url, long requestTimeout) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection ucon = (HttpURLConnection) urlObj.openConnection();
        ucon.setConnectTimeout((int) requestTimeout);
        ucon.setReadTimeout((int) requestTimeout);
        InputStream is = ucon.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();       
    }

    private Object getData(DataSource dataSource, Map dataSourceParams, boolean forceRefresh, boolean ignoreExpired, boolean dontCache, Long cacheExpiryTimeMillis) throws Exception {
        String url = dataSource.getURL(dataSourceParams);
        LogHelper.d(TAG, "url is :" + url);
        Object data = null;
        CacheElement element = getFromCache(url); 
        // A fetch happens on forceRefresh, on dontCache, on a missing entry, or on an expired
        // entry when ignoreExpired is false. In every other case the cached data is returned.
        if (forceRefresh || element == null || (element.expired == true && !ignoreExpired) || dontCache) {
        	LogHelper.d("fetcher", " url=" + url + " not cached, forceRefresh=" + forceRefresh + " element=" + element);
        	int connectCount = 0;
        	//It will have to try at least once
    		while(connectCount < MAX_CONNECT_COUNT){
    			connectCount++;
	    		try {
					LogHelper.d(TAG, "connectCount:" + connectCount);
	            data = dataSource.fetchAndParse(url, dataSourceParams);
	            break;
				} catch (IOException e) {
					if(connectCount >= MAX_CONNECT_COUNT){
						LogHelper.e(TAG, "Error while trying to fetch data:" + e);
						throw e;
					}
					LogHelper.d(TAG, "Error while trying to fetch data. Going to retry:" + e);
					continue;
				} 	    			
    		}
			LogHelper.d(TAG, "here in check condition");

			// Whatever fetchAndParse returned, null included, is stored under the URL, subject to
			// putInCache's expiry rules.
			if (!dontCache){
				putInCache(url, data, cacheExpiryTimeMillis);
        	}
        } else {
        	LogHelper.d("fetcher", "found in cache");
            data = element.data;
        }
        LogHelper.d(TAG, "data = " + data);
        return data;
    }

}
