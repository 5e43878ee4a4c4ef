/*
 * Maps the native library "Crypt" through JNA, exposing RSA public-key encryption and a DES
 * routine that each return an int status.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

public interface Crypt extends Library
{
	Crypt instance = Native.loadLibrary("Crypt", Crypt.class);
	
	@Structure.FieldOrder({"bits", "modulus", "exponent"})
	public class R_RSA_PUBLIC_KEY extends Structure{
    	public int	bits;   
    	// The leading int plus two 128-byte arrays make this structure 260 bytes, laid out in
    	// FieldOrder sequence.
    	public byte 	modulus[] = new byte[128];
		public byte 	exponent[] = new byte[128];
	}   
	
	public int RSAPublicEncrypt(byte[] pOutput,int[] pOutputLen,byte[] pInput,int iInputLen,R_RSA_PUBLIC_KEY pPublicKey);
	
	public int DES(byte[] pInput,int iInputLen,byte[] pPassword,byte[] pOutput,int iOption);
}
