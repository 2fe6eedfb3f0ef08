/**
 * Scala classes and codecs matching the Usage protocol buffer.
 */

package io.buoyant.linkerd.usage

import com.google.protobuf.{CodedInputStream, CodedOutputStream, WireFormat}
import io.buoyant.grpc.runtime.Codec

/**
 * Defines the four messages of a usage report (Router, Counter, Gauge and UsageMessage) and, for
 * each one, a codec that converts it to and from protobuf wire bytes using the protobuf
 * CodedInputStream and CodedOutputStream. Each decode reads tags until the stream ends and picks a
 * field by its number. It throws IllegalArgumentException when a known field arrives with the
 * wrong wire type, and it skips unknown field numbers. Each encode writes present optional fields
 * and every sequence element in ascending field-number order, and sizeOf follows the same steps to
 * predict the byte count. UsageMessage holds the other three as repeated nested messages through
 * the Codec helpers decodeEmbedded, encodeEmbedded and sizeOfEmbedded, so each nested codec's
 * encode and sizeOf must agree.
 */
case class Router(
  protocol: Option[String] = None,
  interpreter: Option[String] = None,
  identifiers: Seq[String] = Nil,
  transformers: Seq[String] = Nil
)

object Router {
  /**
   * Handles Router with protocol as field 1, interpreter as 2, identifiers as 3 and transformers
   * as 4, all of them strings sent length-delimited.
   */
  object codec extends Codec[Router] {
    /**
     * decode is a function value rather than a method, so the local def below is built once and
     * returned as that function.
     */
    override val decode: (CodedInputStream) => Router = {
      def decode(pbis: CodedInputStream) = {
        // Locals start at the case class defaults, so fields that never appear stay None or Nil,
        // and an empty stream decodes to Router().
        var protocolArg: Option[String] = None
        var interpreterArg: Option[String] = None
        var identifiersArg: Seq[String] = Nil
        var transformersArg: Seq[String] = Nil

        // Consumes tags until isAtEnd, so the message ends at the end of the stream or of any
        // limit the caller has set on it.
        while (!pbis.isAtEnd) {
          // A tag packs the field number and the wire type as (number << 3) | type; for example
          // tag 10 splits into field 1 and wire type 2, which is length-delimited.
          val tag = pbis.readTag()
          val typ = WireFormat.getTagWireType(tag)
          val num = WireFormat.getTagFieldNumber(tag)
          num match {
            case 1 => typ match {
              // If field 1 appears more than once, each read overwrites the last, so the final
              // occurrence wins.
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => protocolArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"protocol expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 2 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => interpreterArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"interpreter expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 3 => typ match {
              // Repeated field: each occurrence appends one string, so the wire order is kept in
              // identifiers.
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => identifiersArg :+= pbis.readString()
              case _ =>
                throw new IllegalArgumentException(s"identifiers expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 4 => typ match {
              // Same append rule for transformers; entries for fields 3 and 4 may be interleaved
              // on the wire and still land in their own sequences.
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => transformersArg :+= pbis.readString()
              case _ =>
                throw new IllegalArgumentException(s"transformers expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            // Unknown field numbers are skipped rather than rejected, but a known number with an
            // unexpected wire type throws in the cases above.
            case _ => pbis.skipField(tag)
          }
        }

        new Router(
          protocol = protocolArg,
          interpreter = interpreterArg,
          identifiers = identifiersArg,
          transformers = transformersArg
        )
      }
      // Returns the local def as the function value that the val holds.
      decode
    }
    /**
     * Writes fields in number order; None writes nothing, but Some("") still writes a tag and a
     * zero length.
     */
    override def encode(msg: Router, pbos: CodedOutputStream): Unit = {
      msg.protocol match {
        case None =>
        case Some(value) =>
          pbos.writeString(1, value)
      }
      msg.interpreter match {
        case None =>
        case Some(value) =>
          pbos.writeString(2, value)
      }
      // Each element gets its own field-3 tag; an empty sequence writes no bytes.
      msg.identifiers.foreach(pbos.writeString(3, _))
      msg.transformers.foreach(pbos.writeString(4, _))
    }
    /**
     * Must equal the bytes written by encode; for example protocol = Some("http") costs 1 tag byte
     * plus 1 length byte plus 4 bytes, so 6.
     */
    override def sizeOf(msg: Router): Int =
      {
        var size = 0
        msg.protocol match {
          case None =>
          case Some(value) => {
            val sz =
              // Field numbers up to 15 encode their tag in one byte, so computeTagSize gives 1 for
              // every field in this file.
              CodedOutputStream.computeTagSize(1) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.interpreter match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(2) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        // Adds one tag and one length-prefixed string per identifier, matching the per-element
        // writes in encode.
        msg.identifiers.foreach { value =>
          val sz =
            CodedOutputStream.computeTagSize(3) +
              CodedOutputStream.computeStringSizeNoTag(value)
          size += sz
        }
        // Same per-element sum for transformers; their field number is the only difference from
        // identifiers.
        msg.transformers.foreach { value =>
          val sz =
            CodedOutputStream.computeTagSize(4) +
              CodedOutputStream.computeStringSizeNoTag(value)
          size += sz
        }
        // An empty Router yields 0, matching encode writing nothing.
        size
      }
  }
}

case class Counter(
  name: Option[String] = None,
  value: Option[Long] = None
)

object Counter {
  /**
   * Handles Counter with name as field 1 (a string) and value as field 2 (an unsigned 64-bit
   * varint).
   */
  object codec extends Codec[Counter] {
    override val decode: (CodedInputStream) => Counter = {
      def decode(pbis: CodedInputStream) = {
        // Absent fields stay None, so a counter with no value decodes to value = None rather than
        // 0.
        var nameArg: Option[String] = None
        var valueArg: Option[Long] = None

        while (!pbis.isAtEnd) {
          val tag = pbis.readTag()
          val typ = WireFormat.getTagWireType(tag)
          val num = WireFormat.getTagFieldNumber(tag)
          num match {
            case 1 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => nameArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"name expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 2 => typ match {
              // readUInt64 returns the raw 64 bits in a Long, so wire values above Long.MaxValue
              // show up as negative numbers.
              case WireFormat.WIRETYPE_VARINT => valueArg = Option(pbis.readUInt64())
              case _ =>
                throw new IllegalArgumentException(s"value expected com.google.protobuf.WireFormat.WIRETYPE_VARINT got $typ")
            }
            // Unknown fields are skipped, as in the Router decoder.
            case _ => pbis.skipField(tag)
          }
        }

        // Builds the Counter from the values read last for each field.
        new Counter(
          name = nameArg,
          value = valueArg
        )
      }
      decode
    }
    /**
     * Writes name and then value, each only when present.
     */
    override def encode(msg: Counter, pbos: CodedOutputStream): Unit = {
      msg.name match {
        case None =>
        case Some(value) =>
          pbos.writeString(1, value)
      }
      msg.value match {
        case None =>
        case Some(value) =>
          // A negative Long is written as its unsigned bit pattern, which always takes the longest
          // 10-byte varint.
          pbos.writeUInt64(2, value)
      }
    }
    /**
     * For example value = Some(300) costs 1 tag byte plus a 2-byte varint, so 3; Some(-1) costs 1
     * plus 10.
     */
    override def sizeOf(msg: Counter): Int =
      {
        var size = 0
        msg.name match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(1) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        // Varint size grows with magnitude, so this part depends on the actual value, unlike the
        // fixed-size double in Gauge.
        msg.value match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(2) +
                CodedOutputStream.computeUInt64SizeNoTag(value)
            size += sz
          }
        }
        size
      }
  }
}

case class Gauge(
  name: Option[String] = None,
  value: Option[Double] = None
)

object Gauge {
  /**
   * Handles Gauge with name as field 1 and value as field 2, a double sent as fixed 64 bits.
   */
  object codec extends Codec[Gauge] {
    override val decode: (CodedInputStream) => Gauge = {
      def decode(pbis: CodedInputStream) = {
        // As in Counter, a missing value stays None rather than 0.0.
        var nameArg: Option[String] = None
        var valueArg: Option[Double] = None

        while (!pbis.isAtEnd) {
          val tag = pbis.readTag()
          val typ = WireFormat.getTagWireType(tag)
          val num = WireFormat.getTagFieldNumber(tag)
          num match {
            case 1 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => nameArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"name expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 2 => typ match {
              // Only the fixed64 wire type is accepted for the double; a varint or fixed32 field 2
              // throws.
              case WireFormat.WIRETYPE_FIXED64 => valueArg = Option(pbis.readDouble())
              case _ =>
                throw new IllegalArgumentException(s"value expected com.google.protobuf.WireFormat.WIRETYPE_FIXED64 got $typ")
            }
            // Unknown fields are skipped.
            case _ => pbis.skipField(tag)
          }
        }

        new Gauge(
          name = nameArg,
          value = valueArg
        )
      }
      decode
    }
    /**
     * Writes name and then value, each only when present.
     */
    override def encode(msg: Gauge, pbos: CodedOutputStream): Unit = {
      msg.name match {
        case None =>
        case Some(value) =>
          pbos.writeString(1, value)
      }
      msg.value match {
        case None =>
        case Some(value) =>
          // writeDouble writes the tag and 8 raw bytes for any double value, NaN included.
          pbos.writeDouble(2, value)
      }
    }
    /**
     * A present value always costs 9 bytes (1 tag byte plus 8), whatever the number.
     */
    override def sizeOf(msg: Gauge): Int =
      {
        var size = 0
        msg.name match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(1) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.value match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(2) +
                CodedOutputStream.computeDoubleSizeNoTag(value)
            size += sz
          }
        }
        size
      }
  }
}

