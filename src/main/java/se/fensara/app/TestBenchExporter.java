/*
 * Turns logged test-bench points into a one-page chart, either as a landscape A4 PDF or as a PNG
 * at twice that size. render checks the input, picks the output type and hands a canvas to draw,
 * which lays everything out in page units of 842 by 595. draw first scans the points to find the
 * temperature and power ranges, then builds three paths and splits them wherever the log has gaps.
 * All failures surface as exceptions with Swedish user messages.
 */
package se.fensara.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

final class TestBenchExporter {
  static byte[] render(JSONArray points, String title, String format)
      throws Exception {
    // Empty input is rejected first because draw reads the first and last point to label the time
    // span.
    if (points.length() == 0) throw new Exception("Det finns inga sparade mätpunkter att exportera.");
    if (!format.equals("pdf") && !format.equals("png")) throw new Exception("Välj PDF eller PNG.");
    var out = new ByteArrayOutputStream();
    if (format.equals("pdf")) {
      var document = new PdfDocument();
      try {
        // 842 by 595 points is A4 in landscape, and it is the coordinate space draw assumes.
        var page = document
            .startPage(new PdfDocument.PageInfo.Builder(842, 595, 1).create());
        draw(page.getCanvas(), points, title); document.finishPage(page); document.writeTo(out);
      } finally { document.close(); }
      return out.toByteArray();
    }
    // Rendera PNG i dubbel upplösning utifrån samma PDF-layout.
    var bitmap = Bitmap.createBitmap(1684, 1190, Bitmap.Config.ARGB_8888);
    try {
      var canvas = new Canvas(bitmap); canvas.scale(2, 2); draw(canvas, points, title);
      // A false result from compress means no usable image was written, so it is reported as an
      // error instead of returning partial bytes.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new Exception("Kunde inte skapa bilden.");
    } finally { bitmap.recycle(); }
    return out.toByteArray();
  }

  /**
   * Colour, size and fill style are set again for every label, so text still fills correctly after
   * draw has switched the shared paint to stroke.
   */
  private static void text(Canvas canvas, Paint paint, String value, float x, float y, int size, int color) {
    paint.setColor(color); paint.setTextSize(size); paint.setStyle(Paint.Style.FILL); canvas.drawText(value, x, y, paint);
  }

