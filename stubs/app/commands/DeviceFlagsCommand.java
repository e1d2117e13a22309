package app.commands;

import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): packet 0x86 as the factory
 * makes it; what it carries is not shown by the code.
 */
public class DeviceFlagsCommand extends BaseCommand {
    public DeviceFlagsCommand(int capacity) {
        super(capacity);
    }
}
