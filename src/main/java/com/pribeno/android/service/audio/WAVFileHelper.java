package com.pribeno.android.service.audio;

import com.pribeno.android.MvkServiceConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the recorder's raw PCM (16-bit, mono, 8 kHz) into a WAV file.
 */
public class WAVFileHelper
{
	/**
	 * Reads all of the raw audio first, since the header holds its length. Neither stream is
	 * closed here.
	 */
	public static void copyWaveFile(InputStream in, OutputStream out) throws IOException
	{
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
		{
			pcm.write(buffer, 0, len);
		}

		writeWaveFileHeader(out, pcm.size());
		pcm.writeTo(out);
	}

	/**
	 * The standard 44-byte RIFF header of a PCM WAV file; all numbers are little-endian.
	 */
	private static void writeWaveFileHeader(OutputStream out, int audioLength) throws IOException
	{
		int channels = MvkServiceConstants.MVK_RECORDER_CHANNELS;
		int bitsPerSample = MvkServiceConstants.MVK_RECORDER_BPP;

		out.write(new byte[] { 'R', 'I', 'F', 'F' });
		writeInt(out, audioLength + 36);
		out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
		writeInt(out, 16);                                          // size of the fmt chunk
		writeShort(out, 1);                                         // format 1 = PCM
		writeShort(out, channels);
		writeInt(out, MvkServiceConstants.MVK_RECORDER_SAMPLERATE);
		writeInt(out, MvkServiceConstants.MVK_RECORDER_BYTE_RATE);
		writeShort(out, channels * bitsPerSample / 8);              // block align
		writeShort(out, bitsPerSample);
		out.write(new byte[] { 'd', 'a', 't', 'a' });
		writeInt(out, audioLength);
	}

	private static void writeInt(OutputStream out, int value) throws IOException
	{
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
		out.write((value >> 16) & 0xFF);
		out.write((value >> 24) & 0xFF);
	}

	private static void writeShort(OutputStream out, int value) throws IOException
	{
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}
}
