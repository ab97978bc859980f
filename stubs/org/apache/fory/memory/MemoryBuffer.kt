// Stand-in for the serialization core's MemoryBuffer: a growable little-endian heap buffer.
package org.apache.fory.memory

class MemoryBuffer private constructor(
  private var data: ByteArray,
  private var writerIndex: Int,
) {
  private var readerIndex = 0

  fun writerIndex(): Int = writerIndex

  fun remaining(): Int = writerIndex - readerIndex

  fun checkReadableBytes(size: Int) {
    if (size > remaining()) {
      throw IndexOutOfBoundsException("Needs $size bytes, but only ${remaining()} remain")
    }
  }

  /**
   * This stub copies the range into a new buffer, so later writes to either buffer don't show in
   * the other, whereas Fory's slice shares the original memory.
   */
  fun slice(
    offset: Int,
    length: Int,
  ): MemoryBuffer = MemoryBuffer(data.copyOfRange(offset, offset + length), length)

  fun writeByte(value: Int) = writeLittleEndian(value.toLong(), 1)

  fun writeInt16(value: Short) = writeLittleEndian(value.toLong(), 2)

  fun writeInt32(value: Int) = writeLittleEndian(value.toLong(), 4)

  fun writeInt64(value: Long) = writeLittleEndian(value, 8)

  fun readByte(): Byte = readLittleEndian(1).toByte()

  fun readInt16(): Short = readLittleEndian(2).toShort()

  fun readInt32(): Int = readLittleEndian(4).toInt()

  fun readInt64(): Long = readLittleEndian(8)

  // Unsigned varint: 7 bits a byte, low bits first, the high bit set while more bytes follow.
  fun writeVarUInt32Small7(value: Int) {
    var rest = value
    while (rest and 0x7F.inv() != 0) {
      writeByte((rest and 0x7F) or 0x80)
      rest = rest ushr 7
    }
    writeByte(rest)
  }

  fun readVarUInt32Small7(): Int {
    var result = 0
    for (shift in 0 until 35 step 7) {
      val next = readByte().toInt()
      result = result or ((next and 0x7F) shl shift)
      if (next and 0x80 == 0) break
    }
    return result
  }

  private fun writeLittleEndian(
    value: Long,
    width: Int,
  ) {
    if (writerIndex + width > data.size) {
      data = data.copyOf(maxOf(data.size * 2, writerIndex + width))
    }
    for (i in 0 until width) {
      data[writerIndex++] = (value ushr (8 * i)).toByte()
    }
  }

  private fun readLittleEndian(width: Int): Long {
    checkReadableBytes(width)
    var value = 0L
    for (i in 0 until width) {
      value = value or ((data[readerIndex++].toLong() and 0xFF) shl (8 * i))
    }
    return value
  }

  companion object {
    @JvmStatic fun newHeapBuffer(size: Int): MemoryBuffer = MemoryBuffer(ByteArray(size), 0)
  }
}
