/*
 * Small replacement for the Cling UPnP library (not served): searches devices over SSDP, reads their descriptions over HTTP into the registry and runs SOAP actions. Searches go to SEARCH_HOST:SEARCH_PORT, the standard multicast group unless set.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.message.header.UpnpHeader;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class ControlPoint {

    public static String SEARCH_HOST = "239.255.255.250";
    public static int SEARCH_PORT = 1900;
    /** How long a search listens for answers. */
    private static final int SEARCH_MILLIS = 3000;
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");

    private final Registry mRegistry;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public ControlPoint(Registry registry) {
        mRegistry = registry;
    }

    public void search() {
        search("ssdp:all");
    }

    public void search(UpnpHeader header) {
        search(header.getString());
    }

    /**
     * Each search sends one M-SEARCH and reads answers for three seconds, fetching each LOCATION's
     * description at once on the same worker thread. Cling also learns devices from NOTIFY
     * announcements; this control point sees only answers to its own searches.
     */
    private void search(final String target) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + SEARCH_HOST + ":" + SEARCH_PORT + "\r\n"
                        + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + target + "\r\n\r\n";
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(SEARCH_HOST), SEARCH_PORT));
                    long end = System.currentTimeMillis() + SEARCH_MILLIS;
                    byte[] buffer = new byte[2048];
                    while (System.currentTimeMillis() < end) {
                        socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(answer);
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                        Matcher m = LOCATION.matcher(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII));
                        if (m.find()) {
                            readDescription(new URL(m.group(1)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void readDescription(URL location) {
        try {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            try (InputStream in = connection.getInputStream()) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                Element device = (Element) doc.getElementsByTagName("device").item(0);
                RemoteDevice remote = new RemoteDevice(location, text(device, "UDN"), text(device, "deviceType"),
                        text(device, "friendlyName"), text(device, "manufacturer"));
                // getElementsByTagName searches all descendants, so the services of embedded
                // devices are added to the root device too. Cling keeps embedded devices as
                // devices of their own, each with its own services.
                NodeList services = device.getElementsByTagName("service");
                for (int i = 0; i < services.getLength(); i++) {
                    Element service = (Element) services.item(i);
                    remote.addService(text(service, "serviceType"), text(service, "serviceId"),
                            new URL(location, text(service, "controlURL")));
                }
                mRegistry.addDevice(remote);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /** Posts the action to its service's control URL and hands the outputs to the callback. */
    public void execute(final ActionCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ActionInvocation invocation = callback.getActionInvocation();
                String serviceType = invocation.getAction().getService().getServiceType().toString();
                String name = invocation.getAction().getName();
                StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name + " xmlns:u=\"" + serviceType + "\">");
                for (java.util.Map.Entry<String, Object> input : invocation.getInputMap().entrySet()) {
                    body.append('<').append(input.getKey()).append('>')
                            .append(String.valueOf(input.getValue()).replace("&", "&amp;").replace("<", "&lt;"))
                            .append("</").append(input.getKey()).append('>');
                }
                body.append("</u:").append(name).append("></s:Body></s:Envelope>");
                try {
                    HttpURLConnection connection = (HttpURLConnection) invocation.getAction().getService().getControlURL().openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                    connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + name + "\"");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // Any status but 200 fails with just "HTTP" and the status, including a UPnP
                    // SOAP fault, which comes with 500. Cling reads the fault's UPnP error code
                    // and description into the failure.
                    if (status != 200) {
                        callback.failure(invocation, new UpnpResponse(status, connection.getResponseMessage()), "HTTP " + status);
                        return;
                    }
                    byte[] answer;
                    try (InputStream in = connection.getInputStream()) {
                        answer = in.readAllBytes();
                    }
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
                    Node response = doc.getElementsByTagNameNS("*", name + "Response").item(0);
                    for (Node output = response == null ? null : response.getFirstChild(); output != null; output = output.getNextSibling()) {
                        if (output instanceof Element) {
                            invocation.setOutput(output.getLocalName() != null ? output.getLocalName() : output.getNodeName(), output.getTextContent());
                        }
                    }
                    callback.success(invocation);
                } catch (Exception e) {
                    callback.failure(invocation, null, e.getMessage());
                }
            }
        });
    }
}
