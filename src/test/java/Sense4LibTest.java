/*
 * Drives Sense4Lib through a whole session. It starts up, enumerates, opens with a sized
 * S4OPENINFO, verifies the device PIN and rebuilds the root. It then writes a 5-byte data file
 * into new subdirectory 1000 and reads the file's info back with S4Control. The file must be
 * visible only from inside that subdirectory. The session is closed and the library cleaned up at
 * the end.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jna.ptr.IntByReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

class Sense4LibTest {

    @Test
    void writesADataFileFromABufferIntoANewSubdirectory() {
        Sense4Lib lib = Sense4Lib.instance;
        Sense4Lib.Sense4_CONTEXT context = new Sense4Lib.Sense4_CONTEXT();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Startup());
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Enum(context, new IntByReference(92)));
        Sense4Lib.S4OPENINFO open = new Sense4Lib.S4OPENINFO();
        // The structure's own JNA size is stored in its size field before the call.
        open.dwS4OpenInfoSize = open.size();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4OpenEx(context, open));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4VerifyPin(context, "123456781234567812345678".getBytes(), 24, Sense4Lib.S4_DEV_PIN));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4EraseDir(context, null));
        // The subdirectory created next is placed under this freshly created root.
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4CreateDir(context, "\\", 0, Sense4Lib.S4_CREATE_ROOT_DIR));

        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4CreateDir(context, "1000", 0, Sense4Lib.S4_CREATE_SUB_DIR));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4ChangeDir(context, "1000"));
        byte[] data = {1, 2, 3, 4, 5};
        IntByReference id = new IntByReference();
        // With a null name and S4_CREATE_NEW, the assigned id comes back through id. The first
        // file in the new directory gets 1, which the EF info query then addresses as "0001".
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4WriteFile(context, null, Sense4Lib.S4_DATA_FILE, data, data.length,
                Sense4Lib.S4_CREATE_NEW, id, 0, (byte) 0));
        assertEquals(1, id.getValue());

        byte[] reply = new byte[6];
        IntByReference bytes = new IntByReference();
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Control(context, Sense4Lib.S4_EF_INFO, "0001".getBytes(), 4, reply, 6, bytes));
        // The reply is read in native byte order: byte 2 holds the type the test expects for a
        // data file, and the 16-bit value at offset 4 holds the size, 5.
        ByteBuffer info = ByteBuffer.wrap(reply).order(ByteOrder.nativeOrder());
        assertEquals(0x42, info.get(2));
        assertEquals(data.length, info.getShort(4));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4ChangeDir(context, "\\"));
        // From the root the same id is not found, which shows the file exists only inside 1000.
        assertEquals(Sense4Lib.S4_FILE_NOT_FOUND, lib.S4Control(context, Sense4Lib.S4_EF_INFO, "0001".getBytes(), 4, reply, 6, bytes));

        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Close(context));
        assertEquals(Sense4Lib.S4_SUCCESS, lib.S4Cleanup());
    }
}
