/*
 * Keeps a growable sequence of bits packed into int words, with bit i stored in word i/32 at
 * position i&31. The append methods add bits only at the end, and each one calls ensureCapacity
 * before writing. getBit reads single bits, and toBytes repacks a range of bits into bytes with
 * the most significant bit first. xor combines two vectors word by word in place. equals and
 * hashCode both look at the size together with the whole word array.
 */
package app.bits;

import java.util.Arrays;

public final class BitVector implements Cloneable {
   private int size;
   private int[] words;

   public BitVector() {
      this.size = 0;
      this.words = new int[1];
   }

   /**
    * Adopts the given array as the backing store without copying it; clone relies on this after
    * making its own copy.
    */
   BitVector(int[] words, int size) {
      this.words = words;
      this.size = size;
   }

   /**
    * Grows only when bitCount exceeds 32 times the word count. The new array is exactly
    * ceil(bitCount/32) words long, so single appends add one word every 32 bits: at size 32 with
    * one word, a request for 33 bits gives two words. Old words are copied across and the new
    * words start at zero.
    */
   private void ensureCapacity(int bitCount) {
      int[] current = this.words;
      if(bitCount > current.length * 32) {
         int[] grown = wordsFor(bitCount);
         int[] old = this.words;
         System.arraycopy(old, 0, grown, 0, old.length);
         this.words = grown;
      }
   }

   private static int[] wordsFor(int bitCount) {
      // Ceiling division, so 33 bits need (33+31)/32 = 2 words.
      return new int[(bitCount + 31) / 32];
   }

   public void append(boolean bit) {
      this.ensureCapacity(this.size + 1);
      if(bit) {
         int[] currentWords = this.words;
         int index = this.size;
         // Only ORs in a one and never clears, which depends on unused slots still being zero. For
         // example, index 37 sets bit 5 of word 1.
         currentWords[index / 32] |= 1 << (index & 31);
      }

      ++this.size;
   }

   public void appendAll(BitVector other) {
      int otherSize = other.size;
      // otherSize is read before the loop and capacity is reserved once, so appending a vector to
      // itself copies only its original bits and the loop never regrows the array.
      this.ensureCapacity(this.size + otherSize);

      for(int i = 0; i < otherSize; ++i) {
         this.append(other.getBit(i));
      }

   }

   /**
    * Appends the low numBits of value, most significant first. For example, value 0b101 with
    * numBits 3 appends 1, 0, 1. Higher bits are ignored, and numBits 0 appends nothing.
    */
   public void appendBits(int value, int numBits) {
      if(numBits >= 0 && numBits <= 32) {
         this.ensureCapacity(this.size + numBits);

         while(numBits > 0) {
            boolean bit;
            // Shift binds tighter than &, so this tests bit numBits-1 of value.
            if((value >> numBits - 1 & 1) == 1) {
               bit = true;
            } else {
               bit = false;
            }

            this.append(bit);
            --numBits;
         }

      } else {
         throw new IllegalArgumentException("Num bits must be between 0 and 32");
      }
   }

   @Override
   public boolean equals(Object o) {
      boolean notEqual = false;
      if(!(o instanceof BitVector)) {
         return false;
      } else {
         BitVector other = (BitVector)o;
         // Vectors are equal only with the same size and identical word arrays, including array
         // length and any bits stored past size.
         if(this.size != other.size) {
            return false;
         } else {
            boolean result = notEqual;
            if(Arrays.equals(this.words, other.words)) {
               result = true;
            }

            return result;
         }
      }
   }

   @Override
   public BitVector clone() {
      // Copies the word array so the clone and the original never share storage.
      return new BitVector((int[])this.words.clone(), this.size);
   }

   public boolean getBit(int index) {
      boolean bit;
      // Checks no bounds against size. An index past size but inside the array reads whatever that
      // slot holds, and an index outside the array throws.
      if((this.words[index / 32] & 1 << (index & 31)) != 0) {
         bit = true;
      } else {
         bit = false;
      }

      return bit;
   }

   @Override
   public int hashCode() {
      return this.size * 31 + Arrays.hashCode(this.words);
   }

   public int getSize() {
      return this.size;
   }

   public int getSizeInBytes() {
      // Rounds up, so 9 bits give 2 bytes.
      return (this.size + 7) / 8;
   }

   /**
    * Reads numBytes*8 bits starting at bitOffset and makes the first of each group of eight the
    * top bit of its byte. For example, bits 1,0,0,0,0,0,0,1 give 0x81. Reads are not limited by
    * size.
    */
   public void toBytes(int bitOffset, byte[] array, int offset, int numBytes) {
      int bitIndex = bitOffset;

      for(int i = 0; i < numBytes; ++i) {
         int value = 0;

         // Most significant bit first within each byte
         for(int j = 0; j < 8; ++bitIndex) {
            int next = value;
            if(this.getBit(bitIndex)) {
               next = value | 1 << 7 - j;
            }

            ++j;
            value = next;
         }

         array[offset + i] = (byte)value;
      }

   }

   public void xor(BitVector other) {
      // Only the word-array lengths must match, not the sizes: vectors of 10 and 20 bits both use
      // one word and pass this check.
      if(this.words.length != other.words.length) {
         throw new IllegalArgumentException("Sizes don\'t match");
      } else {
         int i = 0;

         while(true) {
            int[] currentWords = this.words;
            if(i >= currentWords.length) {
               return;
            }

            currentWords[i] ^= other.words[i];
            ++i;
         }
      }
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(this.size);

      for(int i = 0; i < this.size; ++i) {
         // Puts a space before bits 0, 8, 16 and so on, so a non-empty result starts with a space.
         // Set and clear bits each get their own symbol.
         if((i & 7) == 0) {
            builder.append(' ');
         }

         char symbol;
         if(this.getBit(i)) {
            symbol = 88;
         } else {
            symbol = 46;
         }

         builder.append(symbol);
      }

      return builder.toString();
   }
}
