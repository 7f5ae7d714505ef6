package com.belvalin.security.scmutils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The codec in CTR mode: encryptDirect XORs the data with the key stream, so the same calls with
 * the same key both encrypt and decrypt.
 */
public class EncryptUtils
{
	private String codec;
	private Cipher cipher = null;

	public EncryptUtils(String codec)
	{
		this.codec = codec;
	}

	public void initKeyDirect(String key)
	{
		try
		{
			cipher = Cipher.getInstance(codec + "/CTR/NoPadding");
			// The IV is one block of zeros on both sides, so the key alone fixes the key stream.
			byte[] iv = new byte[cipher.getBlockSize()];
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), codec), new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void encryptDirect(byte[] b)
	{
		try
		{
			// The counter carries over between calls, so blocks must be passed in file order.
			cipher.update(b, 0, b.length, b, 0);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
}
