/*
 * Maps the native library "Sense4" through JNA: control codes for S4Control, device, VM and mode
 * selectors, PIN types, file types and flags, status codes, the structure layouts these calls
 * exchange, and the function signatures. Every function returns an int status that callers compare
 * with S4_SUCCESS (0). A Sense4_CONTEXT is the state shared across calls: Sense4Demo fills it with
 * S4Enum, opens it with S4Open, passes it to every later call and ends with S4Close. The structure
 * field orders and array sizes fix the byte layouts the native side reads, so changing any of them
 * changes the data exchanged.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

/**
 * The single instance field is loaded when the interface is first initialized and is shared by
 * every caller.
 */
public interface Sense4Lib extends Library {

    /**
     * loadLibrary
     */
    Sense4Lib instance = Native.loadLibrary("Sense4", Sense4Lib.class);


    /**
     * S4_LED_WINK is 0x28, which is S4_LED_DOWN's bit 0x08 together with bit 0x20.
     */
    public static final int S4_LED_UP = 0x0004;
    public static final int S4_LED_DOWN = 0x0008;
    public static final int S4_LED_WINK = 0x0028;

    /**
     * Passed as dwControlCode to S4Control; Sense4Demo sends S4_GET_SERIAL_NUMBER with a null
     * request and an 8-byte reply.
     */
    public static final int S4_GET_DEVICE_TYPE = 0x0025;
    public static final int S4_GET_SERIAL_NUMBER = 0x0026;
    public static final int S4_GET_VM_TYPE = 0x0027;
    public static final int S4_GET_DEVICE_USABLE_SPACE = 0x0029;
    public static final int S4_SET_DEVICE_ID = 0x002A;
    public static final int S4_RESET_DEVICE = 0x0002;
    public static final int S4_DF_AVAILABLE_SPACE = 0x0031;
    public static final int S4_EF_INFO = 0x0032;
    public static final int S4_SET_USB_MODE = 0x0041;
    public static final int S4_SET_HID_MODE = 0x0042;
    public static final int S4_GET_CUSTOMER_NAME = 0x002b;
    public static final int S4_GET_MANUFACTURE_DATE = 0x002c;
    public static final int S4_GET_CURRENT_TIME = 0x002d;
    public static final int S4_SET_NET_CONFIG = 0x0030;

    /**
     * These values 0 to 2 repeat in the VM and mode groups below, so a number means something only
     * together with the call that takes or returns it.
     */
    public static final int S4_LOCAL_DEVICE = 0x0000;
    public static final int S4_MASTER_DEVICE = 0x0001;
    public static final int S4_SLAVE_DEVICE = 0x0002;

    public static final int S4_VM_51 = 0x0000;
    public static final int S4_VM_251_BINARY = 0x0001;
    public static final int S4_VM_251_SOURCE = 0x0002;

    public static final int S4_MODULE_MODE = 0x0000;
    public static final int S4_IP_MODE = 0x0001;

    /**
     * Passed as dwPinType to S4VerifyPin and S4ChangePin; the values equal those declared in
     * Sense4.
     */
    public static final int S4_USER_PIN = 0x000000a1;
    public static final int S4_DEV_PIN = 0x000000a2;
    public static final int S4_AUTHEN_PIN = 0x000000a3;

    /**
     * File type codes; 0x0a and 0x0c are left free here and taken by S4_HEX_FILE and
     * S4_XA_HEX_FILE further down.
     */
    public static final int S4_RSA_PUBLIC_FILE = 0x0006;
    public static final int S4_RSA_PRIVATE_FILE = 0x0007;
    public static final int S4_EXE_FILE = 0x0008;
    public static final int S4_DATA_FILE = 0x0009;
    public static final int S4_XA_EXE_FILE = 0x000b;

    /**
     * Operation codes: Sense4Demo passes S4_CREATE_NEW as PS4WriteFile's dwSenseFlags and
     * S4_CREATE_ROOT_DIR as S4CreateDirEx's dwType.
     */
    public static final int S4_CREATE_NEW = 0x000000a5;
    public static final int S4_UPDATE_FILE = 0x000000a6;
    public static final int S4_KEY_GEN_RSA_FILE = 0x000000a7;
    public static final int S4_SET_LICENCES = 0x000000a8;
    public static final int S4_CREATE_ROOT_DIR = 0x000000ab;
    public static final int S4_CREATE_SUB_DIR = 0x000000ac;
    public static final int S4_CREATE_MODULE = 0x000000ad;

    /**
     * S4_FILE_READ_WRITE is 0, so it means neither of the other two bits, 0x100 and 0x2000, is
     * set.
     */
    public static final int S4_FILE_READ_WRITE = 0x00000000;
    public static final int S4_FILE_EXECUTE_ONLY = 0x00000100;
    public static final int S4_CREATE_PEDDING_FILE = 0x00002000;

