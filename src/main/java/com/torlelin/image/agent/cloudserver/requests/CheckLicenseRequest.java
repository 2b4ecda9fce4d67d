/*
 * Decides whether this client may use the cloud server, building the map that
 * controller.checkLicense receives. A missing server version denies access. A version accepted by
 * the "0.0"/"8.3" check, for an unrestricted client, is allowed at once. Otherwise the map gets
 * the restricted flag, product name and version, plus a MAC and IP found by scanning the network
 * interfaces; no MAC means denial.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;
import com.torlelin.image.agent.cloudserver.VersionUtils;
import com.torlelin.imagestudio.model.StudioProduct;
import com.torlelin.licenseutil.LicenseManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class CheckLicenseRequest implements CloudServerRequest {

    private static Logger _log = Logger.getLogger(RequestLogger.class);
    private CloudServerController controller;

    public CheckLicenseRequest(CloudServerController controller) {
        this.controller = controller;
    }

    public Object execute() {

        Map<String, String> iostats = new HashMap<>();

        String serverVer = null;
        // An exception here is only logged: serverVer stays null, and the null check below turns
        // it into a denial.
        try {
            serverVer = controller.getServerVersion();
        } catch (Exception e) {
            _log.error("getSuccessResult: exception", e);
        }

        if (serverVer == null) {
            _log.error("getSuccessResult: server version is null, returning cannot check license");
            return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        }

        // When VersionUtils accepts the version for these bounds and the client is unrestricted,
        // no product or network data is gathered or sent.
        boolean isOldVersion = VersionUtils.checkServerVer(serverVer, "0.0", "8.3");
        boolean isRestrictedClient = controller.isRestrictedClient();

        if (isOldVersion && !isRestrictedClient)
            return CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;

        iostats.put("isRestrictedClient", String.valueOf(isRestrictedClient));

        iostats.put("productName", StudioProduct.getInstance().getProductName());
        iostats.put("productVersion", LicenseManager.getInstance().getProductVersion());

        // addMacAddress puts MAC_Address and IP_Address into the map as a side effect. It returns
        // the MAC, or null when no interface qualified.
        String macAddress = addMacAddress(iostats);
        if (macAddress == null) {
            _log.error("CheckLicenseRequest/getSuccessResult: MAC Address of machine cannot be identified. Thus preventing access to Cloud Server");
            return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        }

        try {
            return controller.checkLicense(iostats);
        } catch (Exception e) {
            _log.error("getSuccessResult: exception ", e);
            return getFailureResult(e);
        }

    }

    /**
     * Writes the two keys only when a MAC was found; getKey and getLeft both read the MAC.
     */
    private String addMacAddress(Map<String, String> iostats) {

        String macAddress = null;

        Pair<String, String> macIpAddress = getMacAndIp();
        if (macIpAddress.getKey() != null) {
            iostats.put("MAC_Address", macIpAddress.getLeft());
            iostats.put("IP_Address", macIpAddress.getRight());
            macAddress = macIpAddress.getLeft();
        }

        return macAddress;
    }

    // a MAC starting with "00" is replaced by a later interface that has a non-loopback address
    private Pair<String, String> getMacAndIp() {
        String interfaceMacAddress = null;
        String interfaceIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                try {
                    String mac = getMacAddress(ni);
                    if (mac != null) {
                        if (interfaceMacAddress == null || interfaceMacAddress.startsWith("00")) {
                            Optional<InetAddress> interfaceAddress = Collections.list(ni.getInetAddresses()).stream()
                                    .filter(address -> !address.isLoopbackAddress()).findAny();
                            if (interfaceAddress.isPresent()) {
                                interfaceIp = interfaceAddress.get().getHostAddress();
                                interfaceMacAddress = mac;
                            }
                        }
                    }
                } catch (Exception e) {
                    _log.error("Cannot get mac addresses of machine", e);
                }
            }
        } catch (SocketException e) {
            _log.error("Cannot get network interfaces", e);
        }

        return Pair.of(interfaceMacAddress, interfaceIp);
    }

    private String getMacAddress(NetworkInterface ni) {
        String mac = null;
        try {
            byte[] macBytes = ni.getHardwareAddress();
            if (macBytes != null && macBytes.length > 0) {
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < macBytes.length; i++) {
                    // Each byte becomes two upper-case hex digits, with "-" between bytes but not
                    // after the last. %X prints a negative byte as its unsigned value, so bytes
                    // {0x3C, -1} give "3C-FF".
                    str.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));
                }
                mac = str.toString();
            }
        } catch (SocketException e) {
            _log.error("Cannot get mac addresses by network interface", e);
        }
        return mac;
    }

    @Override
    public Object getFailureResult(Throwable t) {
        // Shared failure path: a null throwable logs the message alone, and the answer is always
        // the cannot-check-license denial.
        if (t != null)
            _log.error("Failed to " + toString(), t);
        else
            _log.error("Failed to " + toString());
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    public String toString() {
        return "Check Licence request";
    }
}
