/*
 * Holds optional power, battery and temperature readings for a beacon, where null means no
 * reading, and merges newer readings in place.
 */
package com.pelvera.internal;

class BeaconTelemetry {
    public Integer transmissionPower;
    public Integer batteryLevel;
    public Integer temperature;

    @Override
    public String toString() {
        return "Power:" + (transmissionPower != null ? transmissionPower : "(null)") +
                " Battery:" + (batteryLevel != null ? batteryLevel : "(null)") +
                " Temp:" + (temperature != null ? temperature : "(null)");
    }

    /**
     * Only non-null fields overwrite, so an update carrying just a battery level keeps the earlier
     * power and temperature. Returns this for chaining.
     */
    public BeaconTelemetry update(BeaconTelemetry update) {
        if (update.transmissionPower != null) {
            transmissionPower = update.transmissionPower;
        }
        if (update.batteryLevel != null) {
            batteryLevel = update.batteryLevel;
        }
        if (update.temperature != null) {
            temperature = update.temperature;
        }
        return this;
    }
}
