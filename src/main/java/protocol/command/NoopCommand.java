package protocol.command;

/**
 * Command type built only from a buffer capacity; it encodes no packet of its own.
 */
public class NoopCommand extends BaseCommand {

    public NoopCommand(int capacity) {
        super(capacity);
    }
}
