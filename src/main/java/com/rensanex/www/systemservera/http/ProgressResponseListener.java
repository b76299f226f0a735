/*
 * Callback that receives the bytes read so far for a response, its total length and a done flag.
 */
package com.rensanex.www.systemservera.http;

public interface ProgressResponseListener {
    void onResponseProgress(long bytesRead, long contentLength, boolean done);
}
