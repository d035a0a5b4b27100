/*
 * Holds the outcome of a web-service call, which callers fill through setters: a result code, a
 * status number, returned data, an exception and an error code. toString names the result code.
 */
package com.elmelia.ads.chocolate;

class WebServiceResult {
    // 4 = NO_RESULT
    private int resultCode=4;
    private Object data=null;
    private Exception error=null;
    private int status=0;
    private LVDOConstants.LVDOErrorCode errorCode=null;

    int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    int getResultCode() {
        return resultCode;
    }

    void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    Object getData() {
        return data;
    }

    void setData(Object data) {
        this.data = data;
    }

    void setError(Exception error) {
        this.error = error;
    }

    LVDOConstants.LVDOErrorCode getErrorCode() {
        return errorCode;
    }

    void setErrorCode(LVDOConstants.LVDOErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString(){
        // Codes 0 to 5 each have a name; any other value, such as -1 or 6, prints UNDEFINED.
        switch(resultCode){
            case 0:
                return "WebServiceResult:SUCCESS";
            case 2:
                return "WebServiceResult:ERROR";
            case 1:
                return "WebServiceResult:ERROR_NETWORK_TIMEOUT";
            case 3:
                return "WebServiceResult:ERROR_NETWORK_NOT_AVAILABLE";
            case 5:
                return "WebServiceResult:ERROR_NETWORK_FAILED";
            case 4:
                return "WebServiceResult:NO_RESULT";
            default:
                return "WebServiceResult:UNDEFINED";
        }
    }
}
