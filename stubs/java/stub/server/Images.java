package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * 图片仓库的替身图片: 按名字画出的小图 (png 或 gif), 以及按文件头判断的内容类型.
 */
final class Images {
	private Images() {
	}

	/** 按 seed 画一张 size×size 的小图, format 为 "png" 或 "gif" */
	static byte[] draw(String seed, int size, String format) {
		int h = seed.hashCode();
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.45f, 0.95f));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.getHSBColor(((h >> 8) & 0xff) / 255f, 0.7f, 0.7f));
		g.fillOval(size / 4, size / 4, size / 2, size / 2);
		g.setColor(Color.WHITE);
		for (int k = 0; k < 3; k++) {
			int y = size / 8 + ((h >> (16 + k * 4)) & 0xf) * size / 20;
			g.fillRect(size / 8, y, size * 3 / 4, Math.max(1, size / 32));
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(img, format, out)) throw new IOException("no writer for " + format);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static String contentType(byte[] b) {
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N') return "image/png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		if (b.length > 12 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B') return "image/webp";
		return "application/octet-stream";
	}
}
