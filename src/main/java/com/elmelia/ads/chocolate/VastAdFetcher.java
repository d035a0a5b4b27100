/*
 * Fetches a VAST document on a background thread, follows wrapper redirects and reports the result
 * to an AdFetchListener on the UI thread. fetchAd first checks AdCache under its key and replays a
 * cached fetcher's parser without a request; otherwise it executes the task, whose doInBackground
 * checks connectivity and calls fetchWithWrappers. fetchVast loads one level, keeps the first
 * response text and the wrapper URL announced by the parser, and stores the parser in a field read
 * by the wrapper loop and onPostExecute. onPostExecute turns the flags and parser into one
 * listener call and caches successful fetchers.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.xmlpull.v1.XmlPullParserException;

class VastAdFetcher extends AsyncTask<String, Void, VASTXmlParser> {

    interface AdFetchListener {

        void onAdParsed(VASTXmlParser vastParser);

        void onError(LVDOConstants.LVDOErrorCode errorcode);

    }

    /**
     * Always the most recently fetched level, or null after a failure.
     */
    private VASTXmlParser parser;
    /**
     * Set by the parser's callback and not cleared between levels.
     */
    private String wrapperUrl;
    private WeakReference<Context> contextRef;
    private AdFetchListener listener;
    private int wrapperDepth;
    private String cacheKey;
    /**
     * Both flags are read in onPostExecute to choose the error reported.
     */
    private boolean isSecure = true;
    private boolean networkAvailable = true;

    /**
     * Text of the first response only; later wrapper levels never replace it.
     */
    private String originalVast;

    VastAdFetcher(Context context, String cacheKey, AdFetchListener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        wrapperDepth = 0;
        this.cacheKey = cacheKey;
    }

    private VASTXmlParser fetchVast(String url) {

        ChocolateLogger.d("ChocolateAdFetcher", "ChocolateAdFetcher.backgroundVastFetch() " + url);
        String response = null;
        try {

            // Plain HTTP is rejected as insecure
            if (url.startsWith("http:")) {
                isSecure = false;
                return null;
            } else if (url.startsWith("https")) {
                HttpMessage adResponse = new HttpMessage(url);
                response = adResponse.get();
            } else if (url.equals("test vast vpaid")) {
                response = LVDOAdUtil.getStringFromRawRes(contextRef.get(), R.raw.vast_vpaid);
            } else if (url.equals("test vast 2")) {
                response = LVDOAdUtil.getStringFromRawRes(contextRef.get(), R.raw.vast2);
            } else if (url.equals("test vast 4 in extension")) {
                response = LVDOAdUtil.getStringFromRawRes(contextRef.get(), R.raw.vast_verifications_extension);
            } else if (url.equals("test vast 4")) {
                response = LVDOAdUtil.getStringFromRawRes(contextRef.get(), R.raw.vast4);
            }


            // Responses of 32 characters or fewer are treated as no ad.
            if(response != null && response.length() > 32) {
                if (originalVast == null)
                    originalVast = response;

                parser = new VASTXmlParser(new VASTXmlParser.WrapperUrlListener() {
                    @Override
                    public void onWrapperUrl(String url) {
                        LVDOAdUtil.log("ChocolateAdFetcher", "Wrapper URL : " + url);
                        wrapperUrl = url;
                    }
                }, response);
            }
            else
                parser = null;
            contextRef = null;

        } catch (SocketTimeoutException e) {
            parser = null;
            ChocolateLogger.e("ChocolateAdFetcher", "SocketTimeoutException : " + e.getMessage());
        } catch (XmlPullParserException e) {
            parser = null;
            ChocolateLogger.e("ChocolateAdFetcher", "XmlPullParserException : " + e.getMessage());
        } catch (IOException e) {
            parser = null;
            ChocolateLogger.e("ChocolateAdFetcher", "IOException : " + e.getMessage());
        } catch (Exception e){
            parser = null;
            ChocolateLogger.e("ChocolateAdFetcher", "Exception : " + e.getMessage());
        }

        return parser;
    }

    /**
     * The last parser fetched stays the result (fetchVast keeps each one in the parser field);
     * each wrapper level adds its impressions to the level it points to.
     */
    VASTXmlParser fetchWithWrappers(String url) {

        parser = fetchVast(url);

        // If the first document announced no wrapper URL, it is returned as fetched.
        if (!TextUtils.isEmpty(wrapperUrl)) {
            VASTXmlParser wrapperParser = parser;
            // The test runs before the increment, so depths 0 to 5 pass and at most six wrapper
            // levels are fetched; a failed level makes wrapperParser null and ends the loop.
            while (wrapperParser != null && wrapperParser.hasWrapper() && wrapperDepth++ <= 5) {
                LVDOAdUtil.log("ChocolateAdFetcher", "Inside vastWrapperXmlParser.hasWrapper()");
                VASTXmlParser outer = wrapperParser;
                wrapperParser = fetchVast(wrapperUrl);
                LVDOAdUtil.log("ChocolateAdFetcher", "wrapper media file url: " + parser.getMediaFileUrl());

                if (wrapperParser != null) {
                    if (outer.getImpressions() != null) {
                        // parser is the same object as wrapperParser here, since fetchVast writes
                        // the field, so each outer level's impressions pile up on the newest
                        // level.
                        parser.addImpressions(outer.getImpressions());
                    }

                    if (wrapperParser.getMediaFileUrl() != null)
                        parser.setMediaFileUrl(wrapperParser.getMediaFileUrl());
                }
            }
        }

        return parser;

    }


    void fetchAd(final String url) {
        // On a cache hit the callback is posted to the UI thread with the cached parser and no
        // task runs.
        VastAdFetcher cached = AdCache.get(cacheKey);
        if(cached != null) {
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAdParsed(cached.parser);
                }
            });
            return;
        }

        // An AsyncTask instance can execute only once, so each fetch needs a new fetcher.
        execute(url);
    }

    @Override
    protected VASTXmlParser doInBackground(String... url) {
        try {

            // No connectivity skips the fetch and ends as NETWORK_ERROR.
            networkAvailable = LVDOAdUtil.isInternetAvailable(contextRef.get());
            if(networkAvailable) {
                return fetchWithWrappers(url[0]);
            }

            parser = null;
            ChocolateLogger.e("ChocolateAdFetcher", "isNetworkAvailable : false");
        }
        catch (Throwable t){
            parser = null;
            ChocolateLogger.e("ChocolateAdFetcher", "doInBackground failed : ", t);
        }
        return null;
    }

    protected void onPostExecute(final VASTXmlParser vastXmlParser) {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Order matters: an http URL also leaves parser null, yet it is reported as
                // SECURITY_ERROR because isSecure is tested first.
                if(!networkAvailable)
                    listener.onError(LVDOConstants.LVDOErrorCode.NETWORK_ERROR);

                else if(!isSecure)
                    listener.onError(LVDOConstants.LVDOErrorCode.SECURITY_ERROR);

                else if(parser == null)
                    listener.onError(LVDOConstants.LVDOErrorCode.NO_FILL);

                else if(parser.getMediaFileUrl() != null || parser.isVpaid){
                    // VPAID gets the outermost document text, not the last wrapper level's.
                    if(parser.isVpaid && originalVast != null) {
                        parser.vastXml = originalVast;
                        originalVast = null;
                    }
                    // Only successful fetchers are cached, so later fetchAd calls with this key
                    // reuse this parser.
                    AdCache.put(cacheKey, VastAdFetcher.this);
                    ChocolateLogger.d("ChocolateAdFetcher", "Parsed vast response. isVpaid: " + parser.isVpaid);
                    listener.onAdParsed(vastXmlParser);
                }

                else
                    listener.onError(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
        });
    }
}
