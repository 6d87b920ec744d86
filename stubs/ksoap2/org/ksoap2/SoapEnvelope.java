package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope (the library is not available here), written from its
 * callers: only the SOAP 1.1 version constant and the envelope namespace.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
