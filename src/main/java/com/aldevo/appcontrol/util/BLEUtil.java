/*
 * Builds a whitened radio payload from an identity and a block of command bytes. getRfPayload lays
 * out a frame after a 15-byte zero prefix: three fixed bytes, the identity in reverse byte order,
 * the command bytes and a two-byte CRC from check_crc16. The header and identity are bit-reversed
 * with invert_8. Identity, command bytes and CRC are whitened with a sequence seeded from 63, and
 * then the whole array, prefix included, is whitened with a sequence seeded from 37.
 * whitening_encode draws bits from whitening_output, which advances the caller's 7-bit state in
 * place, so each state array serves one continuous run.
 */
package com.aldevo.appcontrol.util;

/**
 * 指令帧组织对象 BLE 帧格式：preamble(1Byte)+access_address(4Byte)+pdu(...)+crc(3Byte)
 *
 *           pdu: pdu_header(2Byte)+ble_payload(...)
 *
 *           ble_payload:payload_header(1Byte)+payload_data(...)+rf_payload(...)
 *
 */
public class BLEUtil {

    // 广播通道索引
    private final static int BLE_CHANNEL_INDEX = 37;

    // 帧数据起始偏移
    private final static int PDU_EXHEADER_LENGTH = 15;

    /**
     * Counts the three fixed bytes written at offsets 15 to 17.
     */
    private final static int PREAMBLE_LENGTH = 3;

    // crc校验长度
    private final static int CRC_LENGTH = 2;

    // 组帧、计算crc并白化，结果从偏移 PDU_EXHEADER_LENGTH 起写入 payload_data
    public static void getRfPayload(byte[] identitysBytes, int nOffset, byte[] EncrRspNoBytes, int nEntLength, byte[] payload_data) {
        // 白化
        int[] whhitePdu37 = new int[7];
        // payload_data must hold at most 3 + nOffset + nEntLength + 2 bytes, or the copy at the
        // end throws; identitysBytes and EncrRspNoBytes must hold at least nOffset and nEntLength
        // bytes.
        whitening_init(BLE_CHANNEL_INDEX, whhitePdu37);
        int[] whhitePdu63 = new int[7];
        whitening_init(63, whhitePdu63);

        // For a 5-byte identity and 6 command bytes this is 15 + 3 + 5 + 6 + 2 = 31 chars.
        int m_test_data_length = PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + nOffset + nEntLength + CRC_LENGTH;

        // The first 15 entries stay zero, yet they are whitened with the rest, which advances the
        // 37 sequence by 120 bits before the frame starts; changing PDU_EXHEADER_LENGTH changes
        // every output byte.
        char[] data_for_sending = new char[m_test_data_length];


        data_for_sending[PDU_EXHEADER_LENGTH] = 0x71;

        data_for_sending[PDU_EXHEADER_LENGTH + 1] = 0x0F;
        data_for_sending[PDU_EXHEADER_LENGTH + 2] = 0x55;

        // 身份码，逆序写入
        for (int i = 0; i < nOffset; i++) {
            // A negative byte cast to char carries set high bits (0xC0 becomes 0xFFC0); invert_8
            // below reads only bits 0 to 7, so those bits vanish.
            data_for_sending[PDU_EXHEADER_LENGTH + 3 + i] = (char)identitysBytes[nOffset - i - 1];
        }
        // 车主编号
        for (int i = 0; i < nEntLength; i++) {
            // Command bytes keep any sign-extended high bits until whitening_encode, which
            // rebuilds each char from bits 0 to 7.
            data_for_sending[PDU_EXHEADER_LENGTH + 3 + nOffset + i] = (char)EncrRspNoBytes[i];
        }

        // 白化前，对头部和身份码按位逆序
        for(int i=0;i<PREAMBLE_LENGTH+nOffset; i++){
            data_for_sending[PDU_EXHEADER_LENGTH+i]=invert_8(data_for_sending[PDU_EXHEADER_LENGTH+i]);
        }

        // crc计算
        short crc = check_crc16(identitysBytes, nOffset, EncrRspNoBytes, nEntLength);
        // The CRC goes low byte first into the last two positions.
        data_for_sending[PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + nOffset + nEntLength + 0] = (char) ((crc) & 0xFF);//CRC_BYTE_1 ;
        data_for_sending[PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + nOffset + nEntLength + 1] = (char) ((crc >> 8) & 0xFF);//CRC_BYTE_2;

        // 剥离头部，对身份码、车控数据和crc用63序列白化
        char[] dataNoHeader = new char[m_test_data_length-PDU_EXHEADER_LENGTH-PREAMBLE_LENGTH];
        // The copy starts at the identity and spans identity, command bytes and CRC; its length
        // equals the whitening length on the next line.
        System.arraycopy(data_for_sending, PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH, dataNoHeader, 0, dataNoHeader.length);
        whitening_encode(dataNoHeader,nOffset+nEntLength+CRC_LENGTH,whhitePdu63);
        // 再拼接回去
        System.arraycopy(dataNoHeader,0,data_for_sending,PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH,dataNoHeader.length);

        // 再用37序列白化整个包
         whitening_encode(data_for_sending, m_test_data_length, whhitePdu37);

        // Skips the 15-byte prefix; with a 16-byte payload and 31 chars this copies offsets 15 to
        // 30, the whole frame.
        char[] dataNoAddress = new char[payload_data.length];
        System.arraycopy(data_for_sending, PDU_EXHEADER_LENGTH, dataNoAddress, 0, dataNoAddress.length);

        for (int i = 0; i < payload_data.length; i++) {
            payload_data[i] = (byte) dataNoAddress[i];
        }


    }

