package com.torlelin.device.model;

/** The model of a device as the reporting side sees it (ControllerInterface.saveImage). */
public class DeviceModel {
}
