package com.prividor.android.realtime.mqtt;

import java.util.Random;

/**
 * Provides random values.
 */
public class RandomProvider {
    /**
     * One generator per provider, so every call draws from one sequence.
     */
    private final Random _random = new Random();

    /**
     * Returns the next random value.
     *
     * @return a random double between 0.0 (inclusive) and 1.0 (exclusive)
     */
    public double nextDouble() {
        return _random.nextDouble();
    }
}
