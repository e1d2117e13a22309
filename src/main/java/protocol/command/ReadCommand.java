package protocol.command;

/**
 * Command type built only from a buffer capacity; it encodes no packet of its own.
 */
public class ReadCommand extends BaseCommand {

    public ReadCommand(int capacity) {
        super(capacity);
    }
}
