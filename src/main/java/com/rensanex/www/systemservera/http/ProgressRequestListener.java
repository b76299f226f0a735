/*
 * Callback that receives the bytes written so far for a request, its total length and a done flag.
 */
package com.rensanex.www.systemservera.http;

public interface ProgressRequestListener {
    void onRequestProgress(long bytesWritten, long contentLength, boolean done);
}
