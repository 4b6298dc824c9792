package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen extends ScrollableList
{
  private TextLayout noticeText;
  private char[] rmsText;
  private char[] buildText;
  private Image logoImage;
  private TextLayout copyrightText;
  private char[] versionText;
  
  public AboutScreen(final int id) {
    super(id, AppSettings.serverName);
  }
  
  public final void initLayout() {
    super.initLayout();
    final AboutScreen aboutScreen = this;
    // Content width leaves 18 pixels, the same margin the logo centring subtracts, plus 12 more
    // for text. For example, a 240-pixel screen wraps text at 210.
    final int textWidth = aboutScreen.screenWidth - 18 - 12;
    this.bgColor = 16777215;
    // Each of these three lines substitutes a config value into its placeholder and converts the
    // result to a char array once, so painting does not rebuild strings.
    this.versionText = TextUtil.toDisplay(Strings.format(266, "<version_num>", Config.versionName));
    this.buildText = TextUtil.toDisplay(Strings.format(267, "<build_num>", Config.buildNumber));
    this.rmsText = TextUtil.toDisplay(Strings.format(268, "<rms_id_num>", String.valueOf(Config.rmsId)));
    this.copyrightText = TextUtil.wrapResource(273, AppSettings.primaryIcon, 3, textWidth);
    this.logoImage = ImageCache.getImage("/i/about_screen.png");
    // A server-supplied notice (parameter 7) takes precedence over the built-in resource text 272.
    if (AppSettings.hasServerParam((short)7)) {
      this.noticeText = TextUtil.wrapString(AppSettings.getServerParam((short)7), AppSettings.primaryIcon, 20, textWidth);
    }
    else {
      this.noticeText = TextUtil.wrapResource(272, AppSettings.primaryIcon, 20, textWidth);
    }
    super.addCommand(6);
  }
  
  protected final void paintContent(final Graphics graphics) {
    int contentBottom = 6;
    if (super.beginPaint(graphics)) {
      // Rows advance by one pixel less than the font line height. With lineHeight 14, the version,
      // build and storage lines sit at y = 6, 19 and 32.
      final int lineStep = AppSettings.primaryIcon.lineHeight - 1;
      graphics.setColor(this.textColor);
      final TextFont primaryIcon = AppSettings.primaryIcon;
      drawText(this.versionText, primaryIcon, contentBottom, 6);
      drawText(this.buildText, primaryIcon, contentBottom, 6 + lineStep);
      int rmsY = 6 + lineStep + lineStep;
      drawText(this.rmsText, primaryIcon, contentBottom, rmsY);
      int rowY = rmsY + lineStep;
      // The notice is wrapped in initLayout, so it is null only if initLayout has not run. In that
      // case drawing continues directly below the storage-id line.
      if (this.noticeText != null) {
        rowY = this.drawRowsAt(this.noticeText, primaryIcon, contentBottom, rowY, lineStep);
      }
      if (this.logoImage != null) {
        final AboutScreen aboutScreen = this;
        // centre the logo horizontally
        final int logoX = (aboutScreen.screenWidth - 18 - this.logoImage.getWidth()) / 2;
        final int height = this.logoImage.getHeight();
        graphics.drawImage(this.logoImage, logoX, rowY, 20);
        rowY += height;
      }
      contentBottom = this.drawRows(this.copyrightText, primaryIcon, contentBottom, rowY, lineStep, true);
    }
    // This runs even when beginPaint returns false, and then uses the initial value of 6.
    super.paintItems(graphics, contentBottom);
  }
}
