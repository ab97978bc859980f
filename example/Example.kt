// Writes unsigned arrays of each width inline, then out of band, and prints what reads back.
package example

import org.apache.fory.context.ReadContext
import org.apache.fory.context.WriteContext
import org.apache.fory.kotlin.KotlinXlangArrayEncoding as Encoding
import org.apache.fory.memory.MemoryBuffer
import org.apache.fory.serializer.BufferObject

/**
 * Writes four arrays through one WriteContext and reads them back in the same order. Reads must
 * follow write order, because inline data is consumed sequentially and out-of-band buffers come
 * back in the order the callback received them.
 */
fun roundTrip(outOfBand: Boolean) {
  val buffer = MemoryBuffer.newHeapBuffer(16)
  val bufferObjects = mutableListOf<BufferObject>()
  // A callback sends each array out as a BufferObject, while null keeps every array inline in
  // buffer.
  val writeContext = WriteContext(buffer, if (outOfBand) { it -> bufferObjects.add(it) } else null)
  Encoding.writeUByteArray(writeContext, ubyteArrayOf(0u, 7u, 255u))
  Encoding.writeUShortArray(writeContext, ushortArrayOf(0u, 300u, 65535u))
  Encoding.writeUIntArray(writeContext, uintArrayOf(0u, 70000u, UInt.MAX_VALUE))
  Encoding.writeULongArray(writeContext, ulongArrayOf(0u, 5000000000u, ULong.MAX_VALUE))
  println(if (outOfBand) "out of band (${bufferObjects.size} buffers):" else "inline (${buffer.writerIndex()} bytes):")
  // The same buffer is read from its start, since its reader index is still 0.
  val readContext = ReadContext(buffer, if (outOfBand) bufferObjects.map { it.toBuffer() } else null)
  println("  UByteArray  ${Encoding.readUByteArray(readContext).contentToString()}")
  println("  UShortArray ${Encoding.readUShortArray(readContext).contentToString()}")
  println("  UIntArray   ${Encoding.readUIntArray(readContext).contentToString()}")
  println("  ULongArray  ${Encoding.readULongArray(readContext).contentToString()}")
}

fun main() {
  roundTrip(outOfBand = false)
  roundTrip(outOfBand = true)
}
