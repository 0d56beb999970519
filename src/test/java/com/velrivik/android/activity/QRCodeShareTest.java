/*
 * One Robolectric test opens QRCodeShare from the share button of an RSS channel. It decodes the
 * shown bitmap with ZXing's QRCodeReader and compares it with the channel's link, then checks that
 * the e-mail share carries that link and that back finishes the screen.
 */
package com.velrivik.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velrivik.android.AppHost;
import com.velrivik.android.R;

/** QRCodeShare, from a channel's share button: the channel's miniweb:// link as a QR code, and by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeShareTest {

	@Rule
	public final TestRule app = AppHost.rule();

	@Test
	public void showsACodeOfTheChannelsLinkAndMailsIt() throws Exception {
		ChannelHome home = AppHost.home();
		Subscribed.addRSS(Subscribed.NEWS_FEED);
		ChannelRSS rss = (ChannelRSS) Subscribed.open(home, Subscribed.NEWS);
		rss.findViewById(R.id.channel_share).performClick();
		QRCodeShare qr = (QRCodeShare) AppHost.follow(rss);
		// The feed URL is percent-encoded with Uri.encode, so the decoded text has to match this
		// exact form.
		String link = "miniweb://clip/c101/" + Uri.encode(Subscribed.NEWS_FEED);
		assertEquals(Subscribed.NEWS, ((TextView) qr.findViewById(R.id.title)).getText().toString());

		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		// Copies the ARGB pixels row by row, with a stride equal to the width, into the form that
		// RGBLuminanceSource takes.
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		// HybridBinarizer turns luminance into black and white before decoding; decode throws if
		// it finds no code, which fails the test.
		assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

		qr.findViewById(R.id.share_by_email).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
		// type and text are read from the inner intent.
		Intent mail = shadowOf(qr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
		qr.findViewById(R.id.button_back).performClick();
		assertTrue(qr.isFinishing());
	}
}