/**
 * Fields 1 to 7 are optional strings, 8, 10 and 11 are repeated nested messages, and 9 is a
 * repeated string.
 */
case class UsageMessage(
  pid: Option[String] = None,
  orgId: Option[String] = None,
  linkerdVersion: Option[String] = None,
  containerManager: Option[String] = None,
  osName: Option[String] = None,
  osVersion: Option[String] = None,
  startTime: Option[String] = None,
  routers: Seq[Router] = Nil,
  namers: Seq[String] = Nil,
  counters: Seq[Counter] = Nil,
  gauges: Seq[Gauge] = Nil
)

object UsageMessage {
  /**
   * Handles UsageMessage, reading and writing its nested routers, counters and gauges through
   * their own codecs.
   */
  object codec extends Codec[UsageMessage] {
    override val decode: (CodedInputStream) => UsageMessage = {
      def decode(pbis: CodedInputStream) = {
        // Every field defaults to None or Nil, so an empty stream decodes to UsageMessage().
        var pidArg: Option[String] = None
        var orgIdArg: Option[String] = None
        var linkerdVersionArg: Option[String] = None
        var containerManagerArg: Option[String] = None
        var osNameArg: Option[String] = None
        var osVersionArg: Option[String] = None
        var startTimeArg: Option[String] = None
        var routersArg: Seq[Router] = Nil
        var namersArg: Seq[String] = Nil
        var countersArg: Seq[Counter] = Nil
        var gaugesArg: Seq[Gauge] = Nil

        // Reads tags until the outer stream ends; each nested message is handed to its own codec
        // for its length-delimited bytes.
        while (!pbis.isAtEnd) {
          val tag = pbis.readTag()
          val typ = WireFormat.getTagWireType(tag)
          val num = WireFormat.getTagFieldNumber(tag)
          num match {
            case 1 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => pidArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"pid expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 2 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => orgIdArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"orgId expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 3 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => linkerdVersionArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"linkerdVersion expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 4 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => containerManagerArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"containerManager expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 5 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => osNameArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"osName expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 6 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => osVersionArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"osVersion expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 7 => typ match {
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => startTimeArg = Option(pbis.readString())
              case _ =>
                throw new IllegalArgumentException(s"startTime expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 8 => typ match {
              // decodeEmbedded reads one nested Router from this length-delimited field; each
              // occurrence appends one router.
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => routersArg :+= Router.codec.decodeEmbedded(pbis)
              case _ =>
                throw new IllegalArgumentException(s"routers expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 9 => typ match {
              // namers are plain strings, unlike the nested message fields around them.
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => namersArg :+= pbis.readString()
              case _ =>
                throw new IllegalArgumentException(s"namers expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 10 => typ match {
              // Each field-10 occurrence decodes one Counter with Counter.codec and appends it.
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => countersArg :+= Counter.codec.decodeEmbedded(pbis)
              case _ =>
                throw new IllegalArgumentException(s"counters expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            case 11 => typ match {
              // Each field-11 occurrence decodes one Gauge with Gauge.codec and appends it.
              case WireFormat.WIRETYPE_LENGTH_DELIMITED => gaugesArg :+= Gauge.codec.decodeEmbedded(pbis)
              case _ =>
                throw new IllegalArgumentException(s"gauges expected com.google.protobuf.WireFormat.WIRETYPE_LENGTH_DELIMITED got $typ")
            }
            // Unknown outer fields are skipped; nested unknown fields are skipped by the nested
            // decoders.
            case _ => pbis.skipField(tag)
          }
        }

        // Builds the message; each sequence holds its elements in the order they arrived.
        new UsageMessage(
          pid = pidArg,
          orgId = orgIdArg,
          linkerdVersion = linkerdVersionArg,
          containerManager = containerManagerArg,
          osName = osNameArg,
          osVersion = osVersionArg,
          startTime = startTimeArg,
          routers = routersArg,
          namers = namersArg,
          counters = countersArg,
          gauges = gaugesArg
        )
      }
      decode
    }
    /**
     * Writes fields 1 to 11 in order, skipping None optionals and empty sequences.
     */
    override def encode(msg: UsageMessage, pbos: CodedOutputStream): Unit = {
      msg.pid match {
        case None =>
        case Some(value) =>
          pbos.writeString(1, value)
      }
      msg.orgId match {
        case None =>
        case Some(value) =>
          pbos.writeString(2, value)
      }
      msg.linkerdVersion match {
        case None =>
        case Some(value) =>
          pbos.writeString(3, value)
      }
      msg.containerManager match {
        case None =>
        case Some(value) =>
          pbos.writeString(4, value)
      }
      msg.osName match {
        case None =>
        case Some(value) =>
          pbos.writeString(5, value)
      }
      msg.osVersion match {
        case None =>
        case Some(value) =>
          pbos.writeString(6, value)
      }
      msg.startTime match {
        case None =>
        case Some(value) =>
          pbos.writeString(7, value)
      }
      // writeTag writes only the tag, so encodeEmbedded must write the rest of each router field;
      // sizeOf counts these two parts separately.
      msg.routers.foreach { value =>
        pbos.writeTag(8, WireFormat.WIRETYPE_LENGTH_DELIMITED)
        Router.codec.encodeEmbedded(value, pbos)
      }
      // Each namer is written with its own field-9 tag and length prefix.
      msg.namers.foreach(pbos.writeString(9, _))
      // Each counter gets its own field-10 tag followed by its embedded encoding.
      msg.counters.foreach { value =>
        pbos.writeTag(10, WireFormat.WIRETYPE_LENGTH_DELIMITED)
        Counter.codec.encodeEmbedded(value, pbos)
      }
      // Each gauge gets its own field-11 tag followed by its embedded encoding.
      msg.gauges.foreach { value =>
        pbos.writeTag(11, WireFormat.WIRETYPE_LENGTH_DELIMITED)
        Gauge.codec.encodeEmbedded(value, pbos)
      }
    }
    /**
     * Mirrors encode field by field; any field added to encode must be counted here too, or the
     * two disagree.
     */
    override def sizeOf(msg: UsageMessage): Int =
      {
        var size = 0
        // pid is counted only when present, the same rule used for the other six optional strings.
        msg.pid match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(1) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.orgId match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(2) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.linkerdVersion match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(3) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.containerManager match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(4) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.osName match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(5) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.osVersion match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(6) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        msg.startTime match {
          case None =>
          case Some(value) => {
            val sz =
              CodedOutputStream.computeTagSize(7) +
                CodedOutputStream.computeStringSizeNoTag(value)
            size += sz
          }
        }
        // Tag size plus sizeOfEmbedded matches the writeTag plus encodeEmbedded pair in encode,
        // and Router.codec.sizeOf must stay exact for this to hold.
        msg.routers.foreach { value =>
          val sz =
            CodedOutputStream.computeTagSize(8) +
              Router.codec.sizeOfEmbedded(value)
          size += sz
        }
        // For example namers = Seq("io.l5d.fs") costs 1 tag byte plus 1 length byte plus 9 bytes,
        // so 11.
        msg.namers.foreach { value =>
          val sz =
            CodedOutputStream.computeTagSize(9) +
              CodedOutputStream.computeStringSizeNoTag(value)
          size += sz
        }
        // Counted per counter through Counter.codec, so a counter's size depends on its varint
        // value.
        msg.counters.foreach { value =>
          val sz =
            CodedOutputStream.computeTagSize(10) +
              Counter.codec.sizeOfEmbedded(value)
          size += sz
        }
        // Counted per gauge through Gauge.codec, whose value part is always 8 bytes.
        msg.gauges.foreach { value =>
          val sz =
            CodedOutputStream.computeTagSize(11) +
              Gauge.codec.sizeOfEmbedded(value)
          size += sz
        }
        // The total covers all eleven fields; an empty message yields 0.
        size
      }
  }
}
