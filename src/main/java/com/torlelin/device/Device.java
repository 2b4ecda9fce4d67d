/*
 * Wraps one phone from the bridge and derives everything from the phone's attribute map, reading
 * it afresh on each call: name, version and platform come from its "name", "version" and "os"
 * keys. Selection queries are XPath expressions run over a one-element XML document built from
 * those attributes. Reservation is a per-device lock on a client id, guarded by the object's
 * monitor so that reserve, release and getOwner agree on one owner.
 */
package com.torlelin.device;

import com.torlelin.device.bridge.Phone;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** One attached device: its attributes, its type and the client that holds it. */
public class Device {

    private final Phone phone;
    /**
     * Id of the client holding the device; null while it is free.
     */
    private String owner;

    public Device(Phone phone) {
        this.phone = phone;
    }

    public String getSerialNumber() {
        return phone.serial();
    }

    /** A readable "name (serial)". */
    public Object getDeviceInfo() {
        return getName() + " (" + getSerialNumber() + ")";
    }

    public DeviceType getDeviceType() {
        // Only an exact "ios" gives IOS; any other value, or no "os" key, counts as ANDROID.
        return "ios".equals(getAttributes().get("os")) ? DeviceType.IOS : DeviceType.ANDROID;
    }

    public String getName() {
        return getAttributes().get("name");
    }

    /** The platform name as users read it: "Android" or "iOS". */
    public String getOs() {
        return getDeviceType() == DeviceType.IOS ? "iOS" : "Android";
    }

    public String getVersion() {
        return getAttributes().get("version");
    }

    public Map<String, String> getAttributes() {
        return phone.attributes();
    }

    public Phone getPhone() {
        return phone;
    }

    /** Evaluates an XPath boolean over the device's attributes; a blank query matches every device. */
    public boolean matches(String xpathQuery) {
        // A null or all-whitespace query skips building the document.
        if (xpathQuery == null || xpathQuery.trim().isEmpty()) {
            return true;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element device = doc.createElement("device");
            // Each attribute becomes an attribute of the root element, so "@os='ios' and
            // @version='9.1'" is true for attributes {os=ios, version=9.1}; a key that is not a
            // legal XML name makes setAttribute throw, which ends up as IllegalStateException.
            getAttributes().forEach(device::setAttribute);
            doc.appendChild(device);
            // BOOLEAN makes XPath convert the result, so a bare query like "@name" is true when
            // that attribute exists.
            return (Boolean) XPathFactory.newInstance().newXPath().evaluate(xpathQuery, device, XPathConstants.BOOLEAN);
        } catch (XPathExpressionException e) {
            // A malformed query is the caller's error; every other failure, such as a parser setup
            // problem, becomes IllegalStateException.
            throw new IllegalArgumentException("Bad device query: " + xpathQuery, e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds the device to the client: true when it was free or already this client's. */
    public synchronized boolean reserve(String clientId) {
        // Reserving again with the same id succeeds and changes nothing; a null id on a free
        // device returns true yet leaves it free.
        if (owner == null || owner.equals(clientId)) {
            owner = clientId;
            return true;
        }
        return false;
    }

    /** Frees the device when this client holds it. */
    public synchronized void release(String clientId) {
        // A release by any other client, or with null, is ignored.
        if (clientId != null && clientId.equals(owner)) {
            owner = null;
        }
    }

    public synchronized String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return String.valueOf(getDeviceInfo());
    }
}
