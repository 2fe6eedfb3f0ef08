/**
 * The common base of the protocol buffer message codecs.
 */

package io.buoyant.grpc.runtime

import com.google.protobuf.{CodedInputStream, CodedOutputStream}

/**
 * Encodes a T onto a CodedOutputStream, counts the exact bytes that takes, and decodes it back.
 * The embedded members carry a message nested as a length-delimited field, whose tag the caller
 * has already written or read.
 */
trait Codec[T] {
  val decode: (CodedInputStream) => T
  def encode(msg: T, pbos: CodedOutputStream): Unit
  def sizeOf(msg: T): Int

  /**
   * Writes the message's length as a varint, then the message.
   */
  def encodeEmbedded(msg: T, pbos: CodedOutputStream): Unit = {
    pbos.writeUInt32NoTag(sizeOf(msg))
    encode(msg, pbos)
  }

  /**
   * Reads the length, then decodes exactly that many bytes, so the outer decode goes on after them.
   */
  def decodeEmbedded(pbis: CodedInputStream): T = {
    val limit = pbis.pushLimit(pbis.readRawVarint32())
    val msg = decode(pbis)
    pbis.popLimit(limit)
    msg
  }

  /**
   * Counts the length prefix plus the message, as encodeEmbedded writes them.
   */
  def sizeOfEmbedded(msg: T): Int = {
    val size = sizeOf(msg)
    CodedOutputStream.computeUInt32SizeNoTag(size) + size
  }
}
