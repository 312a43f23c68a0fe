/*
 * Carries one recorder amplitude reading over the event bus; the value may be null.
 */
package com.prividor.android.voice;

public class AmplitudeSample
{
    private Integer amplitude;

    public AmplitudeSample(Integer amplitude)
    {
        this.amplitude = amplitude;
    }

    public Integer getAmplitude()
    {
        return this.amplitude;
    }
}
