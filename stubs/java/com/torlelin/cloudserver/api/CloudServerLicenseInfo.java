package com.torlelin.cloudserver.api;

/**
 * Stand-in for the cloud server's API type of a licence answer.
 */
public enum CloudServerLicenseInfo {
    LICENSE_ACCESS_ALLOWED,
    LICENSE_ACCESS_DENIED,
    LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE
}
