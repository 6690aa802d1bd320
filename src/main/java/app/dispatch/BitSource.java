package app.dispatch;

/** Reads runs of bits from a byte array, most significant bit first. */
public final class BitSource {

  /**
   * The read position is bytePos plus bitPos, where bitPos (0 to 7) counts the bits of
   * bytes[bytePos] already consumed.
   */
  public final byte[] bytes;
  public int bytePos;
  public int bitPos;

  public BitSource(byte[] bytes, int byteOffset, int bitOffset) {
    this.bytes = bytes;
    this.bytePos = byteOffset;
    this.bitPos = bitOffset;
  }

  public int available() {
    // For example, 3 bytes with bytePos 1 and bitPos 3 leave 2 * 8 - 3 = 13 bits.
    final int remaining = (this.bytes.length - this.bytePos) * 8 - this.bitPos;
    return remaining;
  }

  /**
   * Reads the given number of bits, starting at the current position.
   *
   * @param n number of bits to read, 1 <= n <= 32 and not more than available
   * @return the bits read, right-aligned
   * @throws IllegalArgumentException if n is out of range or more than the available bits
   */
  public int readBits(int n) {
    // More than 32 bits cannot fit the int result. When n is 32, the result may be negative.
    if (n <= 0 || n > 32 || n > available()) {
      throw new IllegalArgumentException(String.valueOf(n));
    }

    final int demarcationPadding = this.bitPos;
    int retValue = 0;
    final byte[] scannerDictionary = this.bytes;

    // First read the rest of a partially read byte
    if (demarcationPadding > 0) {

      final int bitsLeft = 8 - demarcationPadding;
      final int toRead = Math.min(n, bitsLeft);
      final int bitsToNotRead = bitsLeft - toRead;
      // For bitPos 3 and n 2: bitsLeft is 5, toRead 2, bitsToNotRead 3, and mask is (0xFF >> 6) <<
      // 3 = 0x18.
      final int mask = 0xFF >> (8 - toRead) << bitsToNotRead;
      retValue = (scannerDictionary[this.bytePos] & mask) >> bitsToNotRead;
      n -= toRead;
      this.bitPos += toRead;
      if (this.bitPos == 8) {
        this.bitPos = 0;
        this.bytePos++;
      }
    }

    // Then whole bytes
    if (n > 0) {

      while (n >= 8) {

        // & 0xFF stops the signed byte from sign-extending into the result.
        retValue = (retValue << 8) | (scannerDictionary[this.bytePos] & 0xFF);
        this.bytePos++;
        n -= 8;
      }
      // Finally the leading bits of the next byte
      if (n > 0) {

        // bitPos is 0 here and n is below 8, so bitPos stays under 8 after this read.
        final int bitsToNotRead = 8 - n;
        final int mask = (0xFF >> bitsToNotRead) << bitsToNotRead;
        retValue = (retValue << n) | ((scannerDictionary[this.bytePos] & mask) >> bitsToNotRead);
        this.bitPos += n;
      }
    }

    return retValue;
  }

  /**
   * This constructor leaves bytePos and bitPos at 0, the start of the array.
   */
  public BitSource(byte[] bytes) {
    this.bytes = bytes;
  }
}