  /**
   * Formats epoch milliseconds in the device's default time zone.
   */
  private static String time(long value) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("sv", "SE")).format(new Date(value));
  }

  /**
   * Each point is an array: 0 time in ms, 1 and 2 values in hundredths of a degree, 3 and 5 power
   * steps, 6 flag bits, 7 the boot id.
   */
  private static void draw(Canvas canvas, JSONArray points, String title) throws Exception {
    canvas.drawColor(Color.WHITE); var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int ink = Color.rgb(25, 43, 65), blue = Color.rgb(38, 111, 194), amber = Color.rgb(187, 117, 0),
        muted = Color.rgb(112, 127, 143), grid = Color.rgb(225, 231, 238);
    text(canvas, paint, "Arctic Link · Testbänk", 48, 43, 22, ink);
    text(canvas, paint, title, 48, 69, 15, ink);
    // The header span takes the first and last entries, so the points are expected in time order.
    var from = time(points.getJSONArray(0).getLong(0));
    var to = time(points.getJSONArray(points.length() - 1).getLong(0));
    text(canvas, paint, from + " – " + to, 48, 92, 12, muted);

    float axis = 72, width = 698, top = 150, height = 310;
    text(canvas, paint, "Temperatur (°C)", 48, 128, 12, blue);
    text(canvas, paint, "Begärt effektsteg", 648, 128, 12, amber);
    long startTime = points.getJSONArray(0).getLong(0);
    long endTime = points.getJSONArray(points.length() - 1).getLong(0);
    // A single point or non-increasing timestamps would make the x divisor zero or negative;
    // widening the span to 20 s keeps it positive, and a lone point then sits on the left axis.
    if (endTime <= startTime) endTime = startTime + 20_000;
    double minTemp = Double.POSITIVE_INFINITY;
    double maxTemp = Double.NEGATIVE_INFINITY;
    // Starting at 2 keeps the right-hand scale above zero even when every column 5 value is 0.
    int maxPower = 2;
    for (int i = 0; i < points.length(); i++) {
      var point = points.getJSONArray(i); double temp = point.getInt(2) / 100.0;
      minTemp = Math.min(minTemp, temp); maxTemp = Math.max(maxTemp, temp);
      // Column 1 only widens the range when flag bit 1 is set, which matches the drawing pass: it
      // plots column 1 only in that case.
      if ((point.getInt(6) & 1) != 0) {
        minTemp = Math.min(minTemp, point.getInt(1) / 100.0);
        maxTemp = Math.max(maxTemp, point.getInt(1) / 100.0);
      }
      maxPower = Math.max(maxPower, point.getInt(5));
    }
    // Adds one degree of margin and rounds outward to whole degrees, so a range of 20.4 to 22.3
    // becomes 19 to 24.
    double low = Math.floor(minTemp - 1), high = Math.ceil(maxTemp + 1);
    if (high - low < 2) high = low + 2;
    // Five gridlines at quarter steps from the top; the left labels run from high down to low, and
    // the right labels from maxPower down to 0.
    for (int i = 0; i <= 4; i++) {
      float y = top + height * i / 4f; paint.setColor(grid); paint.setStrokeWidth(1);
      canvas.drawLine(axis, y, axis + width, y, paint);
      double value = high - (high - low) * i / 4;
      text(canvas, paint, String.format(Locale.ROOT, "%.1f", value), 25, y + 4, 11, muted);
      double power = maxPower * (1 - i / 4.0);
      text(canvas, paint, String.format(Locale.ROOT, "%.0f", power), 779, y + 4, 11, amber);
    }

    var temp = new Path(); var target = new Path(); var power = new Path();
    long previousTime = 0; long previousBoot = -1; float previousPowerY = 0;
    int previousMode = -1; boolean hasPrevious = false, tempPen = false;
    for (int i = 0; i < points.length(); i++) {
      var point = points.getJSONArray(i); long at = point.getLong(0);
      // The bits above bit 4 of flags hold the mode, so a change in mode also starts a new
      // segment.
      long boot = point.getLong(7); int flags = point.getInt(6); int mode = flags >> 5;
      // Maps time linearly onto the axis width; with start 0 and end 40000 ms, a point at 20000 ms
      // lands at 72 + 349 = 421.
      float x = axis + (float) (width * ((at - startTime) / (double) (endTime - startTime)));
      // y comes from column 1 (the solid temperature), tY from column 2 (the dashed target), and
      // pY from column 3 scaled against maxPower, with 0 at the bottom.
      float y = top + (float) ((high - point.getInt(1) / 100.0) / (high - low) * height);
      float tY = top + (float) ((high - point.getInt(2) / 100.0) / (high - low) * height);
      float pY = top + height - point.getInt(3) / (float) maxPower * height;
      // A break starts when bit 0x10 is set, more than 30 s have passed, or the boot or mode
      // changes. All three paths then restart with moveTo.
      boolean startsNew = i == 0 || (flags & 0x10) != 0 || at - previousTime > 30_000
          || boot != previousBoot || mode != previousMode;
      // The temperature pen lifts whenever flag bit 1 is clear, so a missing reading leaves a gap
      // even inside an unbroken segment.
      if ((flags & 1) != 0) {
        if (tempPen && !startsNew) temp.lineTo(x, y); else temp.moveTo(x, y);
        tempPen = true;
      } else tempPen = false;
      // Power is drawn as steps: across at the previous level to the new x, then vertically to the
      // new level.
      if (!hasPrevious || startsNew) { power.moveTo(x, pY); target.moveTo(x, tY); }
      else { power.lineTo(x, previousPowerY); power.lineTo(x, pY); target.lineTo(x, tY); }
      previousPowerY = pY; previousTime = at; previousBoot = boot; previousMode = mode;
      hasPrevious = true;
    }
    // With only one point each path is just a moveTo and shows nothing, so dots on the left axis
    // mark the values instead.
    if (points.length() == 1) {
      var point = points.getJSONArray(0); paint.setStyle(Paint.Style.FILL);
      paint.setColor(amber); canvas.drawCircle(axis, top + height - point.getInt(3) / (float) maxPower * height, 3, paint);
      if ((point.getInt(6) & 1) != 0) {
        paint.setColor(blue); canvas.drawCircle(axis, top + (float) ((high - point.getInt(1) / 100.0) / (high - low) * height), 3, paint);
      }
    }
    // The dashed target is drawn first, then power, and temperature last so it lies on top.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setColor(muted);
    paint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0)); canvas.drawPath(target, paint);
    paint.setPathEffect(null); paint.setStrokeWidth(2); paint.setColor(amber); canvas.drawPath(power, paint);
    paint.setColor(blue); canvas.drawPath(temp, paint);
    for (int i = 0; i <= 4; i++) {
      // Five time labels sit at quarters of the span and use the same default time zone as the
      // header.
      long at = startTime + (endTime - startTime) * i / 4;
      text(canvas, paint, new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(at)), axis + width * i / 4 - 13, top + height + 20, 11, muted);
    }
    text(canvas, paint, "Blå: temperatur    Gul: begärt effektsteg    Streckad: önskad temperatur", 48, 514, 12, ink);
    text(canvas, paint, points.length() + " loggpunkter · intervall 20 sekunder · tidsaxel enligt telefonens klocka", 48, 538, 11, muted);
    text(canvas, paint, "Effektsteget är begärt av Linken, inte kvitterat av värmaren. 0 = inget effektmål / uppehåll.", 48, 558, 10, muted);
    text(canvas, paint, "Avbrott i logg eller temperaturmätning visas som glapp i kurvorna.", 48, 575, 10, muted);
  }
}
