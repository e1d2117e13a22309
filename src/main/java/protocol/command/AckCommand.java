package protocol.command;

/**
 * Command type built only from a buffer capacity; it encodes no packet of its own.
 */
public class AckCommand extends BaseCommand {

    public AckCommand(int capacity) {
        super(capacity);
    }

}
