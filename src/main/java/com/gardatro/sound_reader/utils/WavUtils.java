package com.gardatro.sound_reader.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavUtils {


    /**
     * Writes a 44-byte PCM header, then copies the input file byte for byte behind it. Errors are
     * only printed, so a failed copy can leave a partial target file.
     */
    public static void copyToWav(String pcmFile, String targetFile, int inSamplerate, int inChannelCount, int inBitsPerSample) {
        FileInputStream fiStream = null;
        FileOutputStream fos = null;
        //pcm裸流
        byte[] buf = new byte[1024];
        int size;
        try {
            //文件流读取pcm
            fiStream = new FileInputStream(pcmFile);
            fos = new FileOutputStream(targetFile);
            // The header's data size is the whole input file length, so the input must be raw PCM
            // with no header of its own.
            long dataLen = fiStream.getChannel().size();
            writeWavHeader(fos, dataLen, inSamplerate, inChannelCount, inBitsPerSample);
            // Stops when read returns 0 or -1; both streams are closed in finally.
            while ((size = fiStream.read(buf)) > 0) {
                fos.write(buf, 0, size);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fiStream != null) {
                    fiStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 转成16bit
     *
     * @param inByteNumber
     * @param audioData    原始数据，如果为8bit转为16bit
     * @return
     */
    public static byte[] convertTo16Bit(int inByteNumber, byte[] audioData) {
        LogUtils.debug("Mp3Utils", "convertTo16Bit inByteNumber:" + inByteNumber);
        byte[] bt = audioData;

        // Only 8-bit input is widened; any other byte count is returned as the same array.
        if (inByteNumber == 1) {
            // Each 8-bit sample becomes two bytes, so the output is twice the input length.
            byte[] bt2 = new byte[2 * bt.length];
            for (int i = 0; i < bt.length; i++) {
                // 8-bit samples are unsigned with 0x80 as silence. Subtracting 0x80 moves them to
                // signed, and the result goes in the second byte. For example, 0xC0 gives a second
                // byte of 0x40.
                if ((bt[i] & 0x80) == 0x80)//判断bit的bit7是否是1
                {
                    bt2[i * 2] = 0;
                    bt2[i * 2 + 1] = (byte) (bt[i] - (byte) 0x80);//1111 1111 -  1000 0000
                } else {
                    bt2[i * 2] = (byte) 0xFF;
                    bt2[i * 2 + 1] = (byte) (bt[i] - (byte) 0x80);//1000 0000
                }
            }
            return bt2;
        } else {
            return bt;
        }
    }

    /**
     * @param inChannelCount 原始声道
     * @param audioData      原始数据
     * @return
     */
    public static short[] convertChannelNumber(int inChannelCount, byte[] audioData) {
        LogUtils.debug("Mp3Utils", "convertChannelNumber inChannelCount:" + inChannelCount);
        boolean isBigEndian = ByteUtils.isNativeBigEndian();

        // The mono branch gives each 16-bit input sample its own slot of the result array.
        if (inChannelCount == 1) {
            short[] data = new short[audioData.length / 2];
            for (int i = 0; i < audioData.length / 2; i++) {
                int indexLeft = i * 2;
                data[i] = ByteUtils.pairToShort(audioData[indexLeft], audioData[indexLeft + 1], isBigEndian);
            }
            return data;
        } else {

            // Stereo input is taken as 4-byte frames of two 16-bit samples, so its length must be
            // a multiple of 4. The two samples of each frame are averaged into one short.
            short[] data = new short[audioData.length / 4];
            for (int i = 0, j = 0; i < audioData.length; i += 4, j++) {
                data[j] = ByteUtils.averageSample(audioData[i], audioData[i + 1], audioData[i + 2], audioData[i + 3], isBigEndian);

            }

            return data;
        }
    }

    public static byte[] buildWavHeader(long pcmDataSize, int sampleRate, int channels, int bitsPerSample, int audioFormat) throws IOException {

        // The RIFF size leaves out the 8 bytes of "RIFF" and the size field itself, so it is data
        // plus 36 (44 - 8).
        long totalDataLen = pcmDataSize + 36;
        // For 44100 Hz, 2 channels and 16 bits, this is 44100 * 2 * 16 / 8 = 176400 bytes per
        // second.
        long byteRate = sampleRate * channels * bitsPerSample / 8;

        // RIFF chunk descriptor
        ByteBuffer bb = ByteBuffer.allocate(44);
        // WAV header fields are little-endian; this order applies to every putInt below.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes());
        bb.putInt((int) totalDataLen);
        bb.put("WAVE".getBytes());

        // fmt sub-chunk
        bb.put("fmt ".getBytes());
        bb.putInt(16); // Subchunk1Size for PCM
        // Two-byte fields are written as a low byte plus a zero high byte, so values must fit in
        // 0..255.
        bb.put((byte) audioFormat); // AudioFormat
        bb.put((byte) 0);
        bb.put((byte) channels); // NumChannels
        bb.put((byte) 0);
        bb.putInt(sampleRate); // SampleRate
        bb.putInt((int) byteRate); // ByteRate
        // The block align for 2 channels at 16 bits is 2 * 16 / 8 = 4 bytes per frame.
        bb.put((byte) (channels * bitsPerSample / 8)); // BlockAlign
        bb.put((byte) 0);
        bb.put((byte) bitsPerSample); // BitsPerSample
        bb.put((byte) 0);

        // data sub-chunk
        bb.put("data".getBytes());
        bb.putInt((int) pcmDataSize); // Subchunk2Size
        return bb.array();
    }


    /**
     * 两个pcm 混合
     * 16位
     * 8位需要转成16位
     *
     * @param input1
     * @param input2
     * @throws IOException
     */
    public static void mixWav16Bit(File input1, File input2, File output) throws IOException {


        LogUtils.debug("Mp3Utils", "mixWav16Bit input1:" + input1 + ", input2:" + input2 + ", output:" + output);


        FileInputStream is1 = new FileInputStream(input1);
        FileInputStream is2 = new FileInputStream(input2);
        FileOutputStream os = new FileOutputStream(output);

        LogUtils.debug("Mp3Utils", "mixWav16Bit input1 available:" + is1.available() + ", input2 available:" + is2.available());

        //读取数据多的作为第一个
        boolean inputExchange = false;
        // The stream with more bytes is read first, so the output runs as long as the longer
        // input.
        if (is1.available() < is2.available()) {
            inputExchange = true;

            //交换两个流，数据多的为第一个
            FileInputStream tempInputStream = is1;
            is1 = is2;
            is2 = tempInputStream;
        }

        WavInfo w1 = parseWavInfo(is1);
        // Parsing consumed part of the header, so the file is reopened to copy the header bytes
        // from the start.
        is1.close();
        //新开一个流
        is1 = new FileInputStream(inputExchange ? input2 : input1);

        byte[] header1 = new byte[1024];
        // The header is copied from the longer file. headerSize must not exceed the 1024-byte
        // buffer.
        int r1 = is1.read(header1, 0, w1.headerSize);
        os.write(header1, 0, r1);

        //因为可以确定wav 头一样,所以
        is2 = parseWavInfo(is2).stream;

        byte[] buffer2 = new byte[4];
        int r2;
        boolean isBigEndian = ByteUtils.isNativeBigEndian();
        // Reads one 16-bit sample at a time. Once the shorter input runs out, the longer one's
        // sample is only halved.
        while ((r1 = is1.read(header1, 0, 2)) > -1) {

            r2 = is2.read(buffer2, 0, 2);
            LogUtils.debug("Mp3Utils", "mixWav16Bit count1:" + r1 + ", count2:" + r2);
            short mixed;

            if (r2 > 0) {
                mixed = (short) ((ByteUtils.pairToShort(header1[0], header1[1], isBigEndian) + ByteUtils.pairToShort(buffer2[0], buffer2[1], isBigEndian)) / 2);

            } else {
                mixed = (short) (ByteUtils.pairToShort(header1[0], header1[1], isBigEndian) / 2);
            }
            // The sample is written low byte first, matching WAV little-endian order.
            os.write(new byte[]{(byte) (mixed & 0x00FF), (byte) ((mixed & 0xFF00) >> 8)});

        }
        is1.close();
        is2.close();
        os.close();


    }




    /**
     * 主要是wav的头大小，data的值是多少
     */
    static class WavInfo {
        //wav的头大小，和data所有得到位置
        /**
         * 头大小
         */
        public int headerSize;
        /**
         * 数据大小
         */
        public int dataSize;
        /**
         * 数据在位置
         */
        public int dataOffset;
        /**
         * 大小字段的大小
         */
        public int sizeFieldLength;

        /**
         * 没读完的流
         */
        public FileInputStream stream;
        //RIFF块大小字段的值
        public int fileSize;
    }


    //从wav中得到信息
    private static WavInfo openWavInfo(File file) throws IOException {
        return parseWavInfo(new FileInputStream(file));


    }

    //从wav中得到信息
    private static WavInfo parseWavInfo(FileInputStream fis) throws IOException {
        byte[] buffer4 = new byte[4];
        byte[] buffer = new byte[2048];

        //		|  0 | long  | Chunk ID
        WavInfo info = new WavInfo();

        fis.read(buffer4);
//		|  4 | long  | Chunk Size (number of remaining bytes in the chunk after this number)
        fis.read(buffer4);
        info.sizeFieldLength = 4;
        //文件字节数
        info.fileSize = readLittleEndianInt(buffer4);


//		|  8 | long  | Format ("WAVE" or 0x45564157 in big-endian format)
        fis.read(buffer4);
//		| 12 | long  | Subchunk1 ID ("fmt " or 0x666d7420 in big-endian format)
        fis.read(buffer4);
//		| 16 | long  | Subchunk1 Size (16 for PCM)
        fis.read(buffer4);
        int subchunk1Size = readLittleEndianInt(buffer4);

//		| 20 | short | Audio Format (1 for PCM)
//		| 22 | short | Channel Count
//		| 24 | long  | Sample Rate
//		| 28 | long  | Byte Rate (SampleRate * ChannelCount * BitsPerSample/8)
//		| 32 | short | Block Align (ChannelCount * BitsPerSample/8)
//		| 34 | short | Bits Per Sample
        fis.read(buffer, 0, subchunk1Size);


//		|		| Subchunk2 ID ("data" or 0x64617461 in big-endian format)
        fis.read(buffer4);
        // 12 bytes of RIFF header, 8 of fmt id and size, the fmt body, then 4 bytes of data id.
        // For plain PCM this is 20 + 16 + 4 = 40.
        int wavSize = 20 + subchunk1Size + 4;
        //若后面不是data块(如fmt、LIST块)，则跳过该块
        while (!isDataChunk(buffer4, 0) && fis.read(buffer4) == 4) {
            int subchunkSize = readLittleEndianInt(buffer4);
            fis.read(buffer, 0, subchunkSize);
            //以上跳过块id + 块大小 + 块数据
            wavSize += subchunkSize + 8;
            fis.read(buffer4);
        }
        fis.read(buffer4);
        info.dataSize = readLittleEndianInt(buffer4);
//		|		| Subchunk2 Size (number of bytes in the subchunk following this number)


        info.headerSize = wavSize + 4;
        info.dataOffset = wavSize;
        info.stream = fis;
        return info;


    }

    private static int readLittleEndianInt(byte[] buffer4) {
        return (ByteBuffer.wrap(buffer4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    public static byte[] buildPcmWavHeader(long pcmDataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {
        return buildWavHeader(pcmDataSize, sampleRate, channels, bitsPerSample, 1);
    }

    public static void writeWavHeader(FileOutputStream fos, long pcmDataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {//头文件前面加上44个字节的wav文件头

        fos.write(buildPcmWavHeader(pcmDataSize, sampleRate, channels, bitsPerSample), 0, 44);
    }

    //是否是数据字段，data
    private static boolean isDataChunk(byte[] buffer4, int offset) {
        return (buffer4[offset + 0] == 'd' && buffer4[offset + 1] == 'a' && buffer4[offset + 2] == 't'
                && buffer4[offset + 3] == 'a');
    }

}
