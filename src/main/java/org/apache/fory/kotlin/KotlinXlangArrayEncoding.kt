/*
 * Encodes and decodes Kotlin unsigned arrays for cross-language serialization, and converts them
 * to and from signed arrays. When no buffer callback is set, each writer puts a byte-length prefix
 * and then the elements into the main buffer. Otherwise it hands the array to the write context as
 * an UnsignedArrayBufferObject. Each reader mirrors this: arrayBuffer chooses where the element
 * bytes are read from, and arrayByteSize finds and checks their length before any element is read.
 */
package org.apache.fory.kotlin

import org.apache.fory.context.ReadContext
import org.apache.fory.context.WriteContext
import org.apache.fory.exception.DeserializationException
import org.apache.fory.memory.MemoryBuffer
import org.apache.fory.serializer.BufferObject

object KotlinXlangArrayEncoding {
  @JvmStatic
  fun writeUByteArray(
    writeContext: WriteContext,
    value: UByteArray,
  ) {
    val buffer = writeContext.getBuffer()
    if (writeContext.getBufferCallback() == null) {
      // The prefix counts bytes rather than elements; for bytes the two are equal, so 3 elements
      // give a prefix of 3.
      buffer.writeVarUInt32Small7(value.size)
      for (i in value.indices) {
        buffer.writeByte(value[i].toInt() and 0xFF)
      }
    } else {
      // No prefix is written on this path; type id 48 selects the UByteArray branch of the buffer
      // object's writeTo.
      writeContext.writeBufferObject(UnsignedArrayBufferObject(value, 48))
    }
  }

  @JvmStatic
  fun readUByteArray(readContext: ReadContext): UByteArray {
    val buffer = arrayBuffer(readContext)
    // An element size of 1 means every non-negative length passes the alignment check.
    val size = arrayByteSize(readContext, buffer, 1)
    return UByteArray(size) { buffer.readByte().toUByte() }
  }

  @JvmStatic
  fun writeUShortArray(
    writeContext: WriteContext,
    value: UShortArray,
  ) {
    val buffer = writeContext.getBuffer()
    if (writeContext.getBufferCallback() == null) {
      // The prefix is a byte count: 5 elements give 10.
      buffer.writeVarUInt32Small7(value.size * 2)
      for (i in value.indices) {
        buffer.writeInt16(value[i].toShort())
      }
    } else {
      writeContext.writeBufferObject(UnsignedArrayBufferObject(value, 49))
    }
  }

  @JvmStatic
  fun readUShortArray(readContext: ReadContext): UShortArray {
    val buffer = arrayBuffer(readContext)
    val size = arrayByteSize(readContext, buffer, 2)
    // The size is in bytes, so it is divided by the element width: 10 / 2 = 5 elements.
    return UShortArray(size / 2) { buffer.readInt16().toUShort() }
  }

  @JvmStatic
  fun writeUIntArray(
    writeContext: WriteContext,
    value: UIntArray,
  ) {
    val buffer = writeContext.getBuffer()
    if (writeContext.getBufferCallback() == null) {
      buffer.writeVarUInt32Small7(value.size * 4)
      for (i in value.indices) {
        buffer.writeInt32(value[i].toInt())
      }
    } else {
      writeContext.writeBufferObject(UnsignedArrayBufferObject(value, 50))
    }
  }

  @JvmStatic
  fun readUIntArray(readContext: ReadContext): UIntArray {
    val buffer = arrayBuffer(readContext)
    val size = arrayByteSize(readContext, buffer, 4)
    // A byte size of 12 gives 12 / 4 = 3 elements.
    return UIntArray(size / 4) { buffer.readInt32().toUInt() }
  }

  @JvmStatic
  fun writeULongArray(
    writeContext: WriteContext,
    value: ULongArray,
  ) {
    val buffer = writeContext.getBuffer()
    if (writeContext.getBufferCallback() == null) {
      buffer.writeVarUInt32Small7(value.size * 8)
      for (i in value.indices) {
        buffer.writeInt64(value[i].toLong())
      }
    } else {
      writeContext.writeBufferObject(UnsignedArrayBufferObject(value, 51))
    }
  }

  @JvmStatic
  fun readULongArray(readContext: ReadContext): ULongArray {
    val buffer = arrayBuffer(readContext)
    val size = arrayByteSize(readContext, buffer, 8)
    return ULongArray(size / 8) { buffer.readInt64().toULong() }
  }

