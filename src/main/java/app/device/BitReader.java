/*
 * Reads bit fields most significant bit first from a byte range set by setData; readBits walks
 * bitPos down from 7 within each byte, and alignToNextByte skips any partly read byte.
 */
package app.device;

public final class BitReader {
   private byte[] data;
   private int bytePos;
   private int bitPos;
   private int limit;

   public BitReader(byte[] input, int offset, int length) {
      this.setData(input, offset, length);
   }

   public BitReader() {
   }

   public final int alignToNextByte() {
      if (this.bitPos < 7) {
         this.bytePos++;
      }
      this.bitPos = 7;
      return this.bytePos;
   }

   public final int readBits(int count) {
      int result = 0;
      int remaining = count - 1;

      // Reading stops at limit, leaving the unread low bits of result zero.
      while (remaining >= 0 && this.bytePos < this.limit) {
         int bit = this.data[this.bytePos] >> this.bitPos & 1;
         result |= bit << remaining;
         if (--this.bitPos < 0) {
            this.bitPos = 7;
            this.bytePos++;
         }
         --remaining;
      }
      return result;
   }

   public final void setData(byte[] input, int offset, int length) {
      this.data = input;
      this.bytePos = offset;
      this.limit = offset + length;
      this.bitPos = 7;
   }
}
