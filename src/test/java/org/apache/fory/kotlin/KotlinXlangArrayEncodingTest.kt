/*
 * Checks that KotlinXlangArrayEncoding round-trips the four unsigned array types both inline and
 * out of band. It also checks that reads refuse byte sizes that are negative, not a multiple of
 * the element width, or longer than the data. Conversions between signed and unsigned arrays must
 * copy and keep each bit pattern. writeAll and assertReadsAll share the fixed arrays below and
 * must keep the same order, because reads consume the inline buffer and the out-of-band list
 * sequentially.
 */
package org.apache.fory.kotlin

import org.apache.fory.context.ReadContext
import org.apache.fory.context.WriteContext
import org.apache.fory.exception.DeserializationException
import org.apache.fory.kotlin.KotlinXlangArrayEncoding as Encoding
import org.apache.fory.memory.MemoryBuffer
import org.apache.fory.serializer.BufferObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KotlinXlangArrayEncodingTest {
  /**
   * Each array holds 0 and its type's all-ones maximum, so any lost high bit changes a value.
   */
  private val bytes = ubyteArrayOf(0u, 255u)
  private val shorts = ushortArrayOf(0u, 1u, 65535u)
  private val ints = uintArrayOf(0u, UInt.MAX_VALUE)
  private val longs = ulongArrayOf(0u, ULong.MAX_VALUE)

  private fun writeAll(writeContext: WriteContext) {
    Encoding.writeUShortArray(writeContext, shorts)
    Encoding.writeUByteArray(writeContext, bytes)
    Encoding.writeUIntArray(writeContext, ints)
    Encoding.writeULongArray(writeContext, longs)
  }

  private fun assertReadsAll(readContext: ReadContext) {
    assertEquals(shorts.toList(), Encoding.readUShortArray(readContext).toList())
    assertEquals(bytes.toList(), Encoding.readUByteArray(readContext).toList())
    assertEquals(ints.toList(), Encoding.readUIntArray(readContext).toList())
    assertEquals(longs.toList(), Encoding.readULongArray(readContext).toList())
  }

  @Test
  fun inlineRoundTripPrefixesByteCounts() {
    val buffer = MemoryBuffer.newHeapBuffer(8)
    writeAll(WriteContext(buffer))
    // The first byte is the prefix of the UShortArray: 3 elements of 2 bytes give 6, a byte count
    // rather than an element count.
    assertEquals(6, buffer.slice(0, 1).readVarUInt32Small7())
    // Every size is under 128, so each prefix takes one byte: 7 + 3 + 9 + 17 = 36.
    assertEquals((1 + 6) + (1 + 2) + (1 + 8) + (1 + 16), buffer.writerIndex())
    assertReadsAll(ReadContext(buffer))
  }

  @Test
  fun outOfBandRoundTripWritesOnlyBufferObjects() {
    val buffer = MemoryBuffer.newHeapBuffer(8)
    val bufferObjects = mutableListOf<BufferObject>()
    writeAll(WriteContext(buffer) { bufferObjects.add(it) })
    // Out of band, nothing reaches the main buffer, not even a size prefix.
    assertEquals(0, buffer.writerIndex())
    val buffers = bufferObjects.map { it.toBuffer() }
    assertEquals(listOf(6, 2, 8, 16), buffers.map { it.remaining() })
    assertReadsAll(ReadContext(buffer, buffers))
  }

  private fun inline(byteSize: Int, payloadBytes: Int): ReadContext {
    val buffer = MemoryBuffer.newHeapBuffer(8)
    buffer.writeVarUInt32Small7(byteSize)
    repeat(payloadBytes) { buffer.writeByte(it) }
    return ReadContext(buffer)
  }

  @Test
  fun readRefusesBadByteSizes() {
    // -1 is written as five varint bytes and reads back as -1, which must be refused even though 4
    // bytes follow.
    assertThrows(DeserializationException::class.java) { Encoding.readUByteArray(inline(-1, 4)) }
    // 7 bytes is not a multiple of the 4-byte UInt width.
    assertThrows(DeserializationException::class.java) { Encoding.readUIntArray(inline(7, 7)) }
    val outOfBand = MemoryBuffer.newHeapBuffer(7)
    repeat(7) { outOfBand.writeByte(it) }
    assertThrows(DeserializationException::class.java) {
      Encoding.readUIntArray(ReadContext(MemoryBuffer.newHeapBuffer(0), listOf(outOfBand)))
    }
    // The whole size is checked at once, before the array is allocated, not element by element.
    val truncated = assertThrows(IndexOutOfBoundsException::class.java) { Encoding.readULongArray(inline(Int.MAX_VALUE - 7, 8)) }
    // Int.MAX_VALUE - 7 is 8 × 268435455, so it passes the width check, and only the up-front size
    // check reports that number.
    assertTrue(truncated.message!!.contains("${Int.MAX_VALUE - 7}"))
  }

  @Test
  fun conversionsCopyAndKeepBits() {
    val signedBytes = byteArrayOf(-1, 1)
    val unsignedBytes = Encoding.toUByteArray(signedBytes)
    signedBytes[1] = 9
    assertEquals(listOf<UByte>(255u, 1u), unsignedBytes.toList())
    assertEquals(listOf<UShort>(65535u), Encoding.toUShortArray(shortArrayOf(-1)).toList())
    assertEquals(listOf(UInt.MAX_VALUE), Encoding.toUIntArray(intArrayOf(-1)).toList())
    assertEquals(listOf(ULong.MAX_VALUE), Encoding.toULongArray(longArrayOf(-1)).toList())
    assertEquals(listOf<Byte>(0, -1), Encoding.toByteArray(bytes).toList())
    assertEquals(listOf<Short>(0, 1, -1), Encoding.toShortArray(shorts).toList())
    assertEquals(listOf(0, -1), Encoding.toIntArray(ints).toList())
    assertEquals(listOf(0L, -1L), Encoding.toLongArray(longs).toList())
  }
}
