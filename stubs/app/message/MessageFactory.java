package app.message;

import app.alertdata.AddressField;
import app.alertdata.ByteField;
import app.alertdata.CStringField;
import app.alertdata.FlagsField;
import app.alertdata.IntField;
import app.alertdata.ParsedField;
import app.alertdata.RecordListField;
import app.alertdata.SpanField;
import app.alertdata.TextField;
import app.alertdata.UnsignedByteField;
import app.alertdata.VersionField;
import app.status.DeviceStatus;

/**
 * Stand-in for the device maker's packet library (not available): makes the packet object for an
 * incoming packet id, sized to hold the whole frame (the decoder copies the frame in). The ids of
 * the detector's replies are those the demo connection caches and casts; 0x31 carries the display
 * status and 0x43 one alert-table record (this stand-in's choice: the code only shows that these
 * two ids carry them). Ids not listed give a plain DeviceMessage. app.alerts.CommandFactory adds the
 * accessory-bus ids 0x81..0xFB.
 */
public class MessageFactory {
    public DeviceMessage create(int type, int length) {
        switch (type) {
            case 0x02: return new CStringField(length);
            case 0x04: return new TextField(length);
            case 0x12: return new AddressField(length);
            case 0x17: return new ParsedField(length);
            case 0x20: return new IntField(length);
            case 0x23: return new RecordListField(length);
            case 0x31: return new DeviceStatus(length);
            case 0x43: return new SpanField(length);
            case 0x63: return new VersionField(length);
            case 0x67: return new ByteField(length);
            case 0x72: return new FlagsField(length);
            case 0x74: return new UnsignedByteField(length);
            default: return new DeviceMessage(length);
        }
    }
}