    public static final int S4_VM_EXE = 0x00000000;
    public static final int S4_XA_EXE = 0x00000001;

    //interface return code
    public static final int S4_SUCCESS = 0x00000000;
    /**
     * Status codes fall in bands: 0x01 to 0x21, 0x201 to 0x204, four-hex-digit values from 0x6700
     * to 0x9403, and single bits from 0x10000 to 0x200000; Sense4Demo prints any of them with
     * %08x, so 0x6982 appears as 00006982.
     */
    public static final int S4_UNPOWERED = 0x00000001;
    public static final int S4_INVALID_PARAMETER = 0x00000002;
    public static final int S4_COMM_ERROR = 0x00000003;
    public static final int S4_PROTOCOL_ERROR = 0x00000004;
    public static final int S4_DEVICE_BUSY = 0x00000005;
    public static final int S4_KEY_REMOVED = 0x00000006;
    public static final int S4_INSUFFICIENT_BUFFER = 0x00000011;
    public static final int S4_NO_LIST = 0x00000012;
    public static final int S4_GENERAL_ERROR = 0x00000013;
    public static final int S4_UNSUPPORTED = 0x00000014;
    public static final int S4_DEVICE_TYPE_MISMATCH = 0x00000020;
    public static final int S4_FILE_SIZE_CROSS_7FFF = 0x00000021;
    public static final int S4_CURRENT_DF_ISNOT_MF                    = 0x00000201;
    public static final int S4_INVAILABLE_MODULE_DF                   = 0x00000202;
    public static final int S4_FILE_SIZE_TOO_LARGE                    = 0x00000203;
    public static final int S4_DF_SIZE                                = 0x00000204;

    public static final int S4_DEVICE_UNSUPPORTED = 0x00006a81;
    public static final int S4_FILE_NOT_FOUND = 0x00006a82;
    public static final int S4_INSUFFICIENT_SECU_STATE = 0x00006982;
    public static final int S4_DIRECTORY_EXIST = 0x00006901;
    public static final int S4_FILE_EXIST = 0x00006a80;
    public static final int S4_INSUFFICIENT_SPACE = 0x00006a84;
    public static final int S4_OFFSET_BEYOND = 0x00006b00;
    public static final int S4_PIN_BLOCK = 0x00006983;
    public static final int S4_FILE_TYPE_MISMATCH = 0x00006981;
    public static final int S4_CRYPTO_KEY_NOT_FOUND = 0x00009403;
    public static final int S4_APPLICATION_TEMP_BLOCK = 0x00006985;
    public static final int S4_APPLICATION_PERM_BLOCK = 0x00009303;
    public static final int S4_DATA_BUFFER_LENGTH_ERROR = 0x00006700;
    /**
     * Each of these six codes is a distinct single bit, from bit 16 (0x10000) to bit 21
     * (0x200000).
     */
    public static final int S4_CODE_RANGE = 0x00010000;
    public static final int S4_CODE_RESERVED_INST = 0x00020000;
    public static final int S4_CODE_RAM_RANGE = 0x00040000;
    public static final int S4_CODE_BIT_RANGE = 0x00080000;
    public static final int S4_CODE_SFR_RANGE = 0x00100000;
    public static final int S4_CODE_XRAM_RANGE = 0x00200000;
    /**
     * The hex literal 0xffffffff is the int -1, so a result of -1 equals this constant and prints
     * as ffffffff.
     */
    public static final int S4_ERROR_UNKNOWN = 0xffffffff;

    /**
     * These occupy 0x101 to 0x106, a range no other status constant here uses.
     */
    public static final int S4WF_INVALID_S4CONTEXT = 0x00000101;
    public static final int S4WF_INVALID_FILE_ID = 0x00000102;
    public static final int S4WF_INVALID_PC_FILE = 0x00000103;
    public static final int S4WF_INVALID_FLAGS = 0x00000104;
    public static final int S4WF_INVALID_FILE_SIZE = 0x00000105;
    public static final int S4WF_INVALID_FILE_TYPE = 0x00000106;

    /**
     * Sense4Demo passes S4_HEX_FILE as PS4WriteFile's dwFileType.
     */
    public static final int S4_HEX_FILE = 0x0a;
    public static final int S4_XA_HEX_FILE = 0x0c;

    /**
     * These sizes fix the array lengths in the structures below: 56 for bAtr, 8 for bID and szAtr,
     * 128 for each RSA modulus-sized array, and 64, half of 128, for the prime-sized ones.
     */
    public static final int MAX_ATR_LEN = 56;
    public static final int MAX_ID_LEN = 8;
    public static final int S4_RSA_MODULUS_LEN = 128;
    public static final int S4_RSA_PRIME_LEN = 64;

