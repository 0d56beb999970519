// Part of the replacement server (StubServer) for images.example and image.newsreader.example.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * images.example (image/getThumbnail.php: the image a url or surl parameter names, scaled down to
 * width when given) and image.newsreader.example (image/icon/getFav.php: a host's favicon, or a
 * plain placeholder). Images are always answered 200 with the bytes, never redirected.
 */
public class ImageHost implements HttpHandler {
	private static byte[] placeholder;

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = HostIO.params(ex);
		switch (ex.getRequestURI().getPath()) {
		case "/image/getThumbnail.php":
			thumbnail(ex, HostIO.pageUrl(p, "url"), p.get("width"), p.get("height"));
			break;
		case "/image/icon/getFav.php":
			String host = p.getOrDefault("url", "");
			byte[] icon = host.matches("[A-Za-z0-9.-]+(:[0-9]+)?") ? get("http://" + host + "/favicon.ico") : null;
			if (icon != null && icon.length > 0) {
				HostIO.send(ex, 200, "image/x-icon", icon);
			} else {
				HostIO.send(ex, 200, "image/png", placeholder());
			}
			break;
		default:
			HostIO.sendText(ex, 404, "text/plain", "Not found");
		}
	}

	private static void thumbnail(HttpExchange ex, String url, String width, String height) throws IOException {
		byte[] bytes = url == null || url.isEmpty() ? null : get(url);
		BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			HostIO.sendText(ex, 404, "text/plain", "No image at " + url);
			return;
		}
		int w = parse(width), h = parse(height);
		if (w <= 0 || w >= image.getWidth()) {
			HostIO.send(ex, 200, type(bytes), bytes);
			return;
		}
		if (h <= 0) {
			h = Math.max(1, image.getHeight() * w / image.getWidth());
		}
		boolean alpha = image.getColorModel().hasAlpha();
		BufferedImage scaled = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, alpha ? "png" : "jpeg", out);
		HostIO.send(ex, 200, alpha ? "image/png" : "image/jpeg", out.toByteArray());
	}

	/** Body of a GET to url, or null when it cannot be had. */
	private static byte[] get(String url) {
		try {
			return Feeds.fetch(url);
		} catch (IOException e) {
			return null;
		}
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** Content type from the image's leading bytes. */
	private static String type(byte[] b) {
		if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P') {
			return "image/png";
		}
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I') {
			return "image/gif";
		}
		return b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? "image/jpeg" : "application/octet-stream";
	}

	/** A 16x16 plain grey square, made once. */
	private static synchronized byte[] placeholder() throws IOException {
		if (placeholder == null) {
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0x99, 0x99, 0x99));
			g.fillRect(0, 0, 16, 16);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			placeholder = out.toByteArray();
		}
		return placeholder;
	}
}
