/*
 * Sends a DataObject to the service bus as a SOAP 1.1 request and turns the reply back into a
 * DataObject. XMLUtil serializes the input to XML, which is wrapped with the target service and
 * operation names and sent to the proxy method named in PubInfo. XMLUtil then parses the response
 * text.
 */
package com.solvovex.sixxcx.Util;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class LesbUtil {
    /**
     * Shared by every call and replaced on each one.
     */
    private static SoapObject so;

    public static DataObject invokeService(DataObject pdo, String serviceName, String operationName) throws Exception {
        try {
            String xmlStr = XMLUtil.DataObjectToXmlString(pdo);
            so = new SoapObject(PubInfo.ESB_NS, PubInfo.ESB_SERVICE_METHOD);
            so.addProperty("serviceName", serviceName);
            so.addProperty("operationName", operationName);
            so.addProperty("xmlPara", xmlStr);
            so.addProperty("serviceProxyNameSpace", "http://serviceproxy.vendor.example");
            so.addProperty("serviceMethod", "invokeService");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = so;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(so);
            String url = PubInfo.ESB_ADDRESS + "/services/uddi";
            // connectTime is in seconds, so the default of 2 becomes 2000 here.
            HttpTransportSEWithWaitTime httpTransport = new HttpTransportSEWithWaitTime(url, PubInfo.connectTime * 1000);
            httpTransport.debug = false;
            httpTransport.call(PubInfo.ESB_NS + "/" + PubInfo.ESB_SERVICE_METHOD, envelope);
            String strResult = envelope.getResponse().toString();
            return XMLUtil.xmlStringToDataObject(strResult);
        } catch (Exception e) {
            Log.e("error whith dwlesb", e.toString() + e.getMessage());

            // Any failure is logged and rethrown wrapped, so callers see the original exception as
            // the cause.
            throw new Exception(e);
        }
    }
}