    /**
     * All five share the upper 16 bits 0x0002 and differ only in the low 16 bits.
     */
    public static final int Sense4_CARD_TYPE_V2_00 = 0x00020000;
    public static final int Sense4_CARD_TYPE_V2_01 = 0x00020001;
    public static final int Sense4_CARD_TYPE_V2_02 = 0x00020002;
    public static final int Sense4_CARD_TYPE_V2_05 = 0x00020005;
    public static final int Sense4_CARD_TYPE_V2_30 = 0x00020300;

    //Common fields

    /**
     * The class context.
     */
    @Structure.FieldOrder({"dwIndex", "dwVersion", "hLock", "reserve", "bAtr", "bID", "dwAtrLen"})
    public class Sense4_CONTEXT extends Structure {
        // The fields sum to 4 + 4 + 4 + 12 + 56 + 8 + 4 = 92 bytes with no padding, the per-device
        // size Sense4Demo divides the S4Enum byte count by.
        public int dwIndex;			            //Device index, from 0 to 255
        public int dwVersion;                	//Read-only, the device version
        public int hLock;			            //Handle of lock
        public byte	reserve[] = new byte[12];			            //Reserve
        public byte	bAtr[]= new byte[MAX_ATR_LEN];                 //Read-only, the atr of device
        public byte	bID[]= new byte[MAX_ID_LEN];                   //Read-only, the id of device
        public int  dwAtrLen;			        //Read-only, the length of device atr
    }

    /**
     * RSA public key
     */
    @Structure.FieldOrder({"modulus", "exponent"})
    public class S4_RSA_PUBLIC_KEY extends Structure{
        // Two 128-byte arrays make 256 bytes; unlike Crypt's R_RSA_PUBLIC_KEY there is no leading
        // bits field, so the two layouts differ.
        public byte 	modulus[] = new byte[S4_RSA_MODULUS_LEN];
        public byte 	exponent[] = new byte[S4_RSA_MODULUS_LEN];
    }

    /**
     * RSA private key
     */
    @Structure.FieldOrder({"modulus", "publicExponent", "exponent", "prime", "primeExponent", "coefficient"})
    public class S4_RSA_PRIVATE_KEY extends Structure{
        public byte 	modulus[] = new byte[S4_RSA_MODULUS_LEN];
        public byte 	publicExponent[] = new byte[S4_RSA_MODULUS_LEN];
        public byte 	exponent[] = new byte[S4_RSA_MODULUS_LEN];
        // prime and primeExponent are each declared as two rows of S4_RSA_PRIME_LEN bytes.
        public byte		prime[][] = new byte[2][S4_RSA_PRIME_LEN];
        public byte		primeExponent[][]  = new byte[2][S4_RSA_PRIME_LEN];
        public byte 	coefficient[] = new byte[S4_RSA_PRIME_LEN];
    }

    /**
     * date
     */
    @Structure.FieldOrder({"tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday", "tm_isdst"})
    public class TM extends Structure{
        // Every field is a 2-byte short, unlike the int fields of the C standard struct tm, so the
        // nine fields take 18 bytes.
        public short  tm_sec ;			/** Seconds: 0-59 (K&R says 0-61?) */
        public short  tm_min ;			/** Minutes: 0-59 */
        public short  tm_hour ;		/** Hours since midnight: 0-23 */
        public short  tm_mday ;		/** Day of the month: 1-31 */
        public short  tm_mon ;			/** Months *since* january: 0-11 */
        public short  tm_year ;		/** Years since 1900 */
        public short  tm_wday ;		/** Days since Sunday (0-6) */
        public short  tm_yday ;	    /** Days since Jan. 1: 0-365 */
        public short  tm_isdst;			/** +1 Daylight Savings Time, 0 No DST,
     * -1 don't know */
    }

    /**
     * time
     */
    @Structure.FieldOrder({"second", "minute", "hour", "day", "week", "month", "year"})
    public class RTC_TIME_T extends Structure{
        // Six single bytes put year at offset 6, giving 8 bytes; byte fields are signed in Java,
        // so native values above 127 read as negative.
        public byte second;
        public byte minute;
        public byte hour;
        public byte day;
        public byte week;
        public byte month;
        public short year;
    }

    /**
     * manufacture date
     */
    @Structure.FieldOrder({"wYear", "byMonth", "byDay"})
    public class S4_MANUFACTURE_DATE extends Structure{
        // A 2-byte year followed by two bytes gives a 4-byte record.
        public short	wYear;
        public byte 	byMonth;
        public byte 	byDay;
    }

    /**
     * moduleinfo
     */
    @Structure.FieldOrder({"wModuleID", "wLicenseCount"})
    public class S4MODULEINFO extends Structure{
        // Two shorts make each entry 4 bytes, so the 64-entry table in S4NETCONFIG takes 256
        // bytes.
        public short    wModuleID;                      //Module ID
        public short    wLicenseCount;
    } // Module Info definition

