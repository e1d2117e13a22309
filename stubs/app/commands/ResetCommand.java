package app.commands;

import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): packet 0xF4 as the factory
 * makes it; what it carries is not shown by the code.
 */
public class ResetCommand extends BaseCommand {
    public ResetCommand(int capacity) {
        super(capacity);
    }
}
