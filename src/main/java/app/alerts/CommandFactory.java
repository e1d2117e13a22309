/*
 * Turns a numeric message type from the device protocol into a new DeviceMessage subclass of the
 * matching kind, passing the flags value to its constructor unchanged. The single create override
 * switches on the type code and builds a fresh object on each call. It covers 0x81–0x8f and a set
 * of codes from 0xf0 to 0xfb; every other code falls through to the parent MessageFactory. Case
 * order in the switch carries no meaning, so codes can be added anywhere, but each code may appear
 * only once.
 */
package app.alerts;

import app.commands.AlertDataCommand;
import app.requests.ModelRequestPacket;
import protocol.response.BooleanStatusMessage;
import requests.StatusRequest;
import app.commands.DeviceFlagsCommand;
import protocol.request.ControlRequest;
import protocol.response.FlagMessage;
import app.commands.ResetCommand;
import protocol.request.DataRequest;
import protocol.request.VersionRequest;

import app.message.DeviceMessage;
import app.message.MessageFactory;

import protocol.response.ByteStatusMessage;
import protocol.response.ByteValueMessage;
import protocol.response.ConnectionStateMessage;
import protocol.response.CountMessage;
import app.responses.EventMessage;
import requests.StartRequest;
import protocol.response.PayloadMessage;
import protocol.response.PlainMessage;
import app.responses.ResetResponse;
import protocol.request.AvailabilityRequest;

public class CommandFactory extends MessageFactory {
    @Override
    public DeviceMessage create(int msgType, int flags) {
        // Only the type and flags are used here; the factory never touches message bytes.
        switch (msgType) {
            case 0x82:
                return new BooleanStatusMessage(flags);
            case 0x83:
                return new ControlRequest(flags);
            case 0x84:
                return new ConnectionStateMessage(flags);
            case 0x8c:
                return new DataRequest(flags);
            case 0x85:
                return new ValentineOneSettings(flags);
            case 0x87:
                return new PlainMessage(flags);
            case 0x89:
                return new CountMessage(flags);
            case 0x88:
                return new StatusRequest(flags);
            case 0x8b:
                return new FlagMessage(flags);
            case 0x8e:
                return new VersionRequest(flags);
            case 0x86:
                return new DeviceFlagsCommand(flags);
            case 0x8d:
                return new ByteStatusMessage(flags);
            case 0x8f:
                return new ByteValueMessage(flags);
            case 0x81:
                return new AvailabilityRequest(flags);
            case 0x8a:
                return new StartRequest(flags);
            case 0xf0:
                return new ConfigPayload(flags);
            case 0xf3:
                return new ExtendedPayload(flags);
            case 0xf4:
                return new ResetCommand(flags);
            case 0xf5:
                return new ResetResponse(flags);
            case 0xf6:
                return new EventMessage(flags);
            case 0xfa:
                return new ModelRequestPacket(flags);
            case 0xfb:
                return new PayloadMessage(flags);
            case 0xf1:
                return new AlertDataCommand(flags);
            // Unlisted codes, such as 0xf2 or 0x90, are resolved by MessageFactory, so its
            // handling covers every type not matched above.
            default:
                return super.create(msgType, flags);
        }
    }
}
