/*
 * Drives one full session with the first enumerated device through Sense4Lib: enumerate, open,
 * read the serial number, verify the S4_DEV_PIN, erase and recreate the root directory, change the
 * user PIN and restore it, write a hex file named "0001", then execute it. Each step compares the
 * int status with S4_SUCCESS, prints the code as eight hex digits on failure and stops. The one
 * context in contexts[0] is the state every call shares, and once S4Open succeeds every exit path
 * calls S4Close on it.
 */
import com.sun.jna.ptr.IntByReference;

public class Sense4Demo {

    /**
     * Demo
     */
    public static void main(String[] args) {


        //init jna
        Sense4Lib lib = Sense4Lib.instance;


        // Stays null until the first S4Enum call reports how many contexts to allocate.
        Sense4Lib.Sense4_CONTEXT contexts[]=null;
        // Reused as the output count of several calls: first the enumeration byte count, later the
        // bytes returned by S4Control, PS4WriteFile and S4Execute.
        IntByReference bufcount = new IntByReference(0);
        // Receives the file ID that PS4WriteFile reports for the written file.
        IntByReference FileId = new IntByReference(0);
        int result;

        // Eight ASCII digit bytes, matching the length 8 passed with S4_USER_PIN to S4VerifyPin
        // and S4ChangePin.
        byte[] UserPin =
                {
                        '1','2','3','4','5','6','7','8',
                };

        // The PIN is changed to this and then straight back, so the device ends with UserPin
        // again.
        byte[] NewUserPin =
                {
                        '8','7','6','5','4','3','2','1',
                };

        // Twenty-four bytes, matching the length 24 passed with S4_DEV_PIN.
        byte[] DevPin =
                {
                        '1','2','3','4','5','6','7','8',
                        '1','2','3','4','5','6','7','8',
                        '1','2','3','4','5','6','7','8',
                };

        // Receives up to 8 bytes from the S4_GET_SERIAL_NUMBER query, the same size as MAX_ID_LEN.
        byte[] SeriNum = new byte[8];

        byte[] Send =
                { 0x53, 0x45, 0x4E, 0x53, 0x45, 0x65, 0x6c};


        // Serves as both request and reply of S4Execute: these eight bytes are sent, the reply is
        // copied back over them, and the result is printed.
        byte[] IO =
                {
                        0x04,0x09,0x02,0x05,0x03,0x06,0x08,0x07
                };


        //Query the buffer size needed for the device list
        result = lib.S4Enum(null, bufcount);
        // With a null context, S4Enum only reports the bytes needed for all contexts, and 92 is
        // the size of one context. For example, 184 bytes gives 2 devices, and 0 bytes none.
        if (bufcount.getValue() < 92) {
            System.out.println("no device found! ");
            return;
        }
        // The division truncates, so a count of, say, 200 bytes gives 2 slots and the 16 leftover
        // bytes are ignored.
        contexts=new Sense4Lib.Sense4_CONTEXT [bufcount.getValue()/92];
        // The slots share one block of memory, as native code writes all contexts one after another.
        new Sense4Lib.Sense4_CONTEXT().toArray(contexts);
        //enum
        result = lib.S4Enum(contexts[0], bufcount);
        // contexts[0] is the start of the shared block and bufcount still holds the total size
        // from the first call, so this one call fills every slot.
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("enum device failed! 0x%08x\n",result);
            return;
        }
        else {
            System.out.println("enum device successed! ");
        }

        //open
        result = lib.S4Open(contexts[0]);
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("open device failed! 0x%08x\n",result);
            return;
        }
        else {
            System.out.println("open device successed! ");
        }

        // Sends no request (null, size 0) and takes an 8-byte reply; from here on the device is
        // open, so each failure path closes it before returning.
        result = lib.S4Control(contexts[0], Sense4Lib.S4_GET_SERIAL_NUMBER,null , 0, SeriNum, 8, bufcount);
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("get serial number failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("get serial number successed! ");
        }


        //Enter Pin
        result = lib.S4VerifyPin(contexts[0], DevPin,24,Sense4Lib.S4_DEV_PIN);
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("verify pin failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("verify pin successed! ");
        }

        //EraseDir
        result = lib.S4EraseDir(contexts[0],null);
        // Runs with null as the directory name while the S4_DEV_PIN verification above is in
        // effect.
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("erase dir failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("erase dir successed! ");
        }

        //Create Direc
        Sense4Lib.S4CREATEDIRINFO dirInfo = new Sense4Lib.S4CREATEDIRINFO();
        // The structure's size: 4 for this int, 8 for szAtr, and 260 for NetConfig (two shorts
        // plus 64 four-byte module entries), giving 272.
        dirInfo.dwS4CreateDirInfoSize=272;
        dirInfo.szAtr=Send;
        // The Java literal "\\" is a single backslash, used as the root directory name, with 0 as
        // the file limit.
        result = lib.S4CreateDirEx(contexts[0], "\\", 0, Sense4Lib.S4_CREATE_ROOT_DIR, dirInfo);
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("create root dir failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("create root dir successed! ");
        }


        //Cur root
        result = lib.S4ChangeDir(contexts[0],"\\" );
        // Makes the new root the current directory for the PIN change and the file write that
        // follow.
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("change dir failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("change dir successed! ");
        }

        // Both old and new PINs are 8 bytes; the type S4_USER_PIN selects which PIN is changed.
        result = lib.S4ChangePin(contexts[0], UserPin,8,NewUserPin, 8, Sense4Lib.S4_USER_PIN );

        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("change pin failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("change pin successed! ");
        }

        //Switch pin back
        result = lib.S4ChangePin(contexts[0], NewUserPin,8,UserPin, 8, Sense4Lib.S4_USER_PIN );
        // Restores UserPin, which the S4VerifyPin call before S4Execute relies on.
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("change pin back failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        // The S4_DEV_PIN is verified again between the PIN changes and PS4WriteFile.
        result = lib.S4VerifyPin(contexts[0], DevPin,24,Sense4Lib.S4_DEV_PIN);
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("verify pin failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("verify pin successed! ");
        }

        //Create hex
        String hex = 	"demo1.hex";
        // Writes the local file "demo1.hex" to the device under the name "0001" as S4_HEX_FILE
        // with S4_CREATE_NEW; S4Execute later runs it by that same name.
        result = lib.PS4WriteFile(contexts[0], "0001", hex, FileId, Sense4Lib.S4_CREATE_NEW, Sense4Lib.S4_HEX_FILE, bufcount );

        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("write hex file failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("write hex file successed! ");
        }

        // Verifies the user PIN, which is UserPin again after the switch back.
        result = lib.S4VerifyPin(contexts[0], UserPin,8,Sense4Lib.S4_USER_PIN);
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("verify pin failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);         
            return;
        }
        else {
            System.out.println("verify pin successed! ");
        }

        //exec hex
        result = lib.S4Execute(contexts[0], 	"0001",   IO,8 ,IO, 8,  bufcount);
        // IO goes in as the 8-byte request and receives the 8-byte reply in place.
        if (result != Sense4Lib.S4_SUCCESS) {
            System.out.printf("execute hex file failed! 0x%08x\n",result);
            lib.S4Close(contexts[0]);
            return;
        }
        else {
            System.out.println("execute hex file successed! ");
            // Each byte is widened to int and printed in signed decimal with no separator, so the
            // bytes 4 and 9 print as "49".
            for (int i=0; i<8; i++){
                System.out.print(IO[i] );
            }

        }
        // Every failed step has closed the handle and returned, so this closes it after success.
        lib.S4Close(contexts[0]);


    }

}
