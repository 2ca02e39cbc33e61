/*
 * Base type for one tagged TLV item held by a TlvContainer. Reads index the reader's byte array
 * from m_offset and are bounds-checked, returning empty results when out of range. write emits the
 * type, a one-byte length placeholder and the subclass contents, then patches the placeholder with
 * the real length. The BCD helpers pack two digits per byte, high nibble first, with 0xF padding
 * an odd count. Subclasses override readContents, writeContents and log.
 */
package com.talmelix.ecid;

import java.io.IOException;

public class TlvTaggedType {
   final TlvContainer container;
   int m_length;
   /**
    * -1 means no position is known; inBounds then rejects every read.
    */
   int m_offset;
   int m_type;

   public TlvTaggedType(TlvContainer container) {
      this.container = container;
      this.m_offset = -1;
      this.m_length = 0;
      this.m_type = 0;
   }

   /**
    * Example: bytes 0x12 0x3F have a trailing F nibble, so padding is 1, digitCount is 3 and the
    * result is "123"; an empty or out-of-range span gives "".
    */
   public String bcdToString(int offset, int length) {
      byte[] data = this.container.reader.getData();
      if(!this.inBounds(data, offset, length) || length == 0) {
         return "";
      }

      int pos = this.m_offset + offset;
      int end = pos + length;
      // A trailing 0xF nibble pads an odd digit count
      int padding = (data[end - 1] & 15) == 15?1:0;
      int digitCount = length * 2 - padding;
      char[] digits = new char[digitCount];
      int out = 0;

      while(pos < end) {
         byte value = data[pos];
         int next = out + 1;
         String alphabet = "0123456789*#+DEF";
         int high = value >> 4 & 15;
         digits[out] = alphabet.charAt(high);
         // The low nibble is skipped once digitCount is reached, which drops the padding digit.
         if(next < digitCount) {
            int after = next + 1;
            int low = value & 15;
            digits[next] = alphabet.charAt(low);
            next = after;
         }

         ++pos;
         out = next;
      }

      return new String(digits);
   }

   public void encodeTypeOrLength(int value) throws IOException {
      if(value >= 0 && value <= 65535) {
         // Values below 255 take one byte; larger values take a 0xFF marker and two big-endian
         // bytes, so 300 becomes FF 01 2C. Values outside 0 to 65535 throw.
         if(value < 255) {
            this.container.writer.write(value);
         } else {
            this.container.writer.write(255);
            this.container.writer.write(value >> 8);
            this.container.writer.write(value & 255);
         }

      } else {
         throw new IOException("TLV Length or Type out of range: " + value);
      }
   }

   public int getBcdNibble(char digit) {
      String alphabet = "0123456789*#+DEF";
      int index = alphabet.indexOf(digit);
      // Only indices 0 to 12 ('0' to '9', '*', '#', '+') are encodable; D, E and F throw, which
      // keeps the F nibble free for padding.
      if(index != -1 && index <= 12) {
         return index;
      } else {
         throw new NumberFormatException("BDC encoding error for " + digit);
      }
   }

   public byte[] getByteArray(int offset, int length) {
      byte[] data = this.container.reader.getData();
      // An out-of-range request returns an empty array instead of throwing.
      if(!this.inBounds(data, offset, length)) {
         return new byte[0];
      }

      byte[] result = new byte[length];
      System.arraycopy(data, this.m_offset + offset, result, 0, length);
      return result;
   }

   private boolean inBounds(byte[] data, int offset, int length) {
      if(data == null || this.m_offset < 0 || offset < 0 || length < 0) {
         return false;
      }

      // Long arithmetic keeps a large offset from overflowing before it is compared with the array
      // length.
      long start = (long)this.m_offset + offset;
      return start + length <= data.length;
   }

   public void init(int type) {
      this.m_length = 0;
      this.m_type = type;
      this.m_offset = -1;
   }

   public void log() {
      this.container.logDebug("BASE TaggedType");
   }

   public boolean readContents() throws IOException {
      return true;
   }

   public void write() throws IOException {
      this.encodeTypeOrLength(this.m_type);
      int lengthPosition = this.container.writer.getPosition();
      // Placeholder for the length byte, patched after the contents are written
      this.container.writer.write(0);
      this.writeContents();
      // The length counts only the bytes written after the placeholder, and it must stay under 255
      // because the placeholder is a single byte.
      int length = this.container.writer.getPosition() - lengthPosition - 1;
      if(length < 255) {
         this.container.writer.writeByteAt(length, lengthPosition);
      } else {
         throw new RuntimeException("Length " + length + "not encodable in one byte. Multibyte not implemented.");
      }
   }

   /**
    * Example: "123" is written as 0x12 then 0x3F, with F padding the odd last digit.
    */
   public void writeBcd(String digits) throws IOException {
      int length = digits.length();
      int pos = 0;

      while(pos < length) {
         int next = pos + 1;
         int high = this.getBcdNibble(digits.charAt(pos)) << 4;
         int low;
         if(next < length) {
            low = this.getBcdNibble(digits.charAt(next));
            next = next + 1;
         } else {
            low = 15;
         }

         this.container.writer.write(high | low);
         pos = next;
      }

   }

   public void writeContents() throws IOException {}
}
