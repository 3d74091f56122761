/*
 * Breaks text into display lines for a scrolling panel, where the first line may continue after
 * earlier content with only width pixels free. It records how much room the last line leaves, so
 * that following text can continue on it. assignLineNumbers must run before toString, which reads
 * lineNumbers.
 */
import java.util.Vector;

final class TextLayout {
  String[] lines;
  int startOffset;
  int lastLineWidth;
  int spareWidth;
  int[] lineNumbers;

  TextLayout(ScrollingTextPanel scrollingTextPanel, int offset, String text, int width, int prefixWidth, int panelWidth)
  {
    this.startOffset = offset;

    Vector lineVector = new Vector();
    String firstLine = null;

    // A first-line width below 12 means the text is wrapped to the full panel width.
     if (width < 12) {
       GameScreen.wrapText(lineVector, text, panelWidth - (ScrollingTextPanel.paddingX << 1) - 2);
    }
    else {
      GameScreen.wrapText(lineVector, text, width);
      firstLine = (String)lineVector.elementAt(0);
    }

    if (width < 12) {
      this.lines = new String[lineVector.size()];
      lineVector.copyInto(this.lines);
    }
    else if (lineVector.size() > 1) {
      // Drops the characters already placed on the first line and rewraps the rest at full panel
      // width. For example, if the first line holds 10 of 40 characters, the remaining 30 are
      // wrapped.
      text = text.substring(firstLine.length(), text.length());

      lineVector.removeAllElements();
      lineVector.addElement(firstLine);
      GameScreen.wrapText(lineVector, text, panelWidth - (ScrollingTextPanel.paddingX << 1) - 2);
      this.lines = new String[lineVector.size()];
      lineVector.copyInto(this.lines);
    }
    else {
      this.lines = new String[] { firstLine };
    }

    // A trailing newline marks the last line as full, so spareWidth comes out negative and is then
    // zeroed.
    if ((text.length() > 0) && (text.charAt(text.length() - 1) == '\n'))
      this.lastLineWidth = panelWidth;
    else if (this.lines.length == 1)
      this.lastLineWidth = (GameScreen.textWidth(this.lines[(this.lines.length - 1)]) + prefixWidth);
    else {
      this.lastLineWidth = GameScreen.textWidth(this.lines[(this.lines.length - 1)]);
    }

    // Example: panelWidth 200, lastLineWidth 150 and paddingX 4 give 200-150-8-2 = 40 pixels free.
    this.spareWidth = (panelWidth - this.lastLineWidth - (ScrollingTextPanel.paddingX << 1) - 2);
    if (this.spareWidth < 12) {
      this.spareWidth = 0;
      this.lastLineWidth = 0;
    }
  }

  public final String toString() {
     String str = new StringBuffer(String.valueOf(this.lineNumbers[0])).append(":").append(this.lines[0]).toString();
    for (int i = 1; i < this.lines.length; i++) {
      str = new StringBuffer(String.valueOf(str)).append("\n").append(this.lineNumbers[i]).append(":").append(this.lines[i]).toString();
    }

    return new StringBuffer(String.valueOf(str)).append(" ").toString();
  }

  final int assignLineNumbers(int number)
  {
    this.lineNumbers = new int[this.lines.length];
    for (int i = 0; i < this.lines.length; i++) {
      this.lineNumbers[i] = (number++);
    }
    if (this.spareWidth == 0) {
      return number;
    }

    // When the last line still has room, the next text shares its number. For example, three lines
    // starting at 5 return 7 rather than 8.
    number--;

    return number;
  }
}
