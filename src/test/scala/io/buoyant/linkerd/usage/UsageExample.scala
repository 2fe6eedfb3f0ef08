/*
 * Builds a sample usage report with nested routers, counters and gauges. It encodes the report
 * into a buffer sized by sizeOf, then prints the byte count and the decoded message.
 */
package io.buoyant.linkerd.usage

import com.google.protobuf.{CodedInputStream, CodedOutputStream}

/**
 * Encodes a usage report into exactly the bytes that sizeOf counts, then decodes it back.
 */
object UsageExample {
  def main(args: Array[String]): Unit = {
    val msg = UsageMessage(
      pid = Some("4242"),
      osName = Some("Linux"),
      routers = Seq(
        Router(protocol = Some("http"), interpreter = Some("default"), identifiers = Seq("header")),
        Router(protocol = Some("h2"), transformers = Seq("localhost"))
      ),
      counters = Seq(Counter(name = Some("requests"), value = Some(300L))),
      gauges = Seq(Gauge(name = Some("heap_used"), value = Some(12.5)))
    )
    // The stream writes into this fixed array, so encode overflows if sizeOf counts too few bytes.
    val buf = new Array[Byte](UsageMessage.codec.sizeOf(msg))
    UsageMessage.codec.encode(msg, CodedOutputStream.newInstance(buf))
    println(s"${buf.length} bytes")
    println(UsageMessage.codec.decode(CodedInputStream.newInstance(buf)))
  }
}
