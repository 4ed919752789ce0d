/*
 * Resizes images with area-averaging scaling into translucent images. The stream overload decodes
 * with ImageIO, works out proportional target dimensions from one fixed side, and passes them to
 * the BufferedImage overload. That overload checks the bounds and draws the scaled copy.
 */
package com.brivinia.customer.product.start.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.Validate;

public class ImageUtils {

	//缩放到指定宽度和高度
    public static BufferedImage resize(BufferedImage sourceBufferedImage,int targetWidth,int targetHeight) throws IOException {
        // Width and height must each be 1 to 1980, otherwise Validate throws
        // IllegalArgumentException.
        Validate.notNull(sourceBufferedImage,"BufferedImage不能Null");
        Validate.isTrue(targetWidth > 0 && targetWidth <= 1980,"生成的图片宽度必须在1-1980之间");
        Validate.isTrue(targetHeight > 0 && targetHeight <= 1980,"生成的图片高度必须在1-1980之间");

        //生成图片
        int imgType = BufferedImage.TYPE_CUSTOM == sourceBufferedImage.getType()? BufferedImage.TYPE_INT_ARGB : sourceBufferedImage.getType();

        BufferedImage to = new BufferedImage(targetWidth, targetHeight,imgType);

        Graphics2D g2d = to.createGraphics();
        // The result is replaced by a translucent image compatible with the device, so imgType
        // only shapes the temporary image used to obtain the device configuration.
        to = g2d.getDeviceConfiguration().createCompatibleImage(targetWidth, targetHeight,Transparency.TRANSLUCENT);
        g2d.dispose();
        g2d = to.createGraphics();

        Image from = sourceBufferedImage.getScaledInstance(targetWidth, targetHeight,Image.SCALE_AREA_AVERAGING);
        g2d.drawImage(from, 0, 0, null);
        g2d.dispose();
        return to;
    }

    //默认  primary=0  按照  宽度进行等比例缩放。
    public static BufferedImage resize(InputStream source,int targetSize,int primary) throws IOException{
        try {
            BufferedImage bufferedImage = ImageIO.read(source);
            Validate.notNull(bufferedImage,"不支持的图片格式");

            int height = bufferedImage.getHeight();
            int width = bufferedImage.getWidth();

            //按照指定宽度，按照比例等比例缩放
            if (0 == primary){
                height = (int)(height * ((targetSize * 1.0)/width));
                width = targetSize;
            }else {
                width = (int)(width * ((targetSize * 1.0)/height));
                height = targetSize;
            }

            return resize(bufferedImage,width,height);
        } finally {
            if (null != source){
                source.close();
            }
        }
    }
}
