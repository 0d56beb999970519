/*
 * Shows a QR code for a channel and offers to share it by email. The channel arrives as a
 * parcelable extra; from it a custom-scheme URI is built with the channel's id and its encoded
 * URL. The code is rendered into a square bitmap sized to three quarters of the screen's smaller
 * side. The email button opens a chooser with a subject that names the user and an HTML body
 * holding the URI and a web share link. If the extra is missing, the layout shows with no content
 * or button handlers.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.type.ChannelItem;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeShare extends Activity {


  private ChannelItem channelItem;
  private String channelUri;

  /**
   * Opaque ARGB colours for light and dark QR modules.
   */
  private static final int WHITE = 0xFFFFFFFF;
  private static final int BLACK = 0xFF000000;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.qr_code_share);

    channelItem = (ChannelItem)getIntent().getExtras().getParcelable("channelItem");
    if (channelItem != null) {

      TextView title = (TextView)findViewById(R.id.title);
      title.setText(channelItem.getTitle());


      Button sendButton = (Button) findViewById(R.id.share_by_email);
      sendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
              sendEmail();
            }
        });

      Button backButton = (Button) findViewById(R.id.button_back);
      backButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              finish();
          }
      });

        // The URL is encoded so its slashes and reserved characters stay inside one path segment
        // after the id.
        channelUri = "miniweb://clip/" + channelItem.getCCID() + "/"
            + Uri.encode(channelItem.getUrl());

      Bitmap bitmap = null;
      try {
        bitmap = encodeAsBitmap(channelUri);
        // encodeAsBitmap returns null only for null contents; encoder errors arrive as
        // WriterException instead, and both cases show the same message.
        if (bitmap == null) {
          ShowMessage.commonMessage(this, "failed to generate QR code!");
        }
        else {
          ImageView imageView = (ImageView) findViewById(R.id.image_view);
          imageView.setImageBitmap(bitmap);
        }   
      }
      catch (WriterException e) {
        ShowMessage.commonMessage(this, "failed to generate QR code!");
      }

    }


  }

  Bitmap encodeAsBitmap(String contents) throws WriterException {

    String contentsToEncode = contents;
    if (contentsToEncode == null) {
      return null;
    }
    Map<EncodeHintType,Object> hints = null;
    // Hints are passed only when some character needs UTF-8; otherwise null hints leave the
    // library's default character set.
    String encoding = guessAppropriateEncoding(contentsToEncode);
    if (encoding != null) {
      hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
      hints.put(EncodeHintType.CHARACTER_SET, encoding);
    }

    MultiFormatWriter writer = new MultiFormatWriter();
    BarcodeFormat format = BarcodeFormat.QR_CODE;

    // need to calculate dimension 

    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();

    int smallerDimension = width < height ? width : height;
    // Multiplying before dividing keeps integer precision: a 720 by 1280 display gives 720, then
    // 2160 divided by 4 is 540; writing 3 / 4 first would give zero.
    smallerDimension = smallerDimension * 3 / 4;

      
    
    BitMatrix result = writer.encode(contentsToEncode, format, smallerDimension, smallerDimension, hints);
    // The bitmap follows the matrix's own size, which the writer may make differ from the
    // requested one.
    int matrixWidth = result.getWidth();
    int matrixHeight = result.getHeight();
    // Row-major pixels: module (x, y) is at y * matrixWidth + x, as setPixels expects with
    // stride matrixWidth.
    int[] pixels = new int[matrixWidth * matrixHeight];
    for (int y = 0; y < matrixHeight; y++) {
      int offset = y * matrixWidth;
      for (int x = 0; x < matrixWidth; x++) {
        pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
      }
    }

    Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
    return bitmap;
  }

  private void sendEmail() {

    // The message/rfc822 type set next narrows the chooser to apps that handle email.
    Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
    email.setType("message/rfc822");

    String userName = MiniWebApplication.getUserName();
    // Guests and users without a name are addressed by a default string from resources.
    if (userName == null || MiniWebApplication.isGuest()) {
        userName = getResources().getString(R.string.email_default_user);
    }
    String emailTitle = getResources().getString(R.string.share_channel_email_subject, userName);

    email.putExtra(Intent.EXTRA_SUBJECT, emailTitle);

    // The QR URI and title are encoded as query values; the display language is appended as is.
    String shareChannelPage = "http://share.example/phone/shareChannel.php?miniweburl="
        +  Uri.encode(channelUri);

	shareChannelPage += "&label=" + Uri.encode(channelItem.getTitle());
    shareChannelPage += "&lang=" + MiniWebApplication.getDisplayLanguage();
    // The body resource is treated as HTML, with the URI, title and share link filled in as its
    // three arguments.
    email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.share_channel_email_body, channelUri,
        channelItem.getTitle(), shareChannelPage)));
    startActivity(Intent.createChooser(email, getResources().getString(R.string.email_message)));
  }


  /**
   * Returns UTF-8 when any character lies above 0xFF, beyond the one-byte range; for example an
   * accented Latin letter at 0xE9 gives null, but a CJK character gives UTF-8.
   */
  private static String guessAppropriateEncoding(CharSequence contents) {
    // Very crude at the moment
    for (int i = 0; i < contents.length(); i++) {
      if (contents.charAt(i) > 0xFF) {
        return "UTF-8";
      }
    }
    return null;
  }

}
