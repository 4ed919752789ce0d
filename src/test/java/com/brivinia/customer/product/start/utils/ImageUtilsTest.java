/*
 * Checks both resize overloads: an image scaled to an exact size, with its bounds, and a stream
 * decoded and scaled with its aspect ratio kept.
 */
package com.brivinia.customer.product.start.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageUtilsTest {

	@Test
	public void resizeGivesExactSizeWithinBounds() throws IOException {
		// Width and height are taken exactly, ignoring the 40x30 aspect; 1980 and 1 are both
		// accepted.
		BufferedImage image = ImageUtils.resize(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), 1980, 1);
		assertEquals(1980, image.getWidth());
		assertEquals(1, image.getHeight());
		// A zero width and a height of 1981 must each throw IllegalArgumentException; the fail
		// message names the size that got through.
		for (int[] size : new int[][] { { 0, 10 }, { 10, 1981 } }) {
			try {
				ImageUtils.resize(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), size[0], size[1]);
				fail(size[0] + "x" + size[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void resizeStreamKeepsRatioByWidthOrHeightAndClosesTheStream() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", png);
		AtomicBoolean closed = new AtomicBoolean();
		// The anonymous subclass records close so the test can assert that resize closes the
		// stream it reads.
		BufferedImage byWidth = ImageUtils.resize(new ByteArrayInputStream(png.toByteArray()) {
			@Override
			public void close() {
				closed.set(true);
			}
		}, 50, 0);
		assertEquals(50, byWidth.getWidth());
		assertEquals(25, byWidth.getHeight());
		assertTrue(closed.get());
		// With third argument 1 the number is the height: 200x100 at height 50 gives 100x50.
		BufferedImage byHeight = ImageUtils.resize(new ByteArrayInputStream(png.toByteArray()), 50, 1);
		assertEquals(100, byHeight.getWidth());
		assertEquals(50, byHeight.getHeight());
	}
}