  /**
   * copyOf keeps the result from sharing storage with the input, which asUByteArray alone would
   * do.
   */
  @JvmStatic fun toUByteArray(value: ByteArray): UByteArray = value.copyOf().asUByteArray()

  @JvmStatic fun toUShortArray(value: ShortArray): UShortArray = value.copyOf().asUShortArray()

  @JvmStatic fun toUIntArray(value: IntArray): UIntArray = value.copyOf().asUIntArray()

  @JvmStatic fun toULongArray(value: LongArray): ULongArray = value.copyOf().asULongArray()

  /**
   * toByte keeps the bit pattern, so 255u becomes -1.
   */
  @JvmStatic fun toByteArray(value: UByteArray): ByteArray = ByteArray(value.size) { value[it].toByte() }

  @JvmStatic fun toShortArray(value: UShortArray): ShortArray = ShortArray(value.size) { value[it].toShort() }

  @JvmStatic fun toIntArray(value: UIntArray): IntArray = IntArray(value.size) { value[it].toInt() }

  @JvmStatic fun toLongArray(value: ULongArray): LongArray = LongArray(value.size) { value[it].toLong() }

  private fun arrayBuffer(readContext: ReadContext): MemoryBuffer {
    // With peer out-of-band enabled, elements come from a separate buffer object rather than the
    // main stream.
    return if (readContext.isPeerOutOfBandEnabled()) readContext.readBufferObject() else readContext.getBuffer()
  }

  private fun arrayByteSize(
    readContext: ReadContext,
    buffer: MemoryBuffer,
    elementSize: Int,
  ): Int {
    // That separate buffer has no prefix, so its remaining bytes are the array length; otherwise
    // the prefix is read.
    val size = if (readContext.isPeerOutOfBandEnabled()) buffer.remaining() else buffer.readVarUInt32Small7()
    if (size < 0) {
      throw DeserializationException("Array byte size must be non-negative: $size")
    }
    // For example, 7 bytes with element size 2 fail, since 7 % 2 = 1.
    if (size % elementSize != 0) {
      throw DeserializationException("Array byte size $size is not aligned to element size $elementSize")
    }
    // Confirms that every byte is present before a reader allocates and fills the array.
    buffer.checkReadableBytes(size)
    return size
  }

  // typeId: 48 = uint8 array, 49 = uint16 array, 50 = uint32 array, 51 = uint64 array.
  private class UnsignedArrayBufferObject(
    private val value: Any,
    private val typeId: Int,
  ) : BufferObject {
    /**
     * Byte count by type id; a UIntArray of 3 elements gives 12.
     */
    override fun totalBytes(): Int =
      when (typeId) {
        48 -> (value as UByteArray).size
        49 -> (value as UShortArray).size * 2
        50 -> (value as UIntArray).size * 4
        51 -> (value as ULongArray).size * 8
        else -> throw IllegalArgumentException("Unsupported unsigned array type $typeId")
      }

    /**
     * Writes the same element encoding as the in-band writers, without a length prefix.
     */
    override fun writeTo(buffer: MemoryBuffer) {
      when (typeId) {
        48 -> {
          val array = value as UByteArray
          for (i in array.indices) {
            buffer.writeByte(array[i].toInt() and 0xFF)
          }
        }

        49 -> {
          val array = value as UShortArray
          for (i in array.indices) {
            buffer.writeInt16(array[i].toShort())
          }
        }

        50 -> {
          val array = value as UIntArray
          for (i in array.indices) {
            buffer.writeInt32(array[i].toInt())
          }
        }

        51 -> {
          val array = value as ULongArray
          for (i in array.indices) {
            buffer.writeInt64(array[i].toLong())
          }
        }

        else -> throw IllegalArgumentException("Unsupported unsigned array type $typeId")
      }
    }

    override fun toBuffer(): MemoryBuffer {
      // The heap buffer is sized exactly by totalBytes, so the loop in writeTo fills it.
      val buffer = MemoryBuffer.newHeapBuffer(totalBytes())
      writeTo(buffer)
      // The slice covers only the bytes writeTo wrote, from index 0 to the writer index.
      return buffer.slice(0, buffer.writerIndex())
    }
  }
}
