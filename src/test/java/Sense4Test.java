/*
 * Uses two bindings on separate contexts against one device. Sense4Lib wipes and recreates the
 * root, then loads demo1.hex as executable file 0001. Sense4 reads that file's info and runs it.
 * The Sense4 session verifies the device PIN first and the user PIN before executing.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.Test;

class Sense4Test {

    @Test
    void readsTheEfInfoOfAProgramWrittenThroughSense4LibAndExecutesIt() {
        Sense4 s4 = Sense4.instance;
        Sense4.SENSE4_CONTEXT context = new Sense4.SENSE4_CONTEXT();
        IntByReference bytes = new IntByReference(0);
        // Probing with a null context returns S4_INSUFFICIENT_BUFFER and stores the required size,
        // 92. The next call passes that size with a real context.
        assertEquals(Sense4.S4_INSUFFICIENT_BUFFER, s4.S4Enum(null, bytes));
        assertEquals(92, bytes.getValue());
        assertEquals(Sense4.S4_SUCCESS, s4.S4Enum(context, bytes));
        assertEquals(Sense4.S4_SUCCESS, s4.S4Open(context));
        assertEquals(Sense4.S4_SUCCESS, s4.S4VerifyPin(context, "123456781234567812345678", 24, Sense4.S4_DEV_PIN));

        Sense4Lib lib = Sense4Lib.instance;
        Sense4Lib.Sense4_CONTEXT libContext = new Sense4Lib.Sense4_CONTEXT();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Enum(libContext, bytes));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Open(libContext));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4EraseDir(libContext, null));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4CreateDir(libContext, "\\", 0, Sense4Lib.S4_CREATE_ROOT_DIR));
        // PS4WriteFile reports the written program size through bytes, the same reference that is
        // reused as an out parameter elsewhere.
        assertEquals(Sense4Lib.S4_SUCCESS, lib.PS4WriteFile(libContext, "0001", "demo1.hex", new IntByReference(),
                Sense4Lib.S4_CREATE_NEW, Sense4Lib.S4_HEX_FILE, bytes));
        // The size is saved now because the S4Control call below overwrites bytes.
        int programSize = bytes.getValue();

        Sense4.EFINFO info = new Sense4.EFINFO();
        assertEquals(Sense4.S4_SUCCESS, s4.S4Control(context, Sense4.S4_EF_INFO, "0001", 4, info, info.size(), bytes));
        assertEquals(1, info.EfID);
        // 0x41 is the type reported for this program file, unlike the 0x42 that Sense4LibTest
        // expects for a data file.
        assertEquals(0x41, info.EfType);
        assertEquals(programSize, info.EfSize);

        assertEquals(Sense4.S4_SUCCESS, s4.S4VerifyPin(context, "12345678", 8, Sense4.S4_USER_PIN));
        byte[] request = {1, 2, 3};
        byte[] reply = new byte[3];
        // The program must send the 3-byte request back unchanged, filling the whole 3-byte reply
        // buffer.
        assertEquals(Sense4.S4_SUCCESS, s4.S4Execute(context, "0001", request, 3, reply, 3, bytes));
        assertArrayEquals(request, reply);
        assertEquals(Sense4.S4_SUCCESS, s4.S4Close(context));
    }
}
