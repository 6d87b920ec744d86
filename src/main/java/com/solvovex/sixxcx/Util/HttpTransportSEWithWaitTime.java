/*
 * Sends a SOAP 1.1 request. call serializes the envelope, POSTs it with a quoted SOAPAction header
 * and a fixed Content-Length, and then hands the reply stream to the envelope to parse. One
 * timeout value bounds both connecting and reading.
 */
package com.solvovex.sixxcx.Util;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SOAP 1.1 over HTTP POST with one time-out, in milliseconds, for both connecting and reading.
 */
public class HttpTransportSEWithWaitTime {
    private final String url;
    private final int timeout;
    public boolean debug;

    public HttpTransportSEWithWaitTime(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** Posts the envelope's request and lets the envelope parse the reply (a fault arrives with status 500). */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        // Serialized before connecting, so the exact length is known for fixed-length streaming.
        byte[] request = envelope.toBytes();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The action is wrapped in double quotes, as SOAP 1.1 expects.
            con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            // Sends a Content-Length header and streams the body without buffering it inside the
            // connection.
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            int status = con.getResponseCode();
            // For statuses of 400 and above, the error stream is read, so a fault body is parsed
            // by the envelope instead of getInputStream throwing.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            // getErrorStream can return null when the server sent no body.
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream reply = in) {
                envelope.parse(reply);
            }
        } finally {
            // Runs on every path, including parse errors, so no connection is left open.
            con.disconnect();
        }
    }
}