    @Structure.FieldOrder({"dwLicenseMode", "dwModuleCount", "ModuleInfo"})
    public class S4NETCONFIG extends Structure{
        // With the two leading shorts the whole structure is 2 + 2 + 256 = 260 bytes.
        public short dwLicenseMode;              //Work mode, IP or module
        public short dwModuleCount;              //The number of real Module IDs
        /**
         * The array has 0x400/16 = 64 elements.
         */
        public S4MODULEINFO ModuleInfo[] = new S4MODULEINFO[0x400/16];
    }

    @Structure.FieldOrder({"dwS4CreateDirInfoSize", "szAtr", "NetConfig"})
    public class S4CREATEDIRINFO extends Structure{
        // Sense4Demo sets this to 272, the sum 4 + 8 + 260 of this structure's three fields.
        public int    dwS4CreateDirInfoSize;
        public byte  szAtr[] = new byte[MAX_ID_LEN];
        public S4NETCONFIG NetConfig;
    }

    @Structure.FieldOrder({"dwS4OpenInfoSize", "dwShareMode"})
    public class S4OPENINFO extends Structure{
        // Two ints make this structure 8 bytes.
        public int dwS4OpenInfoSize;
        public int dwShareMode;
    }

    @Structure.FieldOrder({"EfID", "EfType", "EfSize"})
    public class EFINFO extends Structure{
        // Same layout as Sense4.EFINFO: with JNA's default alignment a pad byte follows EfType,
        // for 6 bytes in all.
        public short   EfID;                  //EF ID
        public byte	EfType;                //EF TYPE: 0x41/0x42/0x43
        public short   EfSize;                //EF可读的SIZE
    }


    public int S4Startup();

    public int S4Cleanup();

    /**
     * Called with null, it reports in pdwBytes the bytes needed for all contexts; called with the
     * first element of a contiguous array of that size, it fills every element.
     */
    public int S4Enum(final Sense4_CONTEXT pDevice, final IntByReference pdwBytes);

    /**
     * Sense4Demo calls this on a context filled by S4Enum before any other call on it and ends
     * with S4Close.
     */
    public int S4Open(final Sense4_CONTEXT pDevice);

    public int S4Close(final Sense4_CONTEXT pDevice);

    /**
     * Request and reply are raw byte arrays with explicit sizes; Sense4Demo passes null with size
     * 0 when there is no request.
     */
    public int S4Control(final Sense4_CONTEXT pDevice, final int dwControlCode, final byte[] pvRequest, final int dwRequestSize, final byte[] pReply, final int dwReplySize, final IntByReference pdwBytesReturned);

    public int S4CreateDir(final Sense4_CONTEXT pDevice, final String szDirName, final int dwMaxFiles, final int dwType);

    public int S4EraseDir(final Sense4_CONTEXT pDevice, final String szDirName);

    /**
     * Taking the PIN as byte[] passes exactly dwPinLen raw bytes, whereas Sense4 maps the same
     * parameter to a String.
     */
    public int S4VerifyPin(final Sense4_CONTEXT pDevice, final byte[] pbPinCode, final int dwPinLen, final int dwPinType);

    public int S4ChangeDir(final Sense4_CONTEXT pDevice, final String szDirName);

    public int S4ChangePin(final Sense4_CONTEXT pDevice, final byte[] pbOldPinCode, final int dwOldPinLen, final byte[] pbNewPinCode, final int dwNewPinLen, final int dwPinType);

    public int S4WriteFile(final Sense4_CONTEXT pDevice, final String szLocalFile, final int dwType, final byte[] pvBufferToWrite, final int dwBytesToWrite, final int dwFlags, final IntByReference pdwID, final int dwEfSize, final byte cKRC);

    /**
     * JNA copies pvRequest to native memory before the call and pReply back after it, which lets
     * Sense4Demo pass one array as both.
     */
    public int S4Execute(final Sense4_CONTEXT pDevice, final String szExecuteName, final byte[] pvRequest, final int dwRequestSize, final byte[] pReply, final int dwReplySize, final IntByReference pdwBytesReturned);

    /**
     * JNA writes pCreate's fields to native memory before the call, so dwS4CreateDirInfoSize and
     * szAtr must be set first.
     */
    public int S4CreateDirEx(final Sense4_CONTEXT pDevice, final String szDirName, final int dwMaxFiles, final int dwType, final S4CREATEDIRINFO  pCreate);

    public int S4OpenEx(final Sense4_CONTEXT pDevice, final S4OPENINFO open);


    /**----------------------------PS---------------------------*/
    public int PS4WriteFile(final Sense4_CONTEXT pDevice, final String szDstName, final String szLocalFile, final IntByReference pdwID, int  dwSenseFlags, int dwFileType, final IntByReference pdwBytesReturned);

}
