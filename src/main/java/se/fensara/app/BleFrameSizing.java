package se.fensara.app;

/**
 * Payload sizes per BLE frame. Legacy requests are Base64-encoded, so every 3 raw bytes take four
 * encoded bytes.
 */
final class BleFrameSizing {
  /** Raw bytes per legacy write chunk; small MTUs fall back to 180 bytes. */
  static int legacy(int negotiatedMtu) {
    // MTU 247 gives (204 / 4) * 3 = 153. MTU 23 gives -15, so 180 is used.
    int byBleMtu = ((negotiatedMtu - 43) / 4) * 3;
    if (byBleMtu < 64) return 180;
    return Math.min(180, byBleMtu);
  }

  /** Binary block payload: the MTU minus 24 bytes of overhead, at most 480 bytes. */
  static int binary(int negotiatedMtu) {
    // MTU 247 gives 223; MTU 23 gives -1, clamped to 0, which disables binary blocks.
    return Math.max(0, Math.min(512 - 32, negotiatedMtu - 24));
  }
}
