/*
 * Blurs a bitmap on the CPU. It first shrinks the image to 40%. It then runs a box blur across the
 * rows and then down the columns, which together give a square average around each pixel.
 */
package com.weldalia.maxlinkteacher.common;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 图片模糊处理, 纯Java实现
 */
public class ImageFilter {
    /** 先缩小再模糊, 更快也更模糊 */
    private static final float BITMAP_SCALE = 0.4f;

    /**
     * 模糊图片
     * @param context 上下文
     * @param image 原图(不修改)
     * @param blurRadius 模糊半径, 限制在1~25
     * @return 模糊后的新图片
     */
    public static Bitmap blurBitmap(Context context, Bitmap image, float blurRadius) {
        // E.g. 1000×500 becomes 400×200; the floor of 1 keeps tiny images from scaling to zero
        // width or height.
        int w = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int h = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        Bitmap output = Bitmap.createScaledBitmap(image, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius is rounded and clamped: 0.3 becomes 1 and 30 becomes 25.
        int r = Math.max(1, Math.min(25, Math.round(blurRadius)));
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        output.getPixels(pixels, 0, w, 0, 0, w, h);
        // Horizontal pass: h rows of w pixels, with rows w apart and pixels 1 apart; the second
        // pass swaps these to walk w columns of h pixels.
        boxBlur(pixels, tmp, h, w, w, 1, r);
        boxBlur(tmp, pixels, w, h, 1, w, r);
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /** 沿一个方向的均值模糊: lines条线, 每条len个像素, 边缘像素重复 */
    private static void boxBlur(int[] in, int[] out, int lines, int len, int lineStep, int step, int r) {
        int n = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0;
                for (int k = i - r; k <= i + r; k++) {
                    // Indices past either end are clamped, so with r=2 pixel 0 averages pixels 0,
                    // 0, 0, 1 and 2.
                    int p = in[base + Math.min(len - 1, Math.max(0, k)) * step];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
