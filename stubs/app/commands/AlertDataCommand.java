package app.commands;

import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): packet 0xF1 as the factory
 * makes it; what it carries is not shown by the code.
 */
public class AlertDataCommand extends BaseCommand {
    public AlertDataCommand(int capacity) {
        super(capacity);
    }
}