    public static void main(String[] args) {

        // 5 identity bytes and 6 command bytes give a 3 + 5 + 6 + 2 = 16-byte frame, which matches
        // m_PayLoad.
        byte[] identitysBytes = {(byte) 0xC0, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4};

        byte[] EncrRspNoBytes = {(byte) 0x10, (byte) 0x7E, (byte) 0xE9, (byte) 0x7F, (byte) 0x68, (byte) 0x10};

        byte[] m_PayLoad = new byte[16];

        getRfPayload(identitysBytes, identitysBytes.length, EncrRspNoBytes, EncrRspNoBytes.length, m_PayLoad);
        for (int k = 0; k < 16; k++) {
            System.out.print(String.format("%02X",m_PayLoad[k])+",");
        }

    }

    /**
     * 白化初始化
     * @param Init  初始化常量值（37或者63）
     * @param pn  初始化序列
     */
    private static void whitening_init(int Init, int[] pn) {
        // Seed 37 gives pn = {1,1,0,0,1,0,1}, and seed 63 gives all ones.
        pn[0] = 1;  // 默认 Fixed_bit = 1
        for (int i = 1; i < 7; i++) {
            pn[i] = (Init >> (6 - i) & 0x01); // 37(100101), 63(111111)
        }
    }


    /**
     * 计算crc16值
     * 先计算identitysBytes，再计算EncrRspNoBytes
     */
    private static short check_crc16(byte[] identitysBytes, int nOffset, byte[] EncrRspNoBytes, int nEntLength) {
        // CRC-16 with polynomial 0x1021, fed most significant bit first from an initial 0xFFFF.
        short crc = (short) 0xffff;

        for (int i = 0; i < nOffset; i++) {

            // Identity bytes go in the same reversed order as in the frame but without bit
            // reversal; the cast to short drops the sign extension from shifting a byte.
            crc = (short) ((identitysBytes[nOffset - 1 - i] << 8) ^ crc);
            for (int j = 0; j < 8; j++) {
                if (0 != (crc & 0x8000))
                    crc = (short) ((crc << 1) ^ 0x1021);
                else
                    crc = (short) (crc << 1);
            }
        }
        for (int i = 0; i < nEntLength; i++) {
            // Unlike identity bytes, command bytes are bit-reversed before entering the register.
            crc = (short) ((invert_8((char) EncrRspNoBytes[i]) << 8) ^ crc);
            for (int j = 0; j < 8; j++) {
                if (0 != (crc & 0x8000))
                    crc = (short) ((crc << 1) ^ 0x1021);
                else
                    crc = (short) (crc << 1);
            }
        }
        // The register is bit-reversed and complemented; getRfPayload then writes its low byte
        // first.
        return (short) (invert_16(crc) ^ 0xFFFF);
    }

    /**
     * 白化编码
     *
     * @param data 要白化的数据
     * @param len  数据长度
     * @param pn   白化序列
     */
    private static void whitening_encode(char[] data, int len, int[] pn) {
        int out, shift, on;
        for (int i = 0; i < len; i++) {
            out = 0;
            for (int k = 0; k < 8; k++) {
                shift = (1 << k);
                on = (((data[i] & shift) != 0) ? 1 : 0);
                // Bits are taken least significant first, and each is XORed with the next sequence
                // bit, so the state in pn carries over from byte to byte.
                out += (on ^ whitening_output(pn)) << k;
            }
            data[i] = (char) out;
        }
    }


    /**
     * 根据白化序列生成伪随机序列
     *
     * @param pn 白化序列
     * @return 输出位
     */
    private static int whitening_output(int[] pn) {
        // The returned bit is the old pn[6], and old pn[6] XOR old pn[3] is fed back into pn[4];
        // from seed 37 the first output is 1.
        int finalBit = pn[6] ^ pn[3];
        pn[3] = pn[2];
        pn[2] = pn[1];
        pn[1] = pn[0];
        pn[0] = pn[6];
        pn[6] = pn[5];
        pn[5] = pn[4];
        pn[4] = finalBit;
        return pn[0];
    }

    private static char invert_8(char c) {
        int i, outdata;
        outdata = 0;
        for (i = 0; i < 8; i++) {
            // Moves bit i to bit 7 - i: 0x01 becomes 0x80 and 0xC0 becomes 0x03; bits above 7 are
            // ignored.
            if (((1 << i) & c) != 0)
                outdata |= 1 << (7 - i);
        }
        return (char) outdata;
    }

    private static short invert_16(short w) {
        int i;
        int outdata;
        outdata = 0;
        for (i = 0; i < 16; i++) {
            // Moves bit i to bit 15 - i; sign extension of w does not matter because only bits 0
            // to 15 are tested.
            if (((1 << i) & w) != 0)
                outdata |= 1 << (15 - i);
        }
        return (short) outdata;
    }

}
