/*
 * Runs Sense4Demo.main with standard output captured and checks the printed log. One test expects
 * every step to succeed. The other changes the user PIN beforehand, so the demo stops at its own
 * PIN change. Both tests use the same attached device, so the second test restores the PIN in a
 * finally block to leave the device as it found it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.ptr.IntByReference;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Sense4DemoTest {

    private static String runDemo() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes every print into the buffer. The finally block restores the real stream
        // even if main throws, so later output is not swallowed.
        System.setOut(new PrintStream(printed, true));
        try {
            Sense4Demo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void everyStepSucceedsAndTheProgramRepliesItsRequest() {
        // The demo declares 272 bytes for the structure, so all of it must be in the native layout.
        assertEquals(272, new Sense4Lib.S4CREATEDIRINFO().size());
        String text = runDemo();
        assertFalse(text.contains("failed"), text);
        // Splitting with limit -1 keeps trailing empty pieces, so an occurrence at the very end
        // still counts. The number of pieces minus one is the number of occurrences, which must be
        // exactly 12.
        assertEquals(12, text.split("successed!", -1).length - 1, text);
        assertTrue(text.endsWith("49253687"), text);

        // The root was created with the demo's 7-byte szAtr, which the device now reports as its ATR.
        Sense4Lib.Sense4_CONTEXT context = new Sense4Lib.Sense4_CONTEXT();
        // 92 is the buffer size in bytes offered for the context, the same size Sense4Test sees
        // S4Enum ask for.
        assertEquals(Sense4Lib.S4_SUCCESS, Sense4Lib.instance.S4Enum(context, new IntByReference(92)));
        // Only the first 8 bytes are compared: the 7 bytes of szAtr followed by a NUL.
        assertArrayEquals("SENSEel\0".getBytes(), Arrays.copyOf(context.bAtr, 8));
    }

    @Test
    void stopsAtTheFirstFailedStep() {
        Sense4Lib lib = Sense4Lib.instance;
        Sense4Lib.Sense4_CONTEXT context = new Sense4Lib.Sense4_CONTEXT();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Enum(context, new IntByReference(92)));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Open(context));
        // pin and otherPin swap roles below, first to change the PIN away and then to change it
        // back.
        byte[] pin = "12345678".getBytes(), otherPin = "00000000".getBytes();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4ChangePin(context, pin, 8, otherPin, 8, Sense4Lib.S4_USER_PIN));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Close(context));
        String text;
        try {
            text = runDemo();
        } finally {
            // Restoring the original user PIN here, even if runDemo throws, keeps later tests that
            // verify "12345678" working.
            assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Open(context));
            assertEquals(Sense4Lib.S4_SUCCESS, lib.S4ChangePin(context, otherPin, 8, pin, 8, Sense4Lib.S4_USER_PIN));
            assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Close(context));
        }
        // The log must end right after the failed PIN change, with the status printed as eight hex
        // digits and nothing following it.
        assertTrue(text.endsWith("change dir successed! \nchange pin failed! 0x00006982\n"), text);
    }
}
