/*
 * An Envelope that carries a single Device, so the device record travels with the status code and
 * Meta that Envelope holds.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class DeviceEnvelope extends Envelope {
    private Device _device;

    public DeviceEnvelope ()
    {
        super();
    }

    @JsonGetter
    public Device getDevice ()
    {
        return _device;
    }
    public void setDevice (Device device)
    {
        _device = device;
    }

    public DeviceEnvelope (Device device)
    {
        _device = device;
    }
}
