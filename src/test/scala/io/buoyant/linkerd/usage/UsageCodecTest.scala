/*
 * Pins the usage codecs' byte layout and checks that encode, sizeOf and decode agree. The helpers
 * turn a message into exactly sizeOf bytes or parse space-separated hex. The tests compare fixed
 * hex with the protobuf wire format, round-trip full messages, and decode hand-built bytes with
 * repeated, mistyped or unknown fields.
 */
package io.buoyant.linkerd.usage

import com.google.protobuf.{CodedInputStream, CodedOutputStream}
import io.buoyant.grpc.runtime.Codec
import org.junit.Assert._
import org.junit.Test

class UsageCodecTest {
  /**
   * Encodes into exactly sizeOf bytes: encode overflows if sizeOf counts too few, and
   * checkNoSpaceLeft fails if it counts too many.
   */
  def encoded[T](codec: Codec[T], msg: T): Array[Byte] = {
    val buf = new Array[Byte](codec.sizeOf(msg))
    val pbos = CodedOutputStream.newInstance(buf)
    codec.encode(msg, pbos)
    pbos.checkNoSpaceLeft()
    buf
  }

  def hex(buf: Array[Byte]): String = buf.map("%02x".format(_)).mkString(" ")

  def decoded[T](codec: Codec[T], hexBytes: String): T =
    // Empty pieces are dropped, so an empty string parses to zero bytes instead of failing in
    // parseInt.
    codec.decode(CodedInputStream.newInstance(hexBytes.split(" ").filter(_.nonEmpty).map(Integer.parseInt(_, 16).toByte)))

  def roundTrip[T](codec: Codec[T], msg: T): T = codec.decode(CodedInputStream.newInstance(encoded(codec, msg)))

  @Test def router(): Unit = {
    assertEquals("0a 04 68 74 74 70", hex(encoded(Router.codec, Router(protocol = Some("http")))))
    // A present but empty string is still written as its tag plus a zero length, so Some("")
    // survives the round trip.
    assertEquals("0a 00", hex(encoded(Router.codec, Router(protocol = Some("")))))
    assertEquals(Router(protocol = Some("")), roundTrip(Router.codec, Router(protocol = Some(""))))
    val router = Router(Some("http"), Some("default"), Seq("a", "b", "c"), Seq("t2", "t1"))
    assertEquals(router, roundTrip(Router.codec, router))
  }

  @Test def counter(): Unit = {
    // Tag 10 is field 2 as a varint; 300 becomes ac 02, seven bits per byte, low group first.
    assertEquals("0a 01 6e 10 ac 02", hex(encoded(Counter.codec, Counter(Some("n"), Some(300L)))))
    val negative = Counter(value = Some(-5L))
    // A negative int64 varint is sign-extended to ten bytes, so -5 costs one tag byte plus ten.
    assertEquals(1 + 10, Counter.codec.sizeOf(negative))
    assertEquals(negative, roundTrip(Counter.codec, negative))
  }

  @Test def gauge(): Unit = {
    // Tag 11 is field 2 as a fixed 64-bit value, followed by the double's eight bytes in
    // little-endian order.
    assertEquals("11 00 00 00 00 00 00 f0 3f", hex(encoded(Gauge.codec, Gauge(value = Some(1.0)))))
    val gauge = Gauge(Some("heap"), Some(-2.5))
    assertEquals(gauge, roundTrip(Gauge.codec, gauge))
  }

  @Test def usageMessage(): Unit = {
    val nested = UsageMessage(routers = Seq(Router(protocol = Some("http"))))
    // Tag 42 is field 8, length-delimited, and 06 is the length of the embedded router's bytes.
    assertEquals("42 06 0a 04 68 74 74 70", hex(encoded(UsageMessage.codec, nested)))
    val msg = UsageMessage(
      Some("1"), Some("org"), Some("1.0"), Some("none"), Some("Linux"), Some("6.1"), Some("now"),
      routers = Seq(Router(protocol = Some("http"), identifiers = Seq("header")), Router(interpreter = Some("fs"))),
      namers = Seq("fs", "k8s"),
      counters = Seq(Counter(Some("requests"), Some(300L)), Counter(value = Some(-1L))),
      gauges = Seq(Gauge(Some("heap"), Some(0.5)), Gauge(name = Some("")))
    )
    assertEquals(msg, roundTrip(UsageMessage.codec, msg))
  }

  @Test def decodeErrors(): Unit = {
    assertEquals(UsageMessage(), decoded(UsageMessage.codec, ""))
    // Field 1 arriving as a varint instead of a length-delimited string is expected to throw.
    assertThrows(classOf[IllegalArgumentException], () => decoded(Router.codec, "08 01"))
    // When a singular field repeats, the last value wins.
    assertEquals(Router(protocol = Some("b")), decoded(Router.codec, "0a 01 61 0a 01 62"))
  }

  @Test def unknownFieldsSkipped(): Unit = {
    // Field 5 as varint 1, then field 5 as "abc", before the known protocol field.
    val router = "28 01 2a 03 61 62 63 0a 04 68 74 74 70"
    assertEquals(Router(protocol = Some("http")), decoded(Router.codec, router))
    // 60 01 is unknown field 12 at the outer level, and 0d is the 13-byte length of the router
    // bytes, which carry their own unknown fields.
    assertEquals(UsageMessage(routers = Seq(Router(protocol = Some("http")))), decoded(UsageMessage.codec, s"60 01 42 0d $router"))
  }
}
