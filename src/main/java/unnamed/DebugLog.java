/*
 * Writes debug messages to standard output, tagged with the hash code of the calling thread, and
 * routes the exception, info and warning variants through the same log call. Two static text lines
 * and a free/total memory readout are drawn by drawOverlay as centred boxes of white text on black
 * near the bottom of a canvas.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugLog {
  
  private static String topLine = "";
  
  private static String bottomLine;
  
  static {
    DebugLog.topLine = "";
  } 
  /**
   * Output has the form "[th:12345] message", where the number is the current thread's hash code.
   */
  public static final void log(String msg) {
    System.out.println(new StringBuffer().append("[th:").append(Thread.currentThread().hashCode()).append("] ").append(msg).toString());
  } 
  
  public static final void logException(String msg, Throwable e) {
    log(new StringBuffer().append("[EXCEPTION] ").append(msg).append(": ").append(e).append("\n").toString());
    e.printStackTrace();
  } 
  
  public static final void logInfo(String msg) {
    log(msg);
  } 
  
  public static final void logWarning(String msg) {
    log(msg);
  } 
  
  public static final void setTopLine(String text) {
    DebugLog.topLine = text;
  } 
  
  public static final void setBottomLine(String text) {
    DebugLog.bottomLine = text;
  } 
  
  /**
   * Starts three line heights above the bottom and moves up one line per box: the top line, then
   * the bottom line, then memory in kilobytes (integer division by 1024) highest. An empty line is
   * skipped and the rest move down. The caller's font is restored at the end.
   */
  public static final void drawOverlay(Graphics graphics, int width, int height) {
    Font savedFont = graphics.getFont();
    Font overlayFont;
    int lineSpacing = (overlayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
    graphics.setFont(overlayFont);
    int yPos = height - lineSpacing * 3;
    if (!MiscUtils.isEmpty(DebugLog.topLine)) {
      drawLine(graphics, overlayFont, lineSpacing, width, yPos, DebugLog.topLine);
      yPos -= lineSpacing;
    } 
    if (!MiscUtils.isEmpty(DebugLog.bottomLine)) {
      drawLine(graphics, overlayFont, lineSpacing, width, yPos, DebugLog.bottomLine);
      yPos -= lineSpacing;
    } 
    Runtime runtime;
    drawLine(graphics, overlayFont, lineSpacing, width, yPos, new StringBuffer().append((runtime = Runtime.getRuntime()).freeMemory() / 1024L).append("/").append(runtime.totalMemory() / 1024L).append(" kb").toString());

    graphics.setFont(savedFont);
  } 
  
  /**
   * Centres the text horizontally, so text wider than the canvas starts at a negative x; it fills
   * and outlines a black box, then draws white text anchored at its top-left corner.
   */
  private static void drawLine(Graphics graphics, Font font, int lineSpacing, int width, int yPos, String text) {
    int textWidth = font.stringWidth(text);
    int xPos = (width - textWidth) / 2;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(xPos, yPos, textWidth, lineSpacing);
    graphics.drawRect(xPos, yPos, textWidth, lineSpacing);
    graphics.setColor(255, 255, 255);
    graphics.drawString(text, xPos, yPos, Graphics.LEFT | Graphics.TOP);
  } 
}
