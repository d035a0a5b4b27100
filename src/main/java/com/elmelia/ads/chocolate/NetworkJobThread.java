package com.elmelia.ads.chocolate;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one HTTP request on its own thread. It retries after a 5 s timeout, at most twice, and
 * reports to the listener through finish.
 */
abstract class NetworkJobThread extends Thread {

    private final WebServiceResult result = new WebServiceResult();

    private long startTime;
    private ResultListener responseListener;
    private Timer timeoutTimer;
    private int retryCounter;
    private final String url;

    NetworkJobThread(ResultListener responseListener, String url, int resultCode) {
        this.responseListener = responseListener;
        this.url = url;
        result.setStatus(resultCode);
    }

    public void execute() {
        start();
    }

    @Override
    public void run() {
        // Each failure path records a result code: 2 internal error, 1 retries exhausted, 3 no
        // connectivity.
        if (LVDOAdUtil.isLowMemory()) {
            ChocolateLogger.e(NetworkJobThread.class.getSimpleName(), "low memory, do not attempt mediation");
            fail(2, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, null);
            return;
        }

        if (retryCounter >= 2) {
            //Report error back
            fail(1, LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);  //connection Error
            return;
        }

        //Check for Internet Connection Before doing a network call...if no connection then return error
        // & if there is a connection...go ahead with ping
        if (!LVDOAdUtil.isInternetAvailable(Chocolate.getApplicationContext())) {
            //No Connection.
            fail(3, LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null); //no Connection to Internet
            return;
        }

        //Start counting the timer
        startTime = startTime == 0 ? System.currentTimeMillis() : startTime;

        //this timer will start the timeout thread and stop it once this ping call is completed
        startTimeoutTimer();

        try {
            doRequest();

        } catch (IOException e) {
            ChocolateLogger.e(NetworkJobThread.class.getSimpleName(), "NetworkHandler failed 1: " + e);
        } catch (Exception e) {
            ChocolateLogger.e(NetworkJobThread.class.getSimpleName(), "NetworkHandler failed 2: ", e);
            fail(2, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, e);
        }
    }

    private void startTimeoutTimer() {
        final int timeout = 5000;
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                // Result code 4 means still pending. Any other code means finish or fail already
                // ran, so no retry happens.
                if (result.getResultCode() != 4) { //already finished
                    ChocolateLogger.d(NetworkJobThread.class.getSimpleName(), "TimerTask web service finished already. Do nothing. " + result);
                    return;
                }

                ChocolateLogger.d(NetworkJobThread.class.getSimpleName(), "TimerTask encountered timeout. Retry. " + result);
                retry();
            }
        };

        // A retry replaces the timer whose task started it; the old one's thread ends here.
        if (timeoutTimer != null) timeoutTimer.cancel();
        timeoutTimer = new Timer();
        //Start timerThread.. STOP IT... once the thread completes
        timeoutTimer.schedule(timerTask, timeout);
        ChocolateLogger.d(NetworkJobThread.class.getSimpleName(), "TimerTask started " + result);
    }

    /**
     * The retry runs on a worker thread and re-enters run(), which increments the counter first.
     * On the third entry the counter is 2, so it fails with a network error.
     */
    private void retry() {
        LVDOAdUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                retryCounter++;
                ChocolateLogger.d(NetworkJobThread.class.getSimpleName(), "Retrying NetworkHandler retryCounter: " + retryCounter);
                NetworkJobThread.this.run();
            }
        });
    }

    private void doRequest() throws Exception {
        String response = sendRequest(url);

        // A slow first request and its retry can both get here: the lock lets one of them fill the
        // result and notify, and the listener it drops makes the other skip both.
        synchronized (result) {
            if (responseListener != null) {
                handleResponse(response, result);
            }

            finish();
        }
    }

    abstract String sendRequest(String url) throws Exception;

    abstract void handleResponse(String response, WebServiceResult webServiceResult);

    private void fail(int resultCode, LVDOConstants.LVDOErrorCode errorCode, Exception error) {
        synchronized (result) {
            result.setResultCode(resultCode);
            result.setErrorCode(errorCode);
            result.setError(error);

            finish();
        }
    }

    /**
     * Cancels the timer, notifies the listener once, then drops the listener so later calls notify
     * nobody.
     */
    private void finish() {

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (responseListener != null) {
            responseListener.onResult(result);
        }

        ChocolateLogger.d(NetworkJobThread.class.getSimpleName(), "finish()  result: " + result
                + "  Total time: " + (System.currentTimeMillis() - startTime) + " remoteResponseHandler: "
                + responseListener);
        //Now set remote Handler to null; callers hold the result's lock, so no other thread is in here
        responseListener = null;

    }

}
