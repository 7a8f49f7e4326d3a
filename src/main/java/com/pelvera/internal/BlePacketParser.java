/*
 * Parses one raw BLE advertisement record into an optional beacon identity plus telemetry. The
 * constructor builds a 20-byte pattern from the configured proximity UUID. parseBlePacket walks
 * the record's length-type-payload structures. It matches manufacturer data against that pattern
 * or against a second two-byte prefix, and service data against a fixed two-byte identifier. The
 * two static helpers decode big-endian fields for it.
 */
package com.pelvera.internal;

import android.util.Pair;

import com.pelvera.internal.utilities.DebugLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BlePacketParser {
    private static final byte MANUFACTURER_DATA_TYPE = (byte) 0xff;
    private static final byte SERVICE_DATA_TYPE = (byte) 0x16;
    private static final byte[] KONTAKT_SERVICE_DATA_UUID = new byte[]{0x0D, (byte) 0xD0};
    private static final int KONTAKT_MANUFACTURER_DATA_LENGTH = 9;
    private static final byte[] IBEACON_FILTER = new byte[]{0x4C, 0x00, 0x02, 0x15};
    private static final byte[] SBEACON_FILTER = new byte[]{(byte) 0xF9, 0x00};

    private static final String TAG = "BlePacketParser";

    /**
     * A fixed 4-byte prefix followed by the 16 big-endian UUID bytes, 20 bytes in all, so only
     * advertisements carrying exactly the configured proximity UUID match it.
     */
    private byte[] mYextIBeaconFilter;

    public BlePacketParser(UUID proximityUUID) {
        ByteBuffer proximityUUIDBuffer = ByteBuffer.wrap(new byte[16]);
        proximityUUIDBuffer.putLong(proximityUUID.getMostSignificantBits());
        proximityUUIDBuffer.putLong(proximityUUID.getLeastSignificantBits());
        byte[] proximityUUIDBytes = proximityUUIDBuffer.array();

        mYextIBeaconFilter = new byte[IBEACON_FILTER.length + proximityUUIDBytes.length];
        System.arraycopy(IBEACON_FILTER, 0, mYextIBeaconFilter, 0, IBEACON_FILTER.length);
        System.arraycopy(proximityUUIDBytes, 0, mYextIBeaconFilter, IBEACON_FILTER.length, proximityUUIDBytes.length);
    }

    /**
     * Returns null when nothing recognisable was found. Otherwise the beacon may be null, but the
     * telemetry object is always present, with each unset field left null. When several structures
     * match, later ones overwrite values taken from earlier ones.
     */
    public Pair<Beacon, BeaconTelemetry> parseBlePacket(byte[] data) {
        Beacon optBeacon = null;
        Integer txPower = null;
        Integer batteryLevel = null;
        Integer temperature = null;

        int i = 0;
        while (i < data.length) {
            // The length byte counts the type byte plus the payload. Java bytes are signed, so a
            // length above 127 reads as negative and ends parsing below, as does a length that
            // runs past the end of data.
            byte advertisementLength = data[i++];
            if (advertisementLength == 0) {
                // A zero length is skipped without reading a type byte, and the loop moves on to
                // the next byte.
                continue;
            }
            if (advertisementLength < 0 || advertisementLength > data.length - i) {
                break;
            }

            byte advertisementType = data[i++];
            // From here advertisementLength is the payload size only, which the offset checks and
            // the final skip both rely on.
            advertisementLength--;

            // Manufacturer data
            if (advertisementType == MANUFACTURER_DATA_TYPE) {

                // 25 payload bytes are needed: 20 for the pattern, 2 each for major and minor, and
                // 1 for transmit power at offset 24.
                boolean matchesIBeacon = advertisementLength >= 25;
                if (matchesIBeacon) {
                    for (int j = 0; j < mYextIBeaconFilter.length; j++) {
                        if (mYextIBeaconFilter[j] != data[i + j]) {
                            matchesIBeacon = false;
                            break;
                        }
                    }
                }

                // Tried only when the proximity pattern failed. 19 bytes guarantees that the reads
                // at offsets 16 and 17 stay inside the payload.
                boolean matchesSBeacon = !matchesIBeacon && advertisementLength >= 19;
                if (matchesSBeacon) {
                    for (int j = 0; j < SBEACON_FILTER.length; j++) {
                        if (SBEACON_FILTER[j] != data[i + j]) {
                            matchesSBeacon = false;
                            break;
                        }
                    }
                }

                if (matchesIBeacon) {
                    byte[] uuidBytes = Arrays.copyOfRange(data, i + 4, i + 4 + 16);
                    // Major and minor are big-endian unsigned 16-bit values; for example, bytes
                    // 0x01 0x02 give 258.
                    int beaconMajor = bytesToInt(Arrays.copyOfRange(data, i + 20, i + 20 + 2));
                    int beaconMinor = bytesToInt(Arrays.copyOfRange(data, i + 22, i + 22 + 2));
                    optBeacon = new Beacon(bytesToUUID(uuidBytes).toString(), beaconMajor, beaconMinor);
                    // Signed dBm, -128..127.
                    txPower = (int) data[i + 24];
                } else if (matchesSBeacon) {
                    DebugLog.d(TAG, "sBeacon packet received");

                    int lo = (int) data[i + 16] & 0xFF;
                    // The float result is truncated by the int cast: lo 0 gives 33, lo 240 gives
                    // 100, and lo 255 gives 104, which the cap below lowers to 100.
                    int approxVoltage = (int) ((float) (120 + lo) / 3.6f);
                    batteryLevel = Math.min(approxVoltage, 100);

                    // Read unsigned, so the range is 0 to 255.
                    temperature = (int) data[i + 17] & 0xFF;
                }

                // Service data
            } else if (advertisementType == SERVICE_DATA_TYPE) {
                // The payload must be exactly 9 bytes: the two identifier bytes at offsets 0 and
                // 1, and the battery byte at offset 8.
                if (advertisementLength == KONTAKT_MANUFACTURER_DATA_LENGTH) {
                    boolean matchesKontaktSDID = true;
                    for (int j = 0; j < KONTAKT_SERVICE_DATA_UUID.length; j++) {
                        if (KONTAKT_SERVICE_DATA_UUID[j] != data[i + j]) {
                            matchesKontaktSDID = false;
                            break;
                        }
                    }

                    if (matchesKontaktSDID) {
                        batteryLevel = Math.min((int) data[i + 8] & 0xFF, 100);
                    }
                }
            }

            // Skips the payload whether or not it matched, landing on the next length byte.
            i += advertisementLength;
        }

        if (optBeacon == null && txPower == null && batteryLevel == null && temperature == null) {
            return null;
        }

        BeaconTelemetry telemetry = new BeaconTelemetry();
        telemetry.transmissionPower = txPower;
        telemetry.batteryLevel = batteryLevel;
        telemetry.temperature = temperature;

        return Pair.create(optBeacon, telemetry);
    }

    /**
     * Big-endian fold of up to four bytes, with the first byte in the highest position; {0x01,
     * 0x02} gives 258.
     */
    private static int bytesToInt(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = result | (bytes[i] & 0xFF) << ((bytes.length - i - 1) * 8);
        }
        return result;
    }

    /**
     * Needs at least 16 bytes. The first eight form the most significant half and the next eight
     * the least, both big-endian.
     */
    private static UUID bytesToUUID(byte[] bytes) {
        long msb = 0;
        for (int i = 0; i < 8; ++i) {
            msb = (msb << 8) + (bytes[i] & 0xff);
        }
        long lsb = 0;
        for (int i = 8; i < 16; ++i) {
            lsb = (lsb << 8) + (bytes[i] & 0xff);
        }
        return new UUID(msb, lsb);
    }
}
