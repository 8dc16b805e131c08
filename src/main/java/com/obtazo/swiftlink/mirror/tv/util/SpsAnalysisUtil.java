/*
 * Extracts the picture width and height from an H.264 stream by reading its sequence parameter
 * set. getSizeFromSps trims the input to its first start-code-delimited unit with getBytes and
 * checks for an SPS header. h264_decode_seq_parameter_set then walks the SPS fields through the
 * bit readers u, Ue and Se. Every reader shares the static cursor nStartBit, which the decoder
 * resets before each parse, so fields must be read strictly in stream order. Fields not needed for
 * size or cropping are read and dropped only to advance the cursor.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.util.Log;

import java.util.Arrays;

public class SpsAnalysisUtil {

    private static final String TAG = SpsAnalysisUtil.class.getName();

    private static final int NAL_HEADER = 4;

    // H.264 允许的 num_ref_frames_in_pic_order_cnt_cycle 最大值
    private static final int MAX_REF_FRAMES_IN_PIC_ORDER_CNT_CYCLE = 255;

    //当前解析到的bit位置  
    private static int nStartBit = 0;

    /* 
     *  
     * Unsigned integer Exp-Golomb-coded syntax elements with the left bit first. 
     *   
     * 参数说明 
     * buf: 视频流地址 
     * nLen: 视频流长度 
     */
    private static int Ue(byte[] buf, int nLen) {
        // Decodes an unsigned Exp-Golomb value: i leading zeros, a marker 1, then i bits, giving
        // 2^i - 1 + those bits; e.g. 00111 gives i=2, suffix 3, result 6, and a lone 1 bit gives
        // 0.
        int dwRet = 0;
        int i = 0;

        //统计前导0的个数
        while ((nStartBit < nLen * 8) && (0 == (buf[nStartBit / 8] & (0x80 >> (nStartBit % 8)))))
        {
            ++i;
            ++nStartBit;
        }

        //跳过第一个为1的bit 
        ++nStartBit;

        //每次遍历一个bit并累加其值
        for (int j = 0; j < i; j++) {
            dwRet <<= 1;

            if (readBit(buf, nLen) != 0) {
                dwRet += 1;
            }
        }
        return (1 << i) - 1 + dwRet;
    }

    /**
     * Returns the masked bit rather than 0 or 1, so callers test for non-zero; a position past
     * nLen or the array reads as 0 but still advances the cursor.
     */
    private static int readBit(byte[] buf, int nLen) {
        int value = 0;
        int byteIndex = nStartBit / 8;
        if (byteIndex < nLen && byteIndex < buf.length) {
            value = buf[byteIndex] & (0x80 >> (nStartBit % 8));
        }
        ++nStartBit;
        return value;
    }

    /**
     * Maps the unsigned code to a signed one, odd codes positive and even codes negative: 1 → 1, 2
     * → -1, 3 → 2, 0 → 0.
     */
    private static int Se(byte[] buf, int nLen) {
        int UeVal = Ue(buf, nLen);
        double k = UeVal;
        int nValue = (int) Math.ceil(k / 2);//ceil函数：ceil函数的作用是求不小于给定实数的最小整数。ceil(2)=ceil(1.2)=cei(1.5)=2.00  

        if (UeVal % 2 == 0) {
            nValue = -nValue;
        }

        return nValue;
    }

    /**
     * Reads BitCount bits most-significant first, bounded by the whole array rather than by a
     * length argument.
     */
    private static int u(int BitCount, byte[] buf) {
        int dwRet = 0;
        for (int i = 0; i < BitCount; i++) {
            dwRet <<= 1;

            if (readBit(buf, buf.length) != 0) {
                dwRet += 1;
            }
        }
        return dwRet;
    }

    /** 
     * H.264 
     */
    private static boolean h264_decode_seq_parameter_set(byte[] buf, int nLen, int[] size) {
        int profile_idc = 0;
        int constraint_set3_flag = 0;
        int chroma_format_idc = 1;
        int seq_scaling_matrix_present_flag = 0;

        int frame_cropping_rect_left_offset = 0;
        int frame_cropping_rect_right_offset = 0;
        int frame_cropping_rect_top_offset = 0;
        int frame_cropping_rect_bottom_offset = 0;
        int pic_width_in_mbs_minus1 = 0;
        int pic_height_in_map_units_minus1 = 0;
        int frame_mbs_only_flag = 0;
        int frame_cropping_flag = 0;

        //nStartBit从32位开始，因为还有32位的分隔符  
        nStartBit = 32;

        // The one-byte NAL header follows: a forbidden bit, two bits of reference priority and a
        // five-bit unit type where 7 marks an SPS; any other type returns false and leaves size
        // untouched.
        int forbidden_zero_bit = u(1, buf);
        int nal_ref_idc = u(2, buf);
        int nal_unit_type = u(5, buf);
        if (nal_unit_type == 7) {
            profile_idc = u(8, buf);
            // Together with the next four reads this consumes the eight bits between profile_idc
            // and level_idc.
            constraint_set3_flag = u(1, buf);
            int reserved_zero_4bits = u(1, buf);
            reserved_zero_4bits = u(1, buf);
            reserved_zero_4bits = u(1, buf);
            reserved_zero_4bits = u(4, buf);
            int level_idc = u(8, buf);
            int seq_parameter_set_id = Ue(buf, nLen);

            // Only these profiles carry chroma_format_idc, bit depths and scaling flags; for any
            // other profile chroma_format_idc stays 1 (4:2:0).
            if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122 || profile_idc == 144) {
                chroma_format_idc = Ue(buf, nLen);
                if (chroma_format_idc == 3) {
                    reserved_zero_4bits = u(1, buf);
                }
                int bit_depth_luma_minus8 = Ue(buf, nLen);
                int bit_depth_chroma_minus8 = Ue(buf, nLen);
                int qpprime_y_zero_transform_bypass_flag = u(1, buf);
                seq_scaling_matrix_present_flag = u(1, buf);

                // The scaling lists are parsed only to move the cursor past them. There are 8
                // lists, or 12 for 4:4:4; the first six hold 16 entries and the rest 64. A delta
                // is read only while nextScale is non-zero, because that rule decides how many
                // bits each list occupies.
                int[] seq_scaling_list_present_flag = new int[12];
                if (seq_scaling_matrix_present_flag != 0) {
                    for (int i = 0; i < ((chroma_format_idc != 3) ? 8 : 12); i++) {
                        seq_scaling_list_present_flag[i] = u(1, buf);
                        if (seq_scaling_list_present_flag[i] != 0) {
                            int sizeOfScalingList = (i < 6) ? 16 : 64;
                            int lastScale = 8;
                            int nextScale = 8;
                            for (int j = 0; j < sizeOfScalingList; j++) {
                                if (nextScale != 0) {
                                    int delta_scale = Se(buf, nLen);
                                    nextScale = (lastScale + delta_scale + 256) % 256;
                                }
                                lastScale = (nextScale == 0) ? lastScale : nextScale;
                            }
                        }
                    }
                }
            }
            int log2_max_frame_num_minus4 = Ue(buf, nLen);
            int pic_order_cnt_type = Ue(buf, nLen);
            if (pic_order_cnt_type == 0) {
                int log2_max_pic_order_cnt_lsb_minus4 = Ue(buf, nLen);
            } else if (pic_order_cnt_type == 1) {
                int delta_pic_order_always_zero_flag = u(1, buf);
                int offset_for_non_ref_pic = Se(buf, nLen);
                int offset_for_top_to_bottom_field = Se(buf, nLen);
                int num_ref_frames_in_pic_order_cnt_cycle = Ue(buf, nLen);
                // A count outside 0..255 ends the parse before the array is sized by it.
                if (num_ref_frames_in_pic_order_cnt_cycle < 0
                        || num_ref_frames_in_pic_order_cnt_cycle > MAX_REF_FRAMES_IN_PIC_ORDER_CNT_CYCLE) {
                    return false;
                }

                int[] offset_for_ref_frame = new int[num_ref_frames_in_pic_order_cnt_cycle];
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++)
                    offset_for_ref_frame[i] = Se(buf, nLen);
            }
            int num_ref_frames = Ue(buf, nLen);
            int gaps_in_frame_num_value_allowed_flag = u(1, buf);
            pic_width_in_mbs_minus1 = Ue(buf, nLen);
            pic_height_in_map_units_minus1 = Ue(buf, nLen);
            frame_mbs_only_flag = u(1, buf);
            if (frame_mbs_only_flag == 0) {
                int mb_adaptive_frame_field_flag = u(1, buf);
            }
            int direct_8x8_inference_flag = u(1, buf);
            frame_cropping_flag = u(1, buf);
            if (frame_cropping_flag == 1) {
                frame_cropping_rect_left_offset = Ue(buf, nLen);
                frame_cropping_rect_right_offset = Ue(buf, nLen);
                frame_cropping_rect_top_offset = Ue(buf, nLen);
                frame_cropping_rect_bottom_offset = Ue(buf, nLen);
            }
            // Parsing stops at the VUI flag; nothing after it affects the size.
            int vui_parameter_present_flag = u(1, buf);
        } else {
            return false;
        }

        //计算宽和高  
        int width = (pic_width_in_mbs_minus1 + 1) * 16;
        // Width counts 16-pixel macroblocks; map units span two macroblock rows when
        // frame_mbs_only_flag is 0. Example, 1920x1080 4:2:0 progressive: width minus1 119 → 1920,
        // height minus1 67 → 1088, and a bottom crop of 4 times crop_unit_y 2 trims 8 rows to
        // 1080.
        int unit = (2 - frame_mbs_only_flag);
        int height = (pic_height_in_map_units_minus1 + 1) * unit * 16;
        if (frame_cropping_flag == 1) {
            int crop_unit_x = 0;
            int crop_unit_y = 0;
            // Crop offsets count chroma samples, so one unit covers 2 luma pixels in each
            // subsampled direction, and vertical units double again for field coding.
            if (0 == chroma_format_idc)// monochrome
            {
                crop_unit_x = 1;
                crop_unit_y = unit;
            } else if (1 == chroma_format_idc)// 4:2:0
            {
                crop_unit_x = 2;
                crop_unit_y = 2 * unit;
            } else if (2 == chroma_format_idc) {
                crop_unit_x = 2;
                crop_unit_y = unit;
            } else // 3 == sps->chroma_format_idc   // 4:4:4
            {
                crop_unit_x = 1;
                crop_unit_y = unit;
            }

            width -= (frame_cropping_rect_left_offset + frame_cropping_rect_right_offset) * crop_unit_x;
            height -= (frame_cropping_rect_top_offset + frame_cropping_rect_bottom_offset) * crop_unit_y;
        }

        Log.e(TAG, "h264_decode_seq_parameter_set:  width : " + width);
        Log.e(TAG, "h264_decode_seq_parameter_set:  height : " + height);
        size[0] = width;
        size[1] = height;
        return true;
    }

    /**
     * Returns the bytes from the first 00 00 00 01 start code up to the next one, or to the end if
     * only one exists; with none, the whole array is copied. The loop stops four bytes short so
     * i+3 stays in bounds.
     */
    public static byte[] getBytes(byte[] data) {
        int a = 0;
        int offset = -1;
        for (int i = 0; i < data.length - NAL_HEADER; i++) {
            if (data[i] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x00 && data[i + 3] == 0x01) {
                if (offset != -1) {
                    a = i;
                    return Arrays.copyOfRange(data, offset, a);
                }
                offset = i;
            }
        }
        return Arrays.copyOfRange(data, Math.max(offset, 0), data.length);
    }

    public static int[] getSizeFromSps(byte[] spsByte) {
        byte[] testByte = getBytes(spsByte);
        for (int i = 0; i < testByte.length - NAL_HEADER; i++) {
            //如果是SPS的话  
            if (testByte[i] == 0x00 && testByte[i + 1] == 0x00 && testByte[i + 2] == 0x00 && testByte[i + 3] == 0x01 && testByte[i + 4] == 0x67) {
                // Because getBytes begins at a start code, the 0x67 header normally matches at
                // index 0, lining up with the decoder's fixed 32-bit skip; if the decoder returns
                // false the result stays {0, 0}, and null means no SPS header was found.
                int[] size = new int[2];
                h264_decode_seq_parameter_set(testByte, testByte.length, size);
                Log.d(TAG, "Sps=(" + size[0] + ", " + size[1] + ")");

                return size;
            }

        }
        return null;
    }

}
