package protocol.command;

/**
 * Command type built only from a buffer capacity; it encodes no packet of its own.
 */
public class EmptyCommand extends BaseCommand {

    public EmptyCommand(int capacity) {
        super(capacity);
    }
}
