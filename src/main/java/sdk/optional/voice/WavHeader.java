/*
 * Holds the fields of a 44-byte RIFF/WAVE header for PCM audio and serializes them in file order,
 * with the ASCII tags as single bytes and the numbers little-endian: 4+4+4+4+4+2+2+4+4+2+2+4+4
 * bytes. convertToWav fills in the numeric fields and checks that toBytes produced exactly 44
 * bytes.
 */
package sdk.optional.voice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WavHeader {

    public final char[] RIFF_ID = {'R', 'I', 'F', 'F'};
    /* content size + 36 bytes */
    public int chunkSize;
    public char[] WAVE_ID = {'W', 'A', 'V', 'E'};
    public char[] FMT_ID = {'f', 'm', 't', ' '};
    /* Sub-chunk fmt size : 16 bytes */
    public int fmtChunkSize;
    /* audio Format 1 for PCM */
    public short audioFormat;
    public short channels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public char[] DATA_ID = {'d', 'a', 't', 'a',};
    /* size of content (data_length) */
    public int dataSize;

    /** 将数据以小端的方式写入内存 */
    public byte[] toBytes() {
        // Writing to memory gives no real I/O errors, and ByteArrayOutputStream still returns its
        // bytes after close, so reading them after the finally block works.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeChars(out, this.RIFF_ID);
            writeInt(out, this.chunkSize);
            writeChars(out, this.WAVE_ID);
            writeChars(out, this.FMT_ID);
            writeInt(out, this.fmtChunkSize);
            writeShort(out, this.audioFormat);
            writeShort(out, this.channels);
            writeInt(out, this.sampleRate);
            writeInt(out, this.byteRate);
            writeShort(out, this.blockAlign);
            writeShort(out, this.bitsPerSample);
            writeChars(out, this.DATA_ID);
            writeInt(out, this.dataSize);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(out);
        }
        return out.toByteArray();
    }

    /** 将 short 整形数以小端的方式写入内存 , 例如：0x1234 -> 0x34 0x12 */
    private void writeShort(ByteArrayOutputStream output, int val) throws IOException {
        byte[] buffer = new byte[2];
        // (val << 16) >> 24 picks bits 8–15: e.g. 0x1234 << 16 is 0x12340000, and >> 24 gives
        // 0x12; the next line keeps the low byte the same way.
        buffer[1] = (byte) ((val << 16) >> 24);
        buffer[0] = (byte) ((val << 24) >> 24);
        output.write(buffer);
    }

    /** 将 int 整形数以小端的方式写入内存 , 例如：0x12345678 -> 0x78 0x56 0x34 0x12  */
    private void writeInt(ByteArrayOutputStream output, int value) throws IOException {
        byte[] buffer = new byte[4];
        // >> 表示带符号右移 >>> 表示无符号右移
        buffer[3] = (byte) (value >> 24);
        // E.g. for 0x12345678, << 8 gives 0x34567800 and >> 24 gives 0x34; the sign-extending >>
        // does no harm because the byte cast keeps only the low 8 bits.
        buffer[2] = (byte) ((value << 8) >> 24);
        buffer[1] = (byte) ((value << 16) >> 24);
        buffer[0] = (byte) ((value << 24) >> 24);
        output.write(buffer);
    }

    private void writeChars(ByteArrayOutputStream output, char[] value) {
        for (int i = 0; i < value.length; i++) {
            // ByteArrayOutputStream.write(int) keeps the low 8 bits of each char, so each ASCII
            // tag letter becomes one byte.
            output.write(value[i]);
        }
    }

}
