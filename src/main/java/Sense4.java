/*
 * Maps the native library "sense4" through JNA: a device context, an EF info record, status and
 * PIN type codes, and calls to enumerate, open, change directory, verify a PIN, query, execute and
 * close a device. Each call returns an int status, S4_SUCCESS being 0, and takes a SENSE4_CONTEXT
 * as its first argument.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public interface Sense4 extends Library {
	Sense4 instance = Native.loadLibrary("sense4", Sense4.class);
	
	
 	/**
 	 * The fields sum to 4 + 4 + 4 + 12 + 56 + 8 + 4 = 92 bytes, the same layout as
 	 * Sense4Lib.Sense4_CONTEXT.
 	 */
 	@Structure.FieldOrder({"dwIndex", "dwVersion", "hLock", "reserve", "bAtr", "bID", "dwAtrLen"})
 	public class SENSE4_CONTEXT extends Structure{
    	public int 	dwIndex;
    	public int 	dwVersion;
    	public int 	hLock;
    	public byte		reserve[] = new byte[12];
    	public byte		bAtr[] = new byte[56];
    	public byte		bID[] = new byte[8];
    	public int dwAtrLen;
	}
	
	/**
	 * Under JNA's default alignment one pad byte follows EfType, so EfSize sits at offset 4 and
	 * the record takes 6 bytes.
	 */
	@Structure.FieldOrder({"EfID", "EfType", "EfSize"})
	public class EFINFO extends Structure{
   	    public short   EfID;                  //EF ID
   	    public byte	EfType;                //EF TYPE: 0x41/0x42/0x43
   	    public short   EfSize;                //EF可读的SIZE
	}
	
	public static final int	S4_SUCCESS										    = 0;                    
	public static final int	S4_INSUFFICIENT_BUFFER						    = 0x00000011;           
	public static final int	S4_EF_INFO     								    = 0x00000032;
	public static final int	S4_USER_PIN     								    = 0x000000a1;
	public static final int	S4_DEV_PIN     								    = 0x000000a2;
	public static final int	S4_AUTHEN_PIN     								    = 0x000000a3;
	 
	
	
	public int 	S4Enum(final SENSE4_CONTEXT pDevice,final IntByReference pdwBytes);
	public int 	S4Open(final SENSE4_CONTEXT pDevice);
	public int 	S4ChangeDir(final SENSE4_CONTEXT pDevice,final String szDirName);
	/**
	 * The PIN is a String here, which JNA passes as a NUL-terminated byte string in the platform
	 * encoding, while dwPinLen carries the length separately.
	 */
	public int 	S4VerifyPin(final SENSE4_CONTEXT pDevice,final String pbPinCode,final int dwPinLen,final int dwPinType);
	/**
	 * The reply is typed as one EFINFO structure, which JNA writes to native memory before the
	 * call and reads back into its fields after it.
	 */
	public int	S4Control(final SENSE4_CONTEXT pDevice,final int dwControlCode,final String pvRequest,final int dwRequestSize, final EFINFO pReply,final int dwReplySize,final IntByReference pdwBytesReturned);
	public int	S4Execute(final SENSE4_CONTEXT pDevice,final String szExecuteName,final byte[] pvRequest,final int dwRequestSize,final byte[] pReply,final int dwReplySize,final IntByReference pdwBytesReturned);
	public int	S4Close(final SENSE4_CONTEXT pDevice);
}
