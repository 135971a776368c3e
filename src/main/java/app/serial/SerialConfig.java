/*
 * Holds serial port settings and compares them field by field for equals, hashCode and toString.
 */
package app.serial;

public final class SerialConfig {
    public final int baudRate;
    public final int dataBits;
    public final int stopBits;
    public final String parity;

    public SerialConfig(int baudRate, int dataBits, int stopBits, String parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            boolean equals = false;
            if (other instanceof SerialConfig) {
                SerialConfig config = (SerialConfig) other;
                // All four fields must match; parity is compared with equals, so it must be
                // non-null, which the handler ensures by defaulting it to "none".
                if (baudRate == config.baudRate && dataBits == config.dataBits && stopBits == config.stopBits && parity.equals(config.parity)) {
                    equals = true;
                }
            }
            return equals;
        }
    }

    @Override
    public final int hashCode() {
        // The fields are folded with factor 31 in declaration order. For (9600, 8, 1, "none"):
        // 9600*31+8 = 297608, then *31+1 = 9225849, then *31 = 286001319, plus the hash of "none".
        return ((Integer.hashCode(this.baudRate) * 31 + Integer.hashCode(this.dataBits)) * 31 + Integer.hashCode(this.stopBits)) * 31 + this.parity.hashCode();
    }

    @Override
    public final String toString() {
        return "SerialConfig(baudRate=" + this.baudRate + ", dataBits=" + this.dataBits + ", stopBits=" + this.stopBits + ", parity=" + this.parity + ')';
    }
}
