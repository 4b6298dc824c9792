/*
 * Serializes a record of type 21, version 0, as a mode byte, the origin and destination, the
 * request format, then a list chosen by mode, and finally tailValue. Mode 0 writes the request
 * option byte and the record headers; mode 1 writes service entries as a short code and a UTF
 * label; other modes write no list. setup must run before writeTo, because origin and destination
 * are written without null checks.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RouteOptionPacket extends Record {
   private byte mode;
   private DataItem origin;
   private DataItem destination;
   private Vector headers;
   private Vector services;
   /**
    * Written last; this class only ever sets it to -1.
    */
   private int tailValue = -1;

   /**
    * The other mode's vector keeps whatever an earlier setup stored, but writeTo reads only the
    * vector that matches the mode.
    */
   public final void setup(int mode, DataItem origin, DataItem destination, Vector items) {
      this.origin = origin;
      this.destination = destination;
      this.tailValue = -1;
      this.mode = (byte)mode;
      // mode 1 carries service entries, every other mode carries record headers
      if(mode == 1) {
         this.services = items;
      } else {
         this.headers = items;
      }

   }

   public final void writeTo(DataOutputStream stream) throws IOException {
      stream.writeByte(this.mode);
      this.origin.writeAll(stream, false, true);
      this.destination.writeAll(stream, false, true);
      stream.writeByte(StoredSettings.requestFormat);
      DataOutputStream out;
      if(this.mode == 0) {
         stream.writeByte(StoredSettings.requestOption);
         short headerCount;
         // A null list is written as count 0, and each count is cast to short to fit the field it
         // is written into.
         if(this.headers != null) {
            headerCount = (short)this.headers.size();
         } else {
            headerCount = 0;
         }

         stream.writeShort(headerCount);
         for(int index = 0; index < headerCount; ++index) {
            ((RecordHeader)this.headers.elementAt(index)).write(stream);
         }
      }

      if(this.mode == 1) {
         short serviceCount;
         if(this.services != null) {
            serviceCount = (short)this.services.size();
         } else {
            serviceCount = 0;
         }

         stream.writeShort(serviceCount);
         for(int index = 0; index < serviceCount; ++index) {
            ServiceEntry entry = (ServiceEntry)this.services.elementAt(index);
            out = stream;
            ServiceEntry service = entry;
            out.writeShort(service.code);
            out.writeUTF(service.label);
         }
      }

      stream.writeInt(this.tailValue);
   }

   public final byte getType() {
      return 21;
   }

   public final byte getVersion() {
      return 0;
   }
}
